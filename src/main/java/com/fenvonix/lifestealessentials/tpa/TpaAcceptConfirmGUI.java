/*
 * Shows a three-row confirmation menu to a player who received a teleport request, with a deny
 * button, the requester's head showing their stats, and a confirm button. The constructor stores
 * the requester's UUID and the request type, then draws the items once. Clicks go through
 * handleClick, which passes the stored UUID to the module's deny or accept so the module can check
 * that the pending request still comes from that player.
 */
package com.fenvonix.lifestealessentials.tpa;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class TpaAcceptConfirmGUI extends BaseGUI {
    /**
     * Slots 11, 13 and 15 are columns 2, 4 and 6 of the middle row (9 + 2, 9 + 4, 9 + 6) in the
     * 27-slot menu.
     */
    private static final int DENY_SLOT = 11;
    private static final int PLAYER_SLOT = 13;
    private static final int ACCEPT_SLOT = 15;

    private final TpaModule tpaModule;
    /**
     * Only the UUID is kept, so a later click is checked against whatever request the module
     * currently holds for the viewer.
     */
    private final UUID requesterId;
    private final TpaRequest.RequestType requestType;

    public TpaAcceptConfirmGUI(LifestealEssentialsPlugin plugin, TpaModule tpaModule, Player viewer, Player requester,
            TpaRequest.RequestType requestType) {
        super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "TPA Request")));
        this.tpaModule = tpaModule;
        this.requesterId = requester.getUniqueId();
        this.requestType = requestType;
        render(requester);
    }

    private void render(Player requester) {
        GuiTheme.fill(inventory, GuiTheme.accentFiller());
        inventory.setItem(DENY_SLOT, new ItemBuilder(Material.RED_SHULKER_BOX)
                .name("<red>Deny")
                .lore(List.of(
                        "<gray>Deny this teleport request.",
                        "<yellow>",
                        "<red>✖ Click to deny"))
                .build());

        inventory.setItem(PLAYER_SLOT, requesterHead(requester));

        inventory.setItem(ACCEPT_SLOT, GuiTheme.confirmHead("<green>Confirm", List.of(
                "<gray>Accept this teleport request.",
                "<yellow>",
                "<green>✔ Click to confirm")));
    }

    private ItemStack requesterHead(Player requester) {
        // TPA_HERE means the viewer moves to the requester; any other type means the requester
        // moves to the viewer.
        String actionLine = requestType == TpaRequest.RequestType.TPA_HERE
                ? "<gray>Wants you to teleport to them."
                : "<gray>Wants to teleport to you.";
        return playerHead(tpaModule, requester, actionLine);
    }

    /**
     * Static, so it needs no menu instance, only the module for balance, kills and hearts; when
     * the item has no meta, a plain head is returned.
     */
    static ItemStack playerHead(TpaModule tpaModule, Player player, String actionLine) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }

        meta.setOwningPlayer(player);
        meta.displayName(ColorUtil.mm("<gold>" + player.getName()));
        meta.lore(List.of(
                GuiLore.mm(actionLine),
                GuiLore.mm("<green>💰 Balance: <white>" + tpaModule.formatMoney(tpaModule.getMoney(player))),
                GuiLore.mm("<red>⚔ Kills: <white>" + tpaModule.getKills(player)),
            GuiLore.mm("<red>❤ Hearts: <white>" + String.format(Locale.US, "%.1f", tpaModule.getHearts(player)))));
        head.setItemMeta(meta);
        return head;
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots cover both the menu and the player's own inventory; only the two button slots
        // act, so clicks on the head, the fillers or the player's items do nothing.
        int slot = event.getRawSlot();
        if (slot == DENY_SLOT) {
            tpaModule.deny(viewer, requesterId);
            viewer.closeInventory();
            return;
        }
        if (slot != ACCEPT_SLOT) {
            return;
        }

        tpaModule.accept(viewer, requesterId);
        viewer.closeInventory();
    }
}
