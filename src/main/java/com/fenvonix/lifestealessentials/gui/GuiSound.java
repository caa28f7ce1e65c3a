/*
 * Static helpers that play fixed sounds looked up by their Sound enum name. An unknown name falls
 * back to UI_BUTTON_CLICK, and any failure in that fallback is swallowed, so a missing constant
 * never throws to callers. Every helper except purchaseSuccess plays only to the player;
 * purchaseSuccess plays in the world at the player's location.
 */
package com.fenvonix.lifestealessentials.gui;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class GuiSound {

    private GuiSound() {
    }

    public static void click(Player player) {
        playByName(player, "BLOCK_NOTE_BLOCK_PLING", 0.65f, 1.85f);
    }

    public static void shulkerOpen(Player player) {
        playByName(player, "BLOCK_SHULKER_BOX_OPEN", 0.85f, 1.0f);
    }

    public static void deny(Player player) {
        playByName(player, "ENTITY_VILLAGER_NO", 0.70f, 1.10f);
    }

    public static void tradeSuccess(Player player) {
        playByName(player, "ENTITY_VILLAGER_YES", 0.85f, 1.10f);
    }

    /**
     * Returns true only when the top inventory is CRAFTING or CREATIVE, meaning the player has
     * nothing but their own inventory open. A null view or top inventory also counts as nothing
     * open, and a null player returns false.
     */
    public static boolean shouldPlayOpenSound(Player player) {
        if (player == null) {
            return false;
        }
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return true;
        }
        Inventory top = view.getTopInventory();
        if (top == null) {
            return true;
        }
        InventoryType type = top.getType();
        return type == InventoryType.CRAFTING || type == InventoryType.CREATIVE;
    }

    public static void purchaseSuccess(Player player) {
        playByNameAroundPlayer(player, "ENTITY_PLAYER_LEVELUP", 0.70f, 1.20f);
        playByNameAroundPlayer(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.70f, 1.45f);
    }

    public static void levelUp(Player player) {
        playByName(player, "ENTITY_PLAYER_LEVELUP", 0.70f, 1.20f);
    }

    public static void playByName(Player player, String soundName, float volume, float pitch) {
        if (player == null || !player.isOnline()) {
            return;
        }

        try {
            // valueOf throws IllegalArgumentException when the running server lacks that constant,
            // which sends control to the fallback sound.
            Sound sound = Sound.valueOf(soundName);
            // Player.playSound is heard only by this player.
            player.playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, volume, pitch);
            } catch (Exception ignoredToo) {
            }
        }
    }

    private static void playByNameAroundPlayer(Player player, String soundName, float volume, float pitch) {
        // Also returns when the player has no world, since the sound is played through the world.
        if (player == null || !player.isOnline() || player.getWorld() == null) {
            return;
        }

        try {
            Sound sound = Sound.valueOf(soundName);
            // World.playSound lets nearby players hear the sound too, unlike playByName.
            player.getWorld().playSound(player.getLocation(), sound, SoundCategory.MASTER, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            try {
                player.getWorld().playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, volume, pitch);
            } catch (Exception ignoredToo) {
            }
        }
    }
}
