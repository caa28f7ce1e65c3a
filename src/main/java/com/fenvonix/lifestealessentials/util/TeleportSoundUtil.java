package com.fenvonix.lifestealessentials.util;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

public final class TeleportSoundUtil {

    private TeleportSoundUtil() {
    }

    public static void playCountdownTick(Player player) {
        play(player, "BLOCK_NOTE_BLOCK_HAT", 0.6f, 1.4f);
    }

    public static void playTeleportSuccess(Player player) {
        play(player, "ENTITY_ENDERMAN_TELEPORT", 0.8f, 1.0f);
    }

    public static void playRequestIncoming(Player player) {
        play(player, "BLOCK_NOTE_BLOCK_BELL", 0.8f, 1.2f);
    }

    public static void playRequestAccepted(Player player) {
        play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.7f, 1.3f);
    }

    private static void play(Player player, String soundName, float volume, float pitch) {
        if (player == null || !player.isOnline()) {
            return;
        }
        Sound sound;
        try {
            sound = Sound.valueOf(soundName);
        } catch (IllegalArgumentException ignored) {
            sound = Sound.UI_BUTTON_CLICK;
        }
        player.playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
    }
}
