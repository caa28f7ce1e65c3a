// Stand-in for the host's EquipmentSlot: the hands and armor slots of a living entity.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
