/*
 * A 27-slot yes/no menu. The title is parsed as MiniMessage, turned into legacy section codes and
 * passed through GuiTheme.title. Slots are filled with filler, with confirm at slot 11 and cancel
 * at slot 15. Clicking either one runs its callback and then closes the menu; closing any other
 * way runs neither callback.
 */
package com.fenvonix.lifestealessentials.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ConfirmGUI extends BaseGUI {

    private final Runnable confirm;
    private final Runnable cancel;

    public ConfirmGUI(LifestealEssentialsPlugin plugin, Player viewer, String title, Runnable confirm, Runnable cancel) {
        super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, LegacyComponentSerializer.legacySection().serialize(ColorUtil.mm(title)))));
        this.confirm = confirm;
        this.cancel = cancel;

        GuiTheme.fill(inventory, GuiTheme.filler());
        inventory.setItem(11, GuiTheme.confirmHead("<green>Confirm", List.of("<gray>Proceed with this action.")));
        inventory.setItem(15, GuiTheme.action(Material.RED_STAINED_GLASS_PANE, "<red>Cancel", List.of("<gray>Return without changes.")));
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots 11 and 15 sit in the middle row of the 3x9 grid. Other clicks do nothing here
        // beyond BaseGUI's cancellation.
        if (event.getRawSlot() == 11) {
            // The callback runs before the close, and closing then unregisters the listener
            // through BaseGUI.onClose.
            confirm.run();
            viewer.closeInventory();
        } else if (event.getRawSlot() == 15) {
            cancel.run();
            viewer.closeInventory();
        }
    }
}
