/*
 * Shows active bounties as paged player-head icons in a 54-slot inventory, 45 per page, with a
 * pool summary item in the middle of the bottom row. The bounty list is taken once at construction
 * and the icons are built from it in the same order. Because of this, a click's computed index
 * points straight back into bounties. A click tells the viewer which command adds to that bounty
 * and then closes the menu.
 */
package com.fenvonix.lifestealessentials.bounty;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.gui.PaginationGUI;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class BountyGUI extends PaginationGUI {

    private static final int SIZE = 54;
    private static final int PER_PAGE = 45;

    private final BountyModule module;
    private final List<BountyModule.BountyView> bounties;

    public BountyGUI(LifestealEssentialsPlugin plugin, BountyModule module, Player viewer) {
        // Takes one snapshot of the active bounties, which is used for both the icons and click
        // lookups, so the two cannot drift apart while the menu is open.
        this(plugin, module, viewer, module.getActiveBounties());
    }

    private BountyGUI(LifestealEssentialsPlugin plugin, BountyModule module, Player viewer, List<BountyModule.BountyView> bounties) {
        super(plugin, viewer, "Bounties", SIZE, PER_PAGE, icons(module, bounties));
        this.module = module;
        this.bounties = bounties;
        render();
    }

    /**
     * Static because it runs as an argument to super(), before any instance field exists.
     */
    private static List<ItemStack> icons(BountyModule module, List<BountyModule.BountyView> bounties) {
        List<ItemStack> icons = new ArrayList<>();
        for (BountyModule.BountyView view : bounties) {
            icons.add(new ItemBuilder(Material.PLAYER_HEAD)
                    .name("<red><bold>" + view.targetName())
                    .lore(List.of(
                            "<gray>Bounty: <green>$" + module.formatMoney(view.amount()),
                            "<gray>Contributors: <white>" + view.contributorCount(),
                            "<gray>Top contributor: <white>" + view.topContributorName(),
                            " ",
                            "<yellow>Kill them to claim the bounty"))
                    .build());
        }
        // A single barrier placeholder keeps page one from being blank. It has no matching bounty,
        // so onPagedClick ignores it: index 0 is not below a size of 0.
        if (icons.isEmpty()) {
            icons.add(new ItemBuilder(Material.BARRIER)
                    .name("<gray>No active bounties")
                    .lore(List.of("<gray>Place one with <white>/bounty <player> <amount>"))
                    .build());
        }
        return icons;
    }

    @Override
    protected void render() {
        super.render();
        // Without this guard, module.activeBountyCount() would throw a NullPointerException on
        // that first call.
        if (module == null) {
            return; // first call comes from the super constructor, before the fields are set
        }
        // For 54 slots, getSize() - 5 is slot 49, the centre of the bottom row. It is written
        // after super.render() so it goes on top of whatever the base class drew there.
        inventory.setItem(inventory.getSize() - 5, new ItemBuilder(Material.GOLD_INGOT)
                .name("<gold><bold>Bounty Pool")
                .lore(List.of(
                        "<gray>Active bounties: <white>" + module.activeBountyCount(),
                        "<gray>Total pool: <green>$" + module.formatMoney(module.totalBountyPool())))
                .build());
    }

    @Override
    protected void onPagedClick(InventoryClickEvent event, int page, int slot) {
        // With page 0 as the first page, page 1 slot 3 gives 1 * 45 + 3 = 48.
        int index = page * PER_PAGE + slot;
        // Slots 45 and above are the bottom row, and indices past the end cover the empty slots of
        // the last page.
        if (slot >= PER_PAGE || index >= bounties.size()) {
            return;
        }
        ColorUtil.send(viewer, "<gray>Add to this bounty with <white>/bounty " + bounties.get(index).targetName() + " <amount>");
        viewer.closeInventory();
    }
}
