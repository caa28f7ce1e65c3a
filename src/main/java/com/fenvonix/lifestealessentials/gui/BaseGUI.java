/*
 * Base for chest menus tied to one player and one inventory. The constructor registers each
 * instance as a listener, so it hears every inventory event on the server and filters by viewer
 * UUID and inventory identity. Every click in a view whose top is this inventory is cancelled.
 * Safe clicks also reach the subclass's handleClick. Closing the inventory unregisters the
 * instance and then calls the onClose hook.
 */
package com.fenvonix.lifestealessentials.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public abstract class BaseGUI implements Listener {

    protected final LifestealEssentialsPlugin plugin;
    protected final Player viewer;
    protected final Inventory inventory;

    protected BaseGUI(LifestealEssentialsPlugin plugin, Player viewer, Inventory inventory) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.inventory = inventory;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        // Checked before openInventory, because afterwards the open view is this menu. The sound
        // plays only when the player had just their own inventory open, so moving from one menu to
        // another stays silent.
        boolean playOpenSound = GuiSound.shouldPlayOpenSound(viewer);
        viewer.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(viewer);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!event.getWhoClicked().getUniqueId().equals(viewer.getUniqueId())) return;
        // Clicks in the player's own lower inventory still pass while this menu is on top,
        // reaching handleClick with raw slots at or above the inventory size.
        if (event.getClickedInventory() == null || !event.getView().getTopInventory().equals(inventory)) return;

        if (isDangerous(event.getClick(), event.getAction())) {
            event.setCancelled(true);
            return;
        }

        // Raw slots from 0 to size minus 1 are the top inventory. In a 27-slot menu, raw slot 30
        // is the player's inventory and gets no sound.
        if (event.getRawSlot() >= 0 && event.getRawSlot() < inventory.getSize()) {
            GuiSound.click(viewer);
        }
        // Cancelling before handleClick keeps items in place even if the handler throws or ignores
        // the slot.
        event.setCancelled(true);
        handleClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!event.getWhoClicked().getUniqueId().equals(viewer.getUniqueId())) return;
        if (event.getView().getTopInventory().equals(inventory)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!event.getPlayer().getUniqueId().equals(viewer.getUniqueId())) return;
        if (!event.getInventory().equals(inventory)) return;
        // Unregistering stops this instance from receiving further events after its menu closes.
        HandlerList.unregisterAll(this);
        onClose();
    }

    protected boolean isDangerous(ClickType clickType, InventoryAction action) {
        // Shift-clicks, double-click collecting, number keys and hotbar swaps can move items
        // between inventories, so they are cancelled without reaching handleClick.
        return clickType.isShiftClick()
            || clickType == ClickType.DOUBLE_CLICK
            || clickType == ClickType.NUMBER_KEY
            || action == InventoryAction.COLLECT_TO_CURSOR
            || action == InventoryAction.HOTBAR_SWAP
            || action == InventoryAction.HOTBAR_MOVE_AND_READD;
    }

    protected abstract void handleClick(InventoryClickEvent event);

    protected void onClose() {}
}
