// Stand-in for the host's sign Side (only the front is used).
package org.bukkit.block.sign;

public enum Side { FRONT }
