/*
 * Runs a 54-slot chest screen where one viewer places items to fill a single buy order. The top
 * five rows are free input slots, and the bottom row holds centred Back and Confirm buttons, an
 * optional preview of the required item and a help book. The instance registers itself as a
 * listener when built and ignores events from other players or inventories. Closing it hands back
 * any placed items and unregisters it. Confirm checks and totals the placed stacks, then passes
 * removeAcceptedAmount to manager.fulfillOrder as a callback that takes the accepted count out of
 * the slots.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
import org.bukkit.inventory.ItemStack;

public class FulfillOrderGUI implements Listener {

    /**
     * Six rows of nine; the last row (slots 45 to 53) is kept for controls, leaving 0 to 44 for
     * input.
     */
    private static final int SIZE = 54;

    private final LifestealEssentialsPlugin plugin;
    private final OrdersManager manager;
    private final Player viewer;
    private final UUID orderId;
    private final Inventory inventory;
    /**
     * Set.copyOf gives no defined iteration order, so every loop over these slots visits them in
     * an unspecified order.
     */
    private final Set<Integer> inputSlots;
    /**
     * Maps a raw top-inventory slot to its button; render rebuilds it, and only Back and Confirm
     * are ever added.
     */
    private final Map<Integer, Action> actionSlots = new HashMap<>();

    public FulfillOrderGUI(LifestealEssentialsPlugin plugin, OrdersManager manager, Player viewer, UUID orderId) {
        this.plugin = plugin;
        this.manager = manager;
        this.viewer = viewer;
        this.orderId = orderId;
        this.inventory = Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Fulfill Order"));

        this.inputSlots = Set.copyOf(contentSlots(SIZE));

        // Only onClose undoes this registration, through HandlerList.unregisterAll.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
    }

    public void open() {
        boolean playOpenSound = GuiSound.shouldPlayOpenSound(viewer);
        viewer.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(viewer);
        }
    }

    private void render() {
        // render wipes every slot, input included, so placed items must already be returned before
        // any call after the constructor.
        actionSlots.clear();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, null);
        }

        // Back, Confirm and the book, plus the preview when the order exists: 4 buttons map to
        // slots 47 to 50, 3 buttons to 48 to 50.
        int needed = 3;
        if (manager.getOrder(orderId) != null) {
            needed++;
        }
        List<Integer> actions = centeredBottomSlots(inventory.getSize(), needed);
        int cursor = 0;

        int backSlot = actions.get(cursor++);
        inventory.setItem(backSlot, new ItemBuilder(Material.BARRIER)
                .name("<red>Back")
                .lore(List.of("<gray>Return to orders list."))
                .build());
        actionSlots.put(backSlot, Action.BACK);

        int confirmSlot = actions.get(cursor++);
        inventory.setItem(confirmSlot, GuiTheme.confirmHead(
                "<green>Confirm Fulfill",
                List.of("<gray>Validate items and fulfill order.")));
        actionSlots.put(confirmSlot, Action.CONFIRM);

        OrderEntry order = manager.getOrder(orderId);
        if (order != null && cursor < actions.size()) {
            int previewSlot = actions.get(cursor++);
            inventory.setItem(previewSlot, new ItemBuilder(order.getItem())
                    .name("<gold>Required Item")
                    .lore(List.of(
                            "<gray>Remaining: <white>" + order.getRemainingAmount(),
                            "<gray>Pay per item: <white>" + manager.formatMoney(order.getPricePerItem())
                    ))
                    .build());
        }
        // The book takes whatever slot is left last, so the cursor is not advanced.
        if (cursor < actions.size()) {
            int infoSlot = actions.get(cursor);
            inventory.setItem(infoSlot, new ItemBuilder(Material.BOOK)
                    .name("<aqua>How to fulfill")
                    .lore(List.of(
                            "<gray>Place exact matching items above.",
                            "<gray>Then click confirm to get paid."
                    ))
                    .build());
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every open instance hears every click on the server, so it filters by viewer and by the
        // identity of the top inventory.
        if (!event.getWhoClicked().getUniqueId().equals(viewer.getUniqueId())) {
            return;
        }
        if (event.getView().getTopInventory() != inventory) {
            return;
        }

        // Raw slots 0 to 53 are this chest, 54 and up are the player's own inventory, and clicks
        // outside the window are negative.
        int raw = event.getRawSlot();
        if (raw >= 0 && raw < inventory.getSize()) {
            GuiSound.click(viewer);
        }

        // These actions move items in bulk or into slots other than the one clicked, such as a
        // shift-click landing in the control row, so they are refused everywhere, even in the
        // player's own rows.
        if (event.getClick() == ClickType.DOUBLE_CLICK
                || event.getClick() == ClickType.NUMBER_KEY
                || event.getAction() == InventoryAction.HOTBAR_SWAP
                || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                || event.getClick().isShiftClick()) {
            event.setCancelled(true);
            return;
        }

        // Only top-row slots are keys, so clicks in the player's inventory never match here.
        Action action = actionSlots.get(raw);
        if (action != null) {
            event.setCancelled(true);
            if (action == Action.BACK) {
                manager.openOrders(viewer, false);
                return;
            }
            if (action == Action.CONFIRM) {
                confirmFulfill();
                return;
            }
        }

        // Clicks in the player's own inventory are allowed so items can be picked up and carried
        // into the input area.
        if (raw < 0 || raw >= inventory.getSize()) {
            return;
        }

        // Cancels clicks on bottom-row slots without an action, such as the preview and the book.
        if (!inputSlots.contains(raw)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!event.getWhoClicked().getUniqueId().equals(viewer.getUniqueId())) {
            return;
        }
        if (event.getView().getTopInventory() != inventory) {
            return;
        }
        // A drag that touches any control slot is cancelled as a whole; slots past the chest
        // belong to the player and are skipped.
        for (int slot : event.getRawSlots()) {
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            if (!inputSlots.contains(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!event.getPlayer().getUniqueId().equals(viewer.getUniqueId())) {
            return;
        }
        if (event.getInventory() != inventory) {
            return;
        }

        // Items go back before unregistering, so nothing left in the input slots is lost on close.
        returnAllInputItems();
        HandlerList.unregisterAll(this);
    }

    private void confirmFulfill() {
        // The order is looked up again here because it may have been filled or cancelled since the
        // screen was drawn.
        OrderEntry order = manager.getOrder(orderId);
        if (order == null || order.getRemainingAmount() <= 0) {
            ColorUtil.send(viewer, "<red>This order is no longer available.");
            manager.openOrders(viewer, false);
            return;
        }
        if (order.getCreator().equals(viewer.getUniqueId())) {
            ColorUtil.send(viewer, "<red>You cannot fulfill your own order.");
            return;
        }

        int totalMatching = 0;
        // A single non-matching stack aborts the whole confirm and leaves every item in place.
        for (int slot : inputSlots) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            if (!manager.matchesExact(order, stack)) {
                ColorUtil.send(viewer, "<red>Only exact matching items can be placed here.");
                return;
            }
            totalMatching += stack.getAmount();
            // Amounts are positive, so a sum that wraps past the int range shows up as negative.
            if (totalMatching < 0) {
                ColorUtil.send(viewer, "<red>Amount overflow detected.");
                return;
            }
        }

        if (totalMatching <= 0) {
            ColorUtil.send(viewer, "<red>Place matching items first.");
            return;
        }

        // The placed total and this::removeAcceptedAmount go to the manager; the callback strips
        // that many items from the slots and reports whether all were found.
        OrdersManager.FulfillResult result = manager.fulfillOrder(viewer, orderId, totalMatching, this::removeAcceptedAmount);
        if (!result.success) {
            ColorUtil.send(viewer, "<red>" + result.message);
            return;
        }

        // Hand back what the order did not take and clear the slots, so the close handler does not return it again
        returnAllInputItems();

        ColorUtil.send(viewer, "<green>Fulfilled <white>" + result.fulfilledAmount + "<green> item(s) for <white>" + manager.formatMoney(result.payout) + "<green>.");
        GuiSound.levelUp(viewer);
        // A completed order returns to the list; otherwise render redraws the preview with the new
        // remaining count, and the input slots are already empty.
        if (result.completed) {
            ColorUtil.send(viewer, "<yellow>Order completed.");
            manager.openOrders(viewer, false);
        } else {
            render();
        }
    }

    /**
     * Removes across stacks without checking item type, so it depends on confirmFulfill having
     * just validated every stack. For example, stacks of 64 and 10 with 70 requested leave one
     * slot empty and 4 items in the other, depending on visit order. If fewer are present, it
     * removes everything and returns false without restoring anything.
     */
    private boolean removeAcceptedAmount(int amountToRemove) {
        if (amountToRemove <= 0) {
            return false;
        }

        int remaining = amountToRemove;
        for (int slot : inputSlots) {
            if (remaining <= 0) {
                break;
            }
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }

            int take = Math.min(stack.getAmount(), remaining);
            int left = stack.getAmount() - take;
            if (left <= 0) {
                inventory.setItem(slot, null);
            } else {
                // The new amount is written back with setItem so the inventory holds the reduced
                // stack.
                stack.setAmount(left);
                inventory.setItem(slot, stack);
            }
            remaining -= take;
        }

        return remaining == 0;
    }

    private void returnAllInputItems() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : inputSlots) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            // Cloned before the slot is cleared, so the list holds copies that do not depend on
            // the inventory.
            items.add(stack.clone());
            inventory.setItem(slot, null);
        }

        manager.returnItems(viewer, items);
    }

    /**
     * For size 54 this yields slots 0 to 44: everything above the last row.
     */
    private static List<Integer> contentSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int bottomStart = size - 9;
        for (int slot = 0; slot < size; slot++) {
            if (slot >= bottomStart) {
                continue;
            }
            slots.add(slot);
        }
        return slots;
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
     * Centres count slots in the last row, clamped to between 1 and 9. For count 4, startIndex is
     * (9 - 4) / 2 = 2, giving slots 47 to 50 with the odd gap on the right.
     */
    private static List<Integer> centeredBottomSlots(int size, int count) {
        List<Integer> row = bottomRowSlots(size);
        int take = Math.max(1, Math.min(count, row.size()));
        int startIndex = (row.size() - take) / 2;
        return new ArrayList<>(row.subList(startIndex, startIndex + take));
    }

    private enum Action {
        BACK,
        CONFIRM
    }
}
