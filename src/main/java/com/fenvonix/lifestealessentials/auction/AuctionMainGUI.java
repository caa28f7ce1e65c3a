/*
 * Shows a 54-slot auction window with three views: every listing, sorted and filtered by search
 * text; the viewer's own active listings; and the viewer's expired listings. Each render clears
 * the slot-to-entry map, redraws the border and pulls the current view's list from the
 * AuctionManager. It then fills one page of inner slots and draws the bottom-row buttons. Button
 * clicks change page, view or sort and then re-render. A click on an entry opens a purchase
 * confirmation, takes the listing back or reclaims it, through the manager.
 */
package com.fenvonix.lifestealessentials.auction;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionMainGUI extends BaseGUI {

    /**
     * Six rows of nine, so the inner area left by the border is 4 rows by 7 columns, or 28 entries
     * per page.
     */
    private static final int SIZE = 54;
    private static final int PREVIOUS_SLOT = 45;
    private static final int SEARCH_SLOT = 47;
    private static final int FILTER_SLOT = 48;
    private static final int INFO_SLOT = 49;
    private static final int MY_LISTINGS_SLOT = 50;
    private static final int EXPIRED_SLOT = 51;
    private static final int NEXT_SLOT = 53;

    private final AuctionModule module;
    private final AuctionManager manager;
    /**
     * Inventory slot to the entry drawn there, rebuilt on every render so a click only ever
     * resolves to an entry on the current page.
     */
    private final Map<Integer, AuctionEntry> entrySlots = new HashMap<>();

    private AuctionManager.FilterMode filterMode;
    /**
     * Fixed for the life of this window; a new search goes through the module rather than changing
     * this field.
     */
    private final String searchQuery;
    private View view = View.HOUSE;
    private int page;
    private int maxPage;

    public AuctionMainGUI(LifestealEssentialsPlugin plugin, AuctionModule module, Player viewer, int page,
                          AuctionManager.FilterMode filterMode, String searchQuery) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Auction House")));
        this.module = module;
        this.manager = module.getAuctionManager();
        this.page = Math.max(0, page);
        this.filterMode = filterMode == null ? AuctionManager.FilterMode.NEWEST_TO_OLDEST : filterMode;
        // Trimmed so a query of only spaces becomes empty and is treated as no search.
        this.searchQuery = searchQuery == null ? "" : searchQuery.trim();
        render();
    }

    private void render() {
        entrySlots.clear();
        // Also blanks the bottom row, so a Previous or Next button from an earlier page is
        // replaced by filler when it no longer applies.
        applyBorderFrame();

        UUID viewerId = viewer.getUniqueId();
        List<AuctionEntry> source = switch (view) {
            case HOUSE -> manager.getSortedListings(filterMode, searchQuery);
            case MY_LISTINGS -> manager.getActiveListings(viewerId);
            case EXPIRED -> manager.getExpiredListings(viewerId);
        };

        List<Integer> contentSlots = contentSlots();
        int pageSize = contentSlots.size();
        // Last zero-based page index: with 57 listings and 28 per page, (57 - 1) / 28 = 2, so
        // pages 0 to 2 exist; an empty list still has page 0.
        maxPage = source.isEmpty() ? 0 : (source.size() - 1) / pageSize;
        // Clamps a page that no longer exists, for example after the last entry of the final page
        // was taken back.
        page = Math.min(page, maxPage);

        int start = page * pageSize;
        int end = Math.min(source.size(), start + pageSize);
        int cursor = 0;
        for (int i = start; i < end; i++) {
            AuctionEntry entry = source.get(i);
            int slot = contentSlots.get(cursor++);
            inventory.setItem(slot, buildEntryItem(entry));
            entrySlots.put(slot, entry);
        }

        // Passes the size of the whole list, not the count on this page, which the info item shows
        // as "Listings shown".
        renderActions(source.size());
    }

    private ItemStack buildEntryItem(AuctionEntry entry) {
        List<String> lines = new ArrayList<>();
        switch (view) {
            case HOUSE -> {
                OfflinePlayer seller = Bukkit.getOfflinePlayer(entry.getSeller());
                lines.add("<gray>Seller: <aqua>" + (seller.getName() == null ? "Unknown" : seller.getName()));
                lines.add("<gray>Price: <gold>" + manager.formatMoney(entry.getPrice()));
                lines.add("<gray>Expires In: <white>" + manager.formatRemaining(manager.listingRemainingMillis(entry)));
                lines.add("<yellow>");
                lines.add(entry.getSeller().equals(viewer.getUniqueId())
                        ? "<yellow>This is your listing."
                        : "<green>Click to buy this item.");
            }
            case MY_LISTINGS -> {
                lines.add("<gray>Price: <gold>" + manager.formatMoney(entry.getPrice()));
                lines.add("<gray>Expires In: <white>" + manager.formatRemaining(manager.listingRemainingMillis(entry)));
                lines.add("<yellow>");
                lines.add("<red>Click to take back this listing.");
            }
            case EXPIRED -> {
                lines.add("<gray>Price: <gold>" + manager.formatMoney(entry.getPrice()));
                lines.add("<gray>Deleted In: <white>" + manager.formatRemaining(manager.expiredRemainingMillis(entry)));
                lines.add("<yellow>");
                lines.add("<green>Click to reclaim this item.");
            }
        }

        // Lore is added to a clone so the stored listing item keeps its own lore.
        ItemStack stack = entry.getItem().clone();
        ItemMeta meta = stack.getItemMeta();
        // Without item meta the clone is shown with no price or seller lines.
        if (meta == null) {
            return stack;
        }
        // Existing item lore is kept and the auction lines are appended after it.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        lore.addAll(GuiLore.mm(lines));
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    private void renderActions(int shown) {
        if (page > 0) {
            inventory.setItem(PREVIOUS_SLOT, GuiTheme.previousPageHead("<yellow>Previous", List.of("<gray>Go to previous page.")));
        }
        if (page < maxPage) {
            inventory.setItem(NEXT_SLOT, GuiTheme.nextPageHead("<yellow>Next", List.of("<gray>Go to next page.")));
        }

        if (view == View.HOUSE) {
            inventory.setItem(SEARCH_SLOT, GuiTheme.action(Material.OAK_SIGN, "<aqua>Search",
                    List.of("<gray>Current: <white>" + (searchQuery.isEmpty() ? "None" : MiniMessage.miniMessage().escapeTags(searchQuery)),
                            "<yellow>",
                            "<green>Click to search by item name.")));
            inventory.setItem(FILTER_SLOT, GuiTheme.action(Material.HOPPER, "<gold>Sort",
                    List.of("<gray>Current: <white>" + filterName(filterMode),
                            "<gray>Next: <white>" + filterName(filterMode.next()),
                            "<yellow>",
                            "<green>Click to change sorting.")));
            inventory.setItem(INFO_SLOT, GuiTheme.action(Material.BOOK, "<gold>Auction House",
                    List.of("<gray>Listings shown: <white>" + shown,
                            "<gray>Page: <white>" + (page + 1) + "/" + (maxPage + 1),
                            "<gray>Sell with <white>/ah sell <price>",
                            "<yellow>",
                            "<aqua>Click to refresh.")));
        } else {
            // Outside the house view this slot becomes a Back button; the click handler treats it
            // the same way in every view and switches to HOUSE.
            inventory.setItem(INFO_SLOT, GuiTheme.closeHead("<red>Back",
                    List.of("<gray>Return to the auction house.")));
        }

        UUID viewerId = viewer.getUniqueId();
        inventory.setItem(MY_LISTINGS_SLOT, GuiTheme.action(Material.CHEST, "<yellow>My Listings",
                List.of("<gray>Active: <white>" + manager.getActiveListingCount(viewerId) + "/" + manager.maxListingsFor(viewerId),
                        "<yellow>",
                        "<green>Click to view or take back your listings.")));
        inventory.setItem(EXPIRED_SLOT, GuiTheme.action(Material.ENDER_CHEST, "<red>Expired Items",
                List.of("<gray>Listings that did not sell.",
                        "<yellow>",
                        "<green>Click to reclaim expired items.")));
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots of 54 or more are in the viewer's own inventory; they match no button or entry
        // and so do nothing.
        int slot = event.getRawSlot();
        switch (slot) {
            case PREVIOUS_SLOT -> {
                if (page > 0) {
                    page--;
                    render();
                }
                return;
            }
            case NEXT_SLOT -> {
                if (page < maxPage) {
                    page++;
                    render();
                }
                return;
            }
            case SEARCH_SLOT -> {
                if (view == View.HOUSE) {
                    // Closes the window before the module prompts for new search text; the current
                    // sort and query are handed over.
                    viewer.closeInventory();
                    module.promptSearch(viewer, filterMode, searchQuery);
                }
                return;
            }
            case FILTER_SLOT -> {
                if (view == View.HOUSE) {
                    filterMode = filterMode.next();
                    // A new sort order changes which entries fall on each page, so paging restarts
                    // from the first page.
                    page = 0;
                    render();
                }
                return;
            }
            case INFO_SLOT -> {
                // In the house view this re-renders the same page as a refresh; from another view
                // it returns to HOUSE at page 0.
                switchView(View.HOUSE);
                return;
            }
            case MY_LISTINGS_SLOT -> {
                switchView(View.MY_LISTINGS);
                return;
            }
            case EXPIRED_SLOT -> {
                switchView(View.EXPIRED);
                return;
            }
            default -> {
            }
        }

        AuctionEntry entry = entrySlots.get(slot);
        if (entry == null) {
            return;
        }
        switch (view) {
            // The current page, sort and query go to the confirm window along with the entry.
            case HOUSE -> new AuctionPurchaseConfirmGUI(plugin, module, viewer, entry, page, filterMode, searchQuery).open();
            case MY_LISTINGS -> {
                reportReclaim(manager.reclaimOwnListing(viewer, entry.getId()), "<green>Listing taken back.");
                // Re-rendering drops the reclaimed entry and reclamps the page if its last entry
                // just left.
                render();
            }
            case EXPIRED -> {
                reportReclaim(manager.reclaimExpired(viewer, entry.getId()), "<green>Expired item reclaimed.");
                render();
            }
        }
    }

    /**
     * Opens this window's expired view from outside the class, starting at page 0 unless it is
     * already showing.
     */
    public void showExpired() {
        switchView(View.EXPIRED);
    }

    private void switchView(View target) {
        // Keeping the page only when the view is unchanged lets the house Info button refresh
        // without losing place.
        if (view != target) {
            page = 0;
        }
        view = target;
        render();
    }

    /**
     * Maps each reclaim outcome to one chat message for the viewer; only OK uses the caller's
     * success text.
     */
    private void reportReclaim(AuctionManager.ReclaimResult result, String okMessage) {
        switch (result) {
            case OK -> AuctionMessages.send(viewer, okMessage);
            case NOT_FOUND -> AuctionMessages.send(viewer, "<red>This item is no longer available.");
            case NOT_OWNER -> AuctionMessages.send(viewer, "<red>This is not your listing.");
            case INVENTORY_FULL -> AuctionMessages.send(viewer, "<red>You need inventory space.");
            case BUSY -> AuctionMessages.send(viewer, "<red>Auction transaction is currently locked.");
        }
    }

    private static String filterName(AuctionManager.FilterMode mode) {
        return switch (mode) {
            case NEWEST_TO_OLDEST -> "Newest first";
            case OLDEST_TO_NEWEST -> "Oldest first";
            case CHEAPEST_TO_PRICIEST -> "Cheapest first";
            case PRICIEST_TO_CHEAPEST -> "Priciest first";
        };
    }

    private static List<Integer> contentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < SIZE; slot++) {
            if (!isBorder(slot)) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static boolean isBorder(int slot) {
        int row = slot / 9;
        int col = slot % 9;
        // Rows 0 and 5 and columns 0 and 8 form the frame; slot 10, at row 1 and column 1, is the
        // first content slot.
        return row == 0 || row == SIZE / 9 - 1 || col == 0 || col == 8;
    }

    private void applyBorderFrame() {
        ItemStack frame = GuiTheme.filler();
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, isBorder(slot) ? frame : null);
        }
    }

    private enum View {
        HOUSE,
        MY_LISTINGS,
        EXPIRED
    }
}
