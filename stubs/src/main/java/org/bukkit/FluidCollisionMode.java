// Stand-in for the host's FluidCollisionMode: whether ray traces stop at fluids.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
