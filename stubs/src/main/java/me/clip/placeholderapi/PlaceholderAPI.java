// Stand-in for PlaceholderAPI's entry point: compiles the plug-in's calls; the host never loads PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return text;
    }
}
