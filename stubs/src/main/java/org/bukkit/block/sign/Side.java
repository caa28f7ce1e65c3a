// Stand-in for the host's sign Side.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
