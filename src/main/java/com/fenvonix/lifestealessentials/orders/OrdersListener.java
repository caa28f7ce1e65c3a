/*
 * Forwards Bukkit events to OrdersManager: sign edits as possible order input, closes the player
 * made themselves, quits, and joins, which deliver pending notifications. It holds no state
 * besides the manager.
 */
package com.fenvonix.lifestealessentials.orders;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class OrdersListener implements Listener {

    private final OrdersManager manager;

    public OrdersListener(OrdersManager manager) {
        this.manager = manager;
    }

    /**
     * ignoreCancelled skips sign edits already cancelled by another handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // A missing first line becomes an empty string, so the manager never receives null.
        String first = event.getLine(0) == null ? "" : event.getLine(0);
        // When the manager takes the text as input, cancelling stops it from being written to the
        // sign.
        if (manager.handleSignInput(event.getPlayer(), event.getBlock().getLocation(), first)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Only closes caused by the player themselves count; other reasons, such as a plugin close
        // or opening another inventory, are ignored.
        if (event.getReason() != InventoryCloseEvent.Reason.PLAYER) {
            return;
        }
        manager.handleSignEditorClose(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.handleQuit(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.deliverPendingNotifications(event.getPlayer());
    }
}
