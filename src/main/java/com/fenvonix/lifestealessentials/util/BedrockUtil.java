package com.fenvonix.lifestealessentials.util;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Bedrock players join through a proxy (Geyser/Floodgate) that gives them a UUID whose most significant bits are zero.
 */
public final class BedrockUtil {

    private BedrockUtil() {
    }

    private static boolean isBedrock(Player player) {
        return player != null && player.getUniqueId().getMostSignificantBits() == 0L;
    }

    /** Java titles are returned unchanged; Bedrock titles lose the decorative glyphs its inventory font lacks. */
    public static String inventoryTitle(Player viewer, String title) {
        if (title == null || !isBedrock(viewer)) {
            return title;
        }
        StringBuilder out = new StringBuilder(title.length());
        title.codePoints()
                .filter(cp -> Character.getType(cp) != Character.OTHER_SYMBOL && Character.getType(cp) != Character.MATH_SYMBOL)
                .forEach(out::appendCodePoint);
        String cleaned = out.toString().replaceAll("^((?:§[0-9a-fk-orA-FK-OR])*)\\s+", "$1").replaceAll("\\s{2,}", " ").trim();
        return cleaned.isEmpty() ? title : cleaned;
    }

    /** Bedrock touch players cannot right-click in a menu; a sneaking left-click stands in for it. */
    public static boolean isBedrockSneakLeftClick(Player player, ClickType click) {
        return isBedrock(player)
                && (click == ClickType.SHIFT_LEFT || (click == ClickType.LEFT && player.isSneaking()));
    }
}
