/*
 * Plays fixed sounds for teleport countdown ticks, successful teleports and incoming or accepted
 * requests, each by passing a sound name and two fixed float values to GuiSound.playByName.
 */
package com.fenvonix.lifestealessentials.util;

import com.fenvonix.lifestealessentials.gui.GuiSound;

import org.bukkit.entity.Player;

public final class TeleportSoundUtil {

    private TeleportSoundUtil() {
    }

    public static void playCountdownTick(Player player) {
        // Each method hard-codes its sound, so changing a cue means editing it here.
        GuiSound.playByName(player, "BLOCK_NOTE_BLOCK_HAT", 0.6f, 1.4f);
    }

    public static void playTeleportSuccess(Player player) {
        GuiSound.playByName(player, "ENTITY_ENDERMAN_TELEPORT", 0.8f, 1.0f);
    }

    public static void playRequestIncoming(Player player) {
        GuiSound.playByName(player, "BLOCK_NOTE_BLOCK_BELL", 0.8f, 1.2f);
    }

    public static void playRequestAccepted(Player player) {
        GuiSound.playByName(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.7f, 1.3f);
    }
}
