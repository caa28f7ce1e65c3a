/*
 * Asks the sender to confirm before a TPA or TPAHere request is sent: Cancel and Confirm items sit
 * on either side of the target's head. The target is stored by UUID and looked up again on
 * confirm. Confirming closes the menu, checks the target is still online and then calls the
 * matching TpaModule request method.
 */
package com.fenvonix.lifestealessentials.tpa;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class TpaRequestConfirmGUI extends BaseGUI {
    private static final int CANCEL_SLOT = 11;
    private static final int PLAYER_SLOT = 13;
    private static final int CONFIRM_SLOT = 15;

    private final TpaModule tpaModule;
    /**
     * Kept as a UUID rather than a Player so the click can check whether the target is still
     * online.
     */
    private final UUID targetId;
    private final TpaRequest.RequestType requestType;

    public TpaRequestConfirmGUI(LifestealEssentialsPlugin plugin, TpaModule tpaModule, Player from, Player to,
            TpaRequest.RequestType requestType) {
        // The title depends on the request type; any type other than TPA_HERE is titled as a plain
        // TPA.
        super(plugin, from, Bukkit.createInventory(null, 27, GuiTheme.title(from,
                requestType == TpaRequest.RequestType.TPA_HERE ? "Send TPAHere" : "Send TPA")));
        this.tpaModule = tpaModule;
        this.targetId = to.getUniqueId();
        this.requestType = requestType;
        render(to);
    }

    /**
     * Runs only from the constructor with the live Player, so the names shown are fixed at that
     * moment.
     */
    private void render(Player target) {
        GuiTheme.fill(inventory, GuiTheme.accentFiller());
        inventory.setItem(CANCEL_SLOT, new ItemBuilder(Material.RED_SHULKER_BOX)
                .name("<red>Cancel")
                .lore(List.of(
                        "<gray>Do not send this request.",
                        "<yellow>",
                        "<red>✖ Click to cancel"))
                .build());

        inventory.setItem(PLAYER_SLOT, targetHead(target));

        String action = requestType == TpaRequest.RequestType.TPA_HERE
                ? "<gray>Ask " + target.getName() + " to teleport to you."
                : "<gray>Ask to teleport to " + target.getName() + ".";
        inventory.setItem(CONFIRM_SLOT, GuiTheme.confirmHead("<green>Confirm", List.of(
                action,
                "<yellow>",
                "<green>✔ Click to send")));
    }

    private ItemStack targetHead(Player target) {
        String actionLine = requestType == TpaRequest.RequestType.TPA_HERE
                ? "<gray>Will be asked to teleport to you."
                : "<gray>Will be asked to let you teleport.";
        // Builds the head with the same helper as the accept screen, adding a line that depends on
        // the request type.
        return TpaAcceptConfirmGUI.playerHead(tpaModule, target, actionLine);
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot == CANCEL_SLOT) {
            viewer.closeInventory();
            return;
        }
        // Filler slots and the head itself do nothing.
        if (slot != CONFIRM_SLOT) {
            return;
        }

        // Closes first, so the menu is gone whether or not the request can be sent.
        viewer.closeInventory();
        Player target = Bukkit.getPlayer(targetId);
        // A target who has logged out since the menu opened gets a message instead of a request.
        if (target == null || !target.isOnline()) {
            ColorUtil.send(viewer, "<red>That player is not online.");
            return;
        }
        if (requestType == TpaRequest.RequestType.TPA_HERE) {
            tpaModule.requestHere(viewer, target);
        } else {
            tpaModule.request(viewer, target);
        }
    }
}
