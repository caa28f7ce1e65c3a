/*
 * Shows the items of one rank's kit in a chest view that cannot be claimed from. The constructor
 * sizes the inventory from the kit's item count, then copies the items into it in list order.
 * Clicks do nothing here.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class KitPreviewGUI extends BaseGUI {

    public KitPreviewGUI(LifestealEssentialsPlugin plugin, Player viewer, PlayerRank rank, RankModule.RankBenefit benefit) {
        super(
                plugin,
                viewer,
                Bukkit.createInventory(null, inventorySize(benefit), GuiTheme.title(viewer, rank.display() + " Kit Preview"))
        );
        render(benefit);
    }

    /**
     * Static because it runs inside the super(...) arguments, before the object exists. Rows are
     * ceil(max(1, n) / 9) held between 3 and 6. For example, 0 items gives 3 rows (27 slots), 40
     * gives 5 rows (45), and 60 gives 7, cut to 6 (54).
     */
    private static int inventorySize(RankModule.RankBenefit benefit) {
        int itemCount = benefit == null || benefit.items() == null ? 0 : benefit.items().size();
        int rows = Math.max(3, Math.min(6, (int) Math.ceil(Math.max(1, itemCount) / 9.0)));
        return rows * 9;
    }

    private void render(RankModule.RankBenefit benefit) {
        if (benefit == null || benefit.items() == null) {
            return;
        }
        // The slot counter only moves when an item is placed, so skipped null or air entries leave
        // no gaps. Items beyond the last slot are dropped.
        int slot = 0;
        for (ItemStack item : benefit.items()) {
            if (slot >= inventory.getSize()) {
                break;
            }
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // A clone is placed, so the stack shown is a separate object from the one in the
            // benefit's list.
            inventory.setItem(slot++, item.clone());
        }
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Preview kit is view-only.
    }
}
