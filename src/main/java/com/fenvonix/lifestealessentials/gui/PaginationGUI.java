/*
 * Abstract menu that shows a list of items one page at a time and keeps the inventory's bottom row
 * for navigation. The constructor copies the items and draws page 0. handleClick turns clicks on
 * previous, next and close into page changes or closing the menu. Every other click inside the top
 * inventory goes to the subclass's onPagedClick, together with the current page.
 */
package com.fenvonix.lifestealessentials.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public abstract class PaginationGUI extends BaseGUI {
    /**
     * The menu's own copy of the constructor's list, so later changes to the caller's list do not
     * change paging.
     */
    private final List<ItemStack> pagedItems;
    private final int itemsPerPage;
    /**
     * Zero-based page, starting at 0 and changed only by the navigation clicks.
     */
    private int page;

    protected PaginationGUI(final LifestealEssentialsPlugin plugin, final Player viewer, final String title, final int size, final int itemsPerPage, final List<ItemStack> items) {
        super(plugin, viewer, Bukkit.createInventory(null, size, GuiTheme.title(viewer, title)));
        this.itemsPerPage = itemsPerPage;
        this.pagedItems = new ArrayList<>(items);
        // render runs from the constructor, so a subclass override must not rely on its own
        // fields, which are not assigned yet.
        render();
    }

    protected void render() {
        inventory.clear();
        // Slice bounds for the current page: with 45 per page and 100 items, page 2 gives from 90
        // and to min(135, 100) = 100, so indexes 90 to 99.
        final int from = page * itemsPerPage;
        final int to = Math.min(from + itemsPerPage, pagedItems.size());
        for (int i = from; i < to; i++) {
            // addItem fills from the first free slot after clear, and the bottom-row writes below
            // replace whatever lands in those nine slots.
            inventory.addItem(pagedItems.get(i).clone());
        }
        // The bottom row is counted from the end of the inventory: previous sits at -6, close at
        // -4, next at -2, and grey panes fill the rest.
        inventory.setItem(inventory.getSize() - 9, GuiTheme.accentFiller());
        inventory.setItem(inventory.getSize() - 8, GuiTheme.accentFiller());
        inventory.setItem(inventory.getSize() - 7, GuiTheme.accentFiller());
        inventory.setItem(inventory.getSize() - 6, GuiTheme.previousPageHead("<yellow>Previous", List.of("<gray>Go to previous page.")));
        inventory.setItem(inventory.getSize() - 5, GuiTheme.accentFiller());
        inventory.setItem(inventory.getSize() - 4, GuiTheme.closeHead("<red>Close", List.of("<gray>Close this menu.")));
        inventory.setItem(inventory.getSize() - 3, GuiTheme.accentFiller());
        inventory.setItem(inventory.getSize() - 2, GuiTheme.nextPageHead("<yellow>Next", List.of("<gray>Go to next page.")));
        inventory.setItem(inventory.getSize() - 1, GuiTheme.accentFiller());
    }

    @Override
    protected void handleClick(final InventoryClickEvent event) {
        final int slot = event.getRawSlot();
        // Previous acts only after page 0; a click on it at page 0 falls through to onPagedClick.
        if (slot == inventory.getSize() - 6 && page > 0) {
            page--;
            render();
            return;
        }
        // Next acts only when a later page has items: with 45 per page and 90 items, on page 1 the
        // check (1+1)*45 < 90 fails, so no page 2 opens.
        if (slot == inventory.getSize() - 2 && (page + 1) * itemsPerPage < pagedItems.size()) {
            page++;
            render();
            return;
        }
        if (slot == inventory.getSize() - 4) {
            viewer.closeInventory();
            return;
        }
        // Raw slots at or past the top inventory size belong to the player's own inventory, and
        // negative ones lie outside the window; both are ignored.
        if (slot >= 0 && slot < inventory.getSize()) {
            onPagedClick(event, page, slot);
        }
    }

    protected abstract void onPagedClick(InventoryClickEvent event, int page, int slot);
}
