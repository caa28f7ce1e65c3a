/*
 * Shows one crate type's rewards in a paged six-row chest view. Each render reloads the reward
 * list from CrateModule, keeps the page within range, and redraws the border frame and the current
 * page's rewards. It then adds the navigation heads, a key info item and a close button.
 * handleClick only changes the page and re-renders, or closes the menu.
 */
package com.fenvonix.lifestealessentials.crate;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class CratePreviewGUI extends BaseGUI {

    /**
     * Six rows of nine slots; the inner 4x7 area holds 28 rewards per page, and the control slots
     * sit in the bottom border row.
     */
    private static final int GUI_SIZE = 54;
    private static final int PREV_SLOT = 47;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 51;
    private static final int CLOSE_SLOT = 53;

    private final CrateModule module;
    private final CrateType crateType;
    /**
     * Zero-based page index; it starts at 0 and is clamped on each render.
     */
    private int page;

    public CratePreviewGUI(LifestealEssentialsPlugin plugin, CrateModule module, Player viewer, CrateType crateType) {
        super(plugin, viewer, Bukkit.createInventory(null, GUI_SIZE, GuiTheme.rawTitle(viewer, "§8◆ " + crateType.legacyColoredDisplayName())));
        this.module = module;
        this.crateType = crateType;
        render();
    }

    private void render() {
        List<Integer> contentSlots = contentSlots();
        List<ItemStack> rewards = module.getRewards(crateType);
        // There is always at least one page, even when empty; e.g. 29 rewards over 28 slots gives
        // ceil(1.04) = 2 pages, and page 1 shows the single last reward.
        int pageCount = Math.max(1, (int) Math.ceil((double) rewards.size() / contentSlots.size()));
        if (page >= pageCount) {
            page = pageCount - 1;
        }
        if (page < 0) {
            page = 0;
        }

        // Setting every non-border slot to null here removes the previous page's items before the
        // new page is drawn.
        applyBorderFrame();

        int from = page * contentSlots.size();
        int to = Math.min(from + contentSlots.size(), rewards.size());
        int cursor = 0;
        for (int i = from; i < to; i++) {
            ItemStack item = rewards.get(i);
            // Null or air entries are skipped without using a slot, so a page can show fewer than
            // 28 items while the paging math still counts them.
            if (item == null || item.getType().isAir()) {
                continue;
            }
            inventory.setItem(contentSlots.get(cursor++), item.clone());
        }

        if (rewards.isEmpty()) {
            ItemStack none = new ItemBuilder(Material.BARRIER)
                    .name("<red>No rewards configured")
                    .lore(List.of("<gray>Use /crate additem " + crateType.id() + " while holding an item."))
                    .build();
            // Slot 22 is row 2, column 4, in the middle of the content area.
            inventory.setItem(22, none);
        }

        if (page > 0) {
            inventory.setItem(PREV_SLOT, GuiTheme.previousPageHead("<red>Previous Page", List.of("<gray>Go to previous page.")));
        }
        // Next is shown only when rewards remain beyond the current page.
        if ((page + 1) * contentSlots.size() < rewards.size()) {
            inventory.setItem(NEXT_SLOT, GuiTheme.nextPageHead("<green>Next Page", List.of("<gray>Go to next page.")));
        }

        inventory.setItem(INFO_SLOT, new ItemBuilder(Material.TRIPWIRE_HOOK)
                .name(crateType.keyDisplayName())
                .lore(List.of(
                        "<gray>Rewards in this crate: <white>" + rewards.size(),
                        "<gray>All rewards have <white>equal chance",
                        "<yellow>Right click crate block with this key to open"
                ))
                .build());

        inventory.setItem(CLOSE_SLOT, GuiTheme.closeHead("<red>Close", List.of("<gray>Close this menu.")));
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot == PREV_SLOT && page > 0) {
            page--;
            render();
            return;
        }
        // There is no upper bound check here; if page passes the last page, render clamps it back,
        // so the same page is simply redrawn.
        if (slot == NEXT_SLOT) {
            page++;
            render();
            return;
        }
        if (slot == CLOSE_SLOT) {
            viewer.closeInventory();
        }
    }

    private void applyBorderFrame() {
        int columns = 9;
        int rows = GUI_SIZE / columns;
        ItemStack frame = GuiTheme.accentFiller();
        for (int slot = 0; slot < GUI_SIZE; slot++) {
            int row = slot / columns;
            int col = slot % columns;
            boolean border = row == 0 || row == rows - 1 || col == 0 || col == columns - 1;
            inventory.setItem(slot, border ? frame : null);
        }
    }

    /**
     * Uses the same border test as applyBorderFrame, so the two must change together; slots are
     * returned in row-major order, which sets the order rewards fill the page.
     */
    private List<Integer> contentSlots() {
        List<Integer> slots = new ArrayList<>();
        int columns = 9;
        int rows = GUI_SIZE / columns;
        for (int slot = 0; slot < GUI_SIZE; slot++) {
            int row = slot / columns;
            int col = slot % columns;
            boolean border = row == 0 || row == rows - 1 || col == 0 || col == columns - 1;
            if (!border) {
                slots.add(slot);
            }
        }
        return slots;
    }
}
