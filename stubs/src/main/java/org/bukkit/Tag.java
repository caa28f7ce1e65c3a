// Stand-in for the host's Tag: named material groups (which tool mines a block), answered from the material's name.
package org.bukkit;

import java.util.function.Predicate;

/**
 * Bukkit's tags hold the block lists from the server's tag data; this stub guesses membership from
 * material names, so blocks outside these patterns can be tagged differently.
 */
public final class Tag<T> {
    private static final Predicate<Material> LOGS = m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_STEM") || m.name().endsWith("_HYPHAE");

    public static final Tag<Material> MINEABLE_AXE = new Tag<>(LOGS.or(m -> {
        String n = m.name();
        return n.endsWith("_PLANKS") || n.endsWith("_FENCE") || n.endsWith("_FENCE_GATE") || n.endsWith("_DOOR") && !n.startsWith("IRON")
                || n.endsWith("_TRAPDOOR") && !n.startsWith("IRON") || n.endsWith("_SIGN") || n.endsWith("_SLAB") && isWood(n)
                || n.endsWith("_STAIRS") && isWood(n) || n.endsWith("_BUTTON") && isWood(n) || n.endsWith("_PRESSURE_PLATE") && isWood(n)
                || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL") || n.equals("CRAFTING_TABLE")
                || n.equals("BOOKSHELF") || n.equals("CHISELED_BOOKSHELF") || n.equals("LECTERN") || n.equals("LADDER")
                || n.equals("PUMPKIN") || n.equals("CARVED_PUMPKIN") || n.equals("JACK_O_LANTERN") || n.equals("MELON")
                || n.equals("COMPOSTER") || n.equals("LOOM") || n.equals("CARTOGRAPHY_TABLE") || n.equals("FLETCHING_TABLE")
                || n.equals("SMITHING_TABLE") || n.equals("NOTE_BLOCK") || n.equals("JUKEBOX") || n.equals("DAYLIGHT_DETECTOR")
                || n.equals("BAMBOO") || n.equals("COCOA") || n.equals("BEEHIVE");
    }));
    public static final Tag<Material> MINEABLE_SHOVEL = new Tag<>(m -> switch (m.name()) {
        case "DIRT", "GRASS_BLOCK", "COARSE_DIRT", "PODZOL", "MYCELIUM", "MUD", "SAND", "RED_SAND", "GRAVEL", "CLAY", "SNOW",
             "SNOW_BLOCK", "POWDER_SNOW", "SOUL_SAND", "SOUL_SOIL", "FARMLAND", "DIRT_PATH" -> true;
        default -> m.name().endsWith("_CONCRETE_POWDER");
    });
    /**
     * Pickaxe membership here is every solid block not caught by the axe, shovel or soft lists,
     * not an explicit list.
     */
    public static final Tag<Material> MINEABLE_PICKAXE = new Tag<>(m -> m.isBlock() && m.isSolid() && !m.isAir()
            && !MINEABLE_AXE.isTagged(m) && !MINEABLE_SHOVEL.isTagged(m) && !isSoft(m.name()));

    private final Predicate<T> members;

    private Tag(Predicate<T> members) { this.members = members; }

    public boolean isTagged(T item) { return item != null && members.test(item); }

    private static boolean isWood(String n) {
        for (String wood : new String[] {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "MANGROVE", "CHERRY", "CRIMSON", "WARPED", "BAMBOO"}) {
            if (n.startsWith(wood + "_") || n.startsWith("DARK_OAK")) return true;
        }
        return false;
    }

    private static boolean isSoft(String n) {
        return n.endsWith("_WOOL") || n.endsWith("_LEAVES") || n.endsWith("_BED") || n.endsWith("_CARPET") || n.endsWith("_BANNER")
                || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.equals("SPONGE") || n.equals("WET_SPONGE") || n.equals("TNT")
                || n.equals("HAY_BLOCK") || n.equals("SLIME_BLOCK") || n.equals("HONEY_BLOCK") || n.equals("CACTUS")
                || n.equals("BEDROCK") || n.equals("BARRIER") || n.equals("LIGHT") || n.equals("COMMAND_BLOCK") || n.equals("CAKE")
                || n.equals("GLASS") || n.endsWith("_GLASS") || n.endsWith("GLASS_PANE") || n.equals("GLOWSTONE") || n.equals("SEA_LANTERN")
                || n.equals("MOSS_BLOCK") || n.equals("SCULK") || n.equals("SHROOMLIGHT") || n.equals("END_PORTAL_FRAME")
                || n.equals("REINFORCED_DEEPSLATE") || n.equals("SCAFFOLDING") || n.equals("DRAGON_EGG") || n.equals("STRUCTURE_VOID");
    }
}
