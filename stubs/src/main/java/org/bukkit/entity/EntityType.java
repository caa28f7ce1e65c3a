// Stand-in for the host's EntityType: the kinds of entity the plug-in, its configs and the host name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, ITEM_DISPLAY, TEXT_DISPLAY, ITEM, ARROW, VILLAGER, ZOMBIE, SKELETON, CREEPER, SPIDER,
    ENDERMAN, BLAZE, IRON_GOLEM, COW, PIG, SHEEP, CHICKEN, WOLF, CAT, ENDER_DRAGON, WITHER
}
