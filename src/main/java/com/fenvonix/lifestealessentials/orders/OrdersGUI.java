/*
 * Shows buy orders a page at a time in a 54-slot BaseGUI screen, either as the market (all active
 * orders) or as the viewer's own orders. render draws a filler border, puts one order in each of
 * the 28 inner slots for the current page and lays centred controls along the bottom row.
 * handleClick resolves a raw slot through the two slot maps. Controls page, refresh or switch
 * screens through the manager. Clicking an order cancels it in my-orders mode and opens the fulfil
 * screen in market mode.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class OrdersGUI extends BaseGUI {

    private static final int SIZE = 54;

    private final OrdersManager manager;
    private final boolean myOrdersOnly;

    /**
     * Maps an inner slot to the order id drawn there, so a click is resolved through the manager
     * rather than a stale entry.
     */
    private final Map<Integer, UUID> orderSlotMap = new HashMap<>();
    private final Map<Integer, Action> actionSlotMap = new HashMap<>();

    /**
     * Zero-based and clamped by render, so NEXT can increment it freely.
     */
    private int page;

    public OrdersGUI(LifestealEssentialsPlugin plugin, OrdersManager manager, Player viewer, boolean myOrdersOnly) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, myOrdersOnly ? "My Orders" : "Orders")));
        this.manager = manager;
        this.myOrdersOnly = myOrdersOnly;
        render();
    }

    private void render() {
        orderSlotMap.clear();
        actionSlotMap.clear();
        // Clears the inner slots as well, so orders from the previous page do not linger.
        applyBorderFrame();

        List<Integer> contentSlots = contentSlots();
        List<OrderEntry> source = myOrdersOnly
                ? manager.ordersFor(viewer.getUniqueId())
                : manager.activeOrdersSorted();

        // 28 inner slots: rows 1 to 4, columns 1 to 7.
        int pageSize = contentSlots.size();
        // Last zero-based page: 29 orders give (29 - 1) / 28 = 1, so pages 0 and 1; 28 orders give
        // page 0 only, and an empty list also gives 0.
        int maxPage = source.isEmpty() ? 0 : Math.max(0, (source.size() - 1) / pageSize);
        // Pulls the page back when the list shrinks, for example after a cancel or refresh, or
        // after NEXT overshoots.
        if (page > maxPage) {
            page = maxPage;
        }

        int start = page * pageSize;
        int end = Math.min(source.size(), start + pageSize);

        int cursor = 0;
        for (int i = start; i < end; i++) {
            OrderEntry entry = source.get(i);
            int slot = contentSlots.get(cursor++);
            inventory.setItem(slot, buildOrderItem(entry));
            orderSlotMap.put(slot, entry.getId());
        }

        renderActions(maxPage, source.size());
    }

    private ItemStack buildOrderItem(OrderEntry entry) {
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Creator: <white>" + manager.resolveName(entry.getCreator()));
        lore.add("<gray>Price per item: <white>" + manager.formatMoney(entry.getPricePerItem()));
        lore.add("<gray>Remaining amount: <white>" + entry.getRemainingAmount() + "<gray>/" + entry.getTotalAmount());
        lore.add("<gray>Total remaining value: <white>" + manager.formatMoney(entry.remainingValue()));
        lore.add(" ");

        if (myOrdersOnly) {
            lore.add("<red>Click to cancel and refund remaining value.");
        } else {
            lore.add("<green>Click to fulfill this order.");
        }

        // The title shows the first 8 characters of the UUID string, its first hyphen-free group.
        return new ItemBuilder(entry.getItem())
                .name("<gold>Order #" + entry.getId().toString().substring(0, 8))
                .lore(lore)
                .build();
    }

    private void renderActions(int maxPage, int totalOrders) {
        // Create, Refresh, the view switch and the book, plus Previous and Next when they apply.
        // On a middle page, 6 buttons start at index (9 - 6) / 2 = 1, giving slots 46 to 51.
        int needed = 4;
        if (page > 0) {
            needed++;
        }
        if (page < maxPage) {
            needed++;
        }

        List<Integer> actionSlots = centeredBottomSlots(inventory.getSize(), needed);
        int cursor = 0;

        if (page > 0) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, GuiTheme.previousPageHead("<yellow>Previous", List.of("<gray>Go to previous page.")));
            actionSlotMap.put(slot, Action.PREVIOUS);
        }

        if (page < maxPage && cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, GuiTheme.nextPageHead("<yellow>Next", List.of("<gray>Go to next page.")));
            actionSlotMap.put(slot, Action.NEXT);
        }

        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, new ItemBuilder(Material.SUNFLOWER)
                    .name("<green>Create Order")
                    .lore(List.of("<gray>Create a new buy order."))
                    .build());
            actionSlotMap.put(slot, Action.CREATE);
        }

        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, new ItemBuilder(Material.CLOCK)
                    .name("<aqua>Refresh")
                    .lore(List.of("<gray>Reload order list."))
                    .build());
            actionSlotMap.put(slot, Action.REFRESH);
        }

        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            Material icon = myOrdersOnly ? Material.CHEST_MINECART : Material.ENDER_CHEST;
            String title = myOrdersOnly ? "<yellow>Open Market" : "<yellow>My Orders";
            inventory.setItem(slot, new ItemBuilder(icon)
                    .name(title)
                    .lore(List.of("<gray>Switch order view."))
                    .build());
            actionSlotMap.put(slot, myOrdersOnly ? Action.MARKET : Action.MY_ORDERS);
        }

        if (cursor < actionSlots.size()) {
            // The book takes the last slot, so the cursor is not advanced.
            int slot = actionSlots.get(cursor);
            inventory.setItem(slot, new ItemBuilder(Material.BOOK)
                    .name("<gold>Orders")
                    .lore(List.of(
                            "<gray>View: <white>" + (myOrdersOnly ? "My Orders" : "Market"),
                            "<gray>Total shown: <white>" + totalOrders,
                            "<gray>Page: <white>" + (page + 1)
                    ))
                    .build());
        }
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots in the player's own inventory are 54 or higher and appear in neither map, so
        // such clicks fall through and do nothing.
        int slot = event.getRawSlot();

        Action action = actionSlotMap.get(slot);
        if (action != null) {
            switch (action) {
                case PREVIOUS -> {
                    // The lower bound guards against going below page 0; the upper bound is
                    // enforced by render.
                    page = Math.max(0, page - 1);
                    render();
                }
                case NEXT -> {
                    page++;
                    render();
                }
                case CREATE -> manager.openCreate(viewer);
                case REFRESH -> render();
                case MY_ORDERS -> manager.openOrders(viewer, true);
                case MARKET -> manager.openOrders(viewer, false);
            }
            return;
        }

        UUID orderId = orderSlotMap.get(slot);
        if (orderId == null) {
            return;
        }

        if (myOrdersOnly) {
            OrdersManager.CancelResult result = manager.cancelOrder(viewer, orderId);
            switch (result) {
                case OK -> ColorUtil.send(viewer, "<green>Order cancelled and remaining funds refunded.");
                case NOT_FOUND -> ColorUtil.send(viewer, "<red>Order not found.");
                case NOT_OWNER -> ColorUtil.send(viewer, "<red>This is not your order.");
                case BUSY -> ColorUtil.send(viewer, "<red>Your account is busy. Try again.");
            }
            // Redraws after any cancel outcome, so the list reflects the current orders even after
            // a failure.
            render();
            return;
        }

        manager.openFulfill(viewer, orderId);
    }

    private static List<Integer> bottomRowSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int start = size - 9;
        for (int slot = start; slot < size; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Slots not on the outer ring; row 1, for example, contributes 10 to 16.
     */
    private List<Integer> contentSlots() {
        List<Integer> slots = new ArrayList<>();

        int columns = 9;
        int rows = SIZE / columns;

        for (int slot = 0; slot < SIZE; slot++) {
            int row = slot / columns;
            int col = slot % columns;

            boolean border = row == 0 || row == rows - 1 || col == 0 || col == columns - 1;
            if (border) {
                continue;
            }

            slots.add(slot);
        }

        return slots;
    }

    private static List<Integer> centeredBottomSlots(int size, int count) {
        List<Integer> row = bottomRowSlots(size);
        int take = Math.max(1, Math.min(count, row.size()));
        int startIndex = (row.size() - take) / 2;
        return new ArrayList<>(row.subList(startIndex, startIndex + take));
    }

    private void applyBorderFrame() {
        int columns = 9;
        int rows = SIZE / columns;
        ItemStack frame = GuiTheme.filler();
        for (int slot = 0; slot < SIZE; slot++) {
            int row = slot / columns;
            int col = slot % columns;
            boolean border = row == 0 || row == rows - 1 || col == 0 || col == columns - 1;
            // Inner slots are set to null so each render starts from an empty content area.
            inventory.setItem(slot, border ? frame : null);
        }
    }

    private enum Action {
        PREVIOUS,
        NEXT,
        CREATE,
        REFRESH,
        MY_ORDERS,
        MARKET
    }
}
