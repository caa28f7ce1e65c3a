/*
 * Runs a player-to-player buy-order market: a buyer pays the full cost of a requested quantity of
 * one item up front, and other players hand in matching items and are paid from that locked money.
 * Orders live in an in-memory cache loaded from OrdersStorage by start and written back
 * asynchronously after every change. The same save also persists queued chat messages and items
 * for buyers who are offline. Creating an order moves a per-player draft through a material pick,
 * an optional enchant pick, amount and price typed on a temporary sign, and a confirm screen.
 * Money-moving calls take TransactionManager locks first and then orderMutex, and they re-read the
 * order under the mutex before changing it.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.TransactionManager;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class OrdersManager {
    /**
     * Default cap of 1728 items per order (27 × 64), used when max-order-amount is absent from the
     * config.
     */
    private static final int DEFAULT_MAX_AMOUNT = 27 * 64;
    private static final double DEFAULT_MAX_PRICE = 1_000_000D;

    private final LifestealEssentialsPlugin plugin;
    private final OrdersStorage storage;
    private final CurrencyManager currencyManager;
    private final TransactionManager transactionManager;

    /**
     * Keyed by order id. Fully filled or cancelled orders are removed, and the listing methods
     * also skip any entry whose remaining amount is zero or less.
     */
    private final Map<UUID, OrderEntry> orderCache = new ConcurrentHashMap<>();
    /**
     * Chat messages for buyers who were offline when their order was filled. The lists must be
     * mutable, because notifyCreatorOrderFilled appends to them. deliverPendingNotifications
     * drains them.
     */
    private final Map<UUID, List<String>> pendingNotificationsByPlayer = new ConcurrentHashMap<>();
    /**
     * Item stacks bought for offline buyers. They are handed over by deliverPendingNotifications
     * and saved together with the orders.
     */
    private final Map<UUID, List<ItemStack>> pendingItemsByPlayer = new ConcurrentHashMap<>();

    /**
     * At most one in-progress order per player. It is replaced by selectBaseItem and dropped on
     * success, cancel, quit or a cancelled sign prompt.
     */
    private final Map<UUID, CreateDraft> draftByPlayer = new ConcurrentHashMap<>();
    /**
     * Last item search text used to filter the create GUI. An absent key means no filter.
     */
    private final Map<UUID, String> createSearchByPlayer = new ConcurrentHashMap<>();

    /**
     * At most one open sign prompt per player. Deferred tasks compare the stored instance by
     * reference to tell whether their prompt is still the current one.
     */
    private final Map<UUID, SignSession> signSessions = new ConcurrentHashMap<>();

    /**
     * Guards read-modify-write of orders in the cache. Callers take the per-player transaction
     * locks before entering it, never the other way round.
     */
    private final Object orderMutex = new Object();

    private int maxOrderAmount = DEFAULT_MAX_AMOUNT;
    private double maxPricePerItem = DEFAULT_MAX_PRICE;
    /**
     * Replaced by start with a mutable set that always contains AIR, BARRIER and BEDROCK on top of
     * the configured names.
     */
    private Set<Material> bannedMaterials = EnumSet.noneOf(Material.class);
    /**
     * When empty, every material not banned is allowed. When non-empty, only the listed materials
     * are allowed, and bans still win.
     */
    private Set<Material> allowedMaterialsOverride = Set.of();


    /**
     * Reads the plugin's TransactionManager once here, so the plugin must have created it before
     * this manager is built.
     */
    public OrdersManager(LifestealEssentialsPlugin plugin, CurrencyManager currencyManager) {
        this.plugin = plugin;
        this.currencyManager = currencyManager;
        this.storage = new OrdersStorage(plugin);
        this.transactionManager = plugin.getTransactionManager();
    }

    /**
     * Can be called again to reload: limits are re-read and every cache is replaced from storage,
     * which discards any in-memory change not yet saved. Limits are clamped, so max-order-amount:
     * 0 becomes 1 and a negative price cap becomes 1.0.
     */
    public void start(FileConfiguration config) {
        maxOrderAmount = Math.max(1, config.getInt("max-order-amount", DEFAULT_MAX_AMOUNT));
        maxPricePerItem = Math.max(1D, config.getDouble("max-price-per-item", DEFAULT_MAX_PRICE));
        bannedMaterials = parseMaterials(config.getStringList("banned-materials"));
        // parseMaterials returns a fresh EnumSet, so these three are banned even when the config
        // list is empty.
        bannedMaterials.add(Material.AIR);
        bannedMaterials.add(Material.BARRIER);
        bannedMaterials.add(Material.BEDROCK);
        Set<Material> allowed = parseMaterials(config.getStringList("allowed-materials"));
        allowedMaterialsOverride = allowed.isEmpty() ? Set.of() : Set.copyOf(allowed);

        orderCache.clear();
        for (OrderEntry entry : storage.load()) {
            orderCache.put(entry.getId(), entry);
        }
        pendingNotificationsByPlayer.clear();
        for (Map.Entry<UUID, List<String>> entry : storage.loadPendingNotifications().entrySet()) {
            // Each list is copied into an ArrayList so later appends from notifyCreatorOrderFilled
            // do not depend on what kind of list storage returned.
            pendingNotificationsByPlayer.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        pendingItemsByPlayer.clear();
        pendingItemsByPlayer.putAll(storage.loadPendingItems());
    }

    /**
     * Queues a final save, then puts back the blocks that open sign prompts replaced. A copy is
     * iterated because cleanupSignSession removes entries from signSessions.
     */
    public void shutdown() {
        saveAllAsync();
        for (SignSession session : new ArrayList<>(signSessions.values())) {
            cleanupSignSession(session);
        }
        signSessions.clear();
        draftByPlayer.clear();
        createSearchByPlayer.clear();
    }

    public void openOrders(Player player, boolean myOrdersOnly) {
        new OrdersGUI(plugin, this, player, myOrdersOnly).open();
    }

    public void openCreate(Player player) {
        // Passes the stored search query, which is null when the player has no active search.
        new CreateOrderGUI(plugin, this, player, createSearchByPlayer.get(player.getUniqueId())).open();
    }

    public void promptCreateSearch(Player player) {
        openSignPrompt(
                player,
                PromptType.SEARCH,
                "",
                "Search item name",
                "Enter item name",
                ""
        );
    }

    /**
     * Highest price first, and among equal prices the oldest first. For example, orders at 5, at
     * 10 created at time 100, and at 10 created at time 50 come out as 10@50, 10@100, 5.
     */
    public List<OrderEntry> activeOrdersSorted() {
        List<OrderEntry> list = new ArrayList<>(orderCache.values());
        list.removeIf(entry -> entry.getRemainingAmount() <= 0);
        list.sort(Comparator.comparingDouble(OrderEntry::getPricePerItem).reversed()
                .thenComparingLong(OrderEntry::getCreatedAt));
        return list;
    }

    /**
     * Same ordering and zero-remaining filter as activeOrdersSorted, limited to one creator.
     */
    public List<OrderEntry> ordersFor(UUID creator) {
        List<OrderEntry> list = new ArrayList<>();
        for (OrderEntry entry : orderCache.values()) {
            if (!entry.getCreator().equals(creator) || entry.getRemainingAmount() <= 0) {
                continue;
            }
            list.add(entry);
        }
        list.sort(Comparator.comparingDouble(OrderEntry::getPricePerItem).reversed()
                .thenComparingLong(OrderEntry::getCreatedAt));
        return list;
    }

    /**
     * Always starts a fresh draft, discarding any earlier one. Tools and armor go to the enchant
     * picker first, and every other material goes straight to the amount prompt.
     */
    public void selectBaseItem(Player player, Material material) {
        if (!isMaterialAllowed(material)) {
            ColorUtil.send(player, "<red>That material is not allowed for orders.");
            return;
        }

        CreateDraft draft = new CreateDraft();
        draft.material = material;
        draftByPlayer.put(player.getUniqueId(), draft);

        if (needsEnchantSelection(material)) {
            new EnchantSelectionGUI(plugin, this, player, material).open();
            return;
        }

        promptAmount(player);
    }

    public void applyEnchantSelection(Player player, Material material, Map<Enchantment, Integer> selected) {
        // computeIfAbsent keeps this working even if the draft was dropped meanwhile. The enchant
        // map is replaced, not merged.
        CreateDraft draft = draftByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> new CreateDraft());
        draft.material = material;
        draft.enchants.clear();
        draft.enchants.putAll(selected);
        promptAmount(player);
    }

    /**
     * Early check so the GUI is not opened for a gone or own order. fulfillOrder repeats these
     * checks under lock.
     */
    public void openFulfill(Player player, UUID orderId) {
        OrderEntry entry = orderCache.get(orderId);
        if (entry == null || entry.getRemainingAmount() <= 0) {
            ColorUtil.send(player, "<red>This order is no longer available.");
            return;
        }
        if (entry.getCreator().equals(player.getUniqueId())) {
            ColorUtil.send(player, "<red>You cannot fulfill your own order.");
            return;
        }
        new FulfillOrderGUI(plugin, this, player, orderId).open();
    }

    /**
     * Validates the whole draft again, because its values arrive in separate sign prompts. Only
     * then does it lock the player, check and withdraw the total cost, and publish the order. Any
     * failure returns an invalid result and leaves the draft in place so the player can retry.
     */
    public CreateResult createOrder(Player player) {
        CreateDraft draft = draftByPlayer.get(player.getUniqueId());
        if (draft == null || draft.material == null) {
            return CreateResult.invalid("No order draft was found.");
        }
        if (draft.amount <= 0 || draft.amount > maxOrderAmount) {
            return CreateResult.invalid("Amount must be between 1 and " + maxOrderAmount + ".");
        }
        if (!Double.isFinite(draft.pricePerItem) || draft.pricePerItem <= 0 || draft.pricePerItem > maxPricePerItem) {
            return CreateResult.invalid("Price per item must be between 0 and " + maxPricePerItem + ".");
        }
        ItemStack item = buildDraftItem(draft);
        if (item.getType().isAir()) {
            return CreateResult.invalid("Invalid item selected.");
        }
        double totalCost = safeTotal(draft.amount, draft.pricePerItem);
        if (!Double.isFinite(totalCost) || totalCost <= 0) {
            return CreateResult.invalid("Total cost overflowed.");
        }
        // Lock failure returns before the try block, so unlock is only reached for a lock that was
        // actually taken.
        if (!transactionManager.lock(player.getUniqueId())) {
            return CreateResult.invalid("You are already doing another transaction.");
        }

        try {
            if (!currencyManager.has(player.getUniqueId(), CurrencyType.MONEY, totalCost)) {
                return CreateResult.invalid("You do not have enough money.");
            }
            // The full cost is withdrawn now. Later payouts to suppliers come from this money, and
            // cancelOrder refunds what is left.
            if (!currencyManager.withdraw(player.getUniqueId(), CurrencyType.MONEY, totalCost)) {
                return CreateResult.invalid("Failed to lock funds for the order.");
            }
            // Total and remaining amounts both start at the drafted amount.
            OrderEntry entry = new OrderEntry(
                    UUID.randomUUID(),
                    player.getUniqueId(),
                    item,
                    draft.amount,
                    draft.amount,
                    draft.pricePerItem,
                    System.currentTimeMillis()
            );

            synchronized (orderMutex) {
                orderCache.put(entry.getId(), entry);
            }
            saveAllAsync();
            draftByPlayer.remove(player.getUniqueId());
            return CreateResult.success(entry, totalCost);
        } finally {
            transactionManager.unlock(player.getUniqueId());
        }
    }

    /**
     * Refunds remaining × price and removes the order. For example, 64 ordered at 2.5 with 40
     * already supplied leaves 24 remaining, a 60.0 refund. fulfillOrder also locks the creator, so
     * holding the creator's lock plus the mutex stops the remaining amount from changing between
     * reading it and removing the order.
     */
    public CancelResult cancelOrder(Player player, UUID orderId) {
        OrderEntry current = orderCache.get(orderId);
        if (current == null) {
            return CancelResult.NOT_FOUND;
        }
        if (!current.getCreator().equals(player.getUniqueId())) {
            return CancelResult.NOT_OWNER;
        }
        if (!transactionManager.lock(player.getUniqueId())) {
            return CancelResult.BUSY;
        }

        try {
            synchronized (orderMutex) {
                // Re-read under the mutex, because a fulfil may have completed and removed the
                // order after the unlocked lookup above.
                OrderEntry live = orderCache.get(orderId);
                if (live == null) {
                    return CancelResult.NOT_FOUND;
                }
                double refund = safeTotal(live.getRemainingAmount(), live.getPricePerItem());
                if (refund > 0 && Double.isFinite(refund)) {
                    currencyManager.deposit(player.getUniqueId(), CurrencyType.MONEY, refund);
                }
                orderCache.remove(orderId);
                saveAllAsync();
                return CancelResult.OK;
            }
        } finally {
            transactionManager.unlock(player.getUniqueId());
        }
    }

    /**
     * Pays a supplier for up to the remaining amount of matching items and sends those items to
     * the buyer. matchingPlacedAmount is how many matching items the caller holds ready. removal
     * is asked to take the accepted count before any money or items move, so a refusal leaves
     * everything unchanged.
     */
    public FulfillResult fulfillOrder(Player supplier, UUID orderId, int matchingPlacedAmount, AcceptRemoval removal) {
        OrderEntry entry = orderCache.get(orderId);
        if (entry == null) {
            return FulfillResult.error("Order not found.");
        }
        if (entry.getCreator().equals(supplier.getUniqueId())) {
            return FulfillResult.error("You cannot fulfill your own order.");
        }
        if (matchingPlacedAmount <= 0) {
            return FulfillResult.error("Place matching items first.");
        }

        // Both parties are locked in a fixed order so concurrent transactions cannot deadlock.
        UUID creatorId = entry.getCreator();
        UUID supplierId = supplier.getUniqueId();
        // Comparing the string forms gives the same order no matter which of the two players
        // calls. The two ids are never equal here, since self-fulfilment was rejected above.
        UUID first = supplierId.toString().compareTo(creatorId.toString()) <= 0 ? supplierId : creatorId;
        UUID second = first.equals(supplierId) ? creatorId : supplierId;

        if (!transactionManager.lock(first)) {
            return FulfillResult.error("Order is currently busy.");
        }
        if (!transactionManager.lock(second)) {
            // Releases the first lock so a failed second lock does not leave the first player
            // stuck.
            transactionManager.unlock(first);
            return FulfillResult.error("Order is currently busy.");
        }

        try {
            synchronized (orderMutex) {
                OrderEntry live = orderCache.get(orderId);
                if (live == null || live.getRemainingAmount() <= 0) {
                    return FulfillResult.error("Order is no longer available.");
                }

                // Clamps to what is still wanted. For example, 100 placed against 30 remaining
                // fulfils 30, and removal is asked for exactly 30.
                int fulfillAmount = Math.min(matchingPlacedAmount, live.getRemainingAmount());
                if (fulfillAmount <= 0) {
                    return FulfillResult.error("Nothing to fulfill.");
                }

                double payout = safeTotal(fulfillAmount, live.getPricePerItem());
                if (!Double.isFinite(payout) || payout <= 0) {
                    return FulfillResult.error("Invalid payout calculation.");
                }

                if (!removal.removeAccepted(fulfillAmount)) {
                    return FulfillResult.error("Could not remove matching items from input.");
                }
                // Items go to the buyer (or the pending queue) before the supplier is paid and the
                // remaining amount is reduced, all inside the mutex.
                deliverOrderItems(live, fulfillAmount);

                currencyManager.deposit(supplierId, CurrencyType.MONEY, payout);
                live.setRemainingAmount(live.getRemainingAmount() - fulfillAmount);
                boolean completed = live.getRemainingAmount() <= 0;
                if (completed) {
                    orderCache.remove(live.getId());
                }

                notifyCreatorOrderFilled(live, supplier, fulfillAmount, payout, completed);
                saveAllAsync();
                return FulfillResult.success(fulfillAmount, payout, completed);
            }
        } finally {
            // Released in the reverse order of locking.
            transactionManager.unlock(second);
            transactionManager.unlock(first);
        }
    }

    /**
     * Removes both queues for the player before sending, so a second call finds nothing. It sends
     * each non-blank message, gives back the queued items (anything that does not fit is dropped
     * at the player's feet), then saves so the delivered entries are not reloaded. A present but
     * empty item list still goes through and triggers the save.
     */
    public void deliverPendingNotifications(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        List<String> messages = pendingNotificationsByPlayer.remove(player.getUniqueId());
        List<ItemStack> items = pendingItemsByPlayer.remove(player.getUniqueId());
        if ((messages == null || messages.isEmpty()) && items == null) {
            return;
        }
        for (String message : messages == null ? List.<String>of() : List.copyOf(messages)) {
            if (message != null && !message.isBlank()) {
                ColorUtil.send(player, message);
            }
        }
        if (items != null) {
            returnItems(player, items);
        }
        saveAllAsync();
    }

    /**
     * Needs a draft with a chosen material. The fourth sign line shows the configured cap.
     */
    public void promptAmount(Player player) {
        CreateDraft draft = draftByPlayer.get(player.getUniqueId());
        if (draft == null || draft.material == null) {
            ColorUtil.send(player, "<red>No draft found. Start from /orders.");
            return;
        }
        openSignPrompt(
                player,
                PromptType.AMOUNT,
                "",
                "Ammount",
                "Enter number",
                "Max: " + maxOrderAmount
        );
    }

    /**
     * Opens without checking the draft. handlePriceInput checks for the draft and its amount when
     * the text comes back.
     */
    public void promptPrice(Player player) {
        openSignPrompt(
                player,
                PromptType.PRICE,
                "",
                "Each item price",
                "Enter number",
                ""
        );
    }

    /**
     * Returns false when the player has no prompt open or the edited sign is not the prompt's
     * block, so the caller can handle it as an ordinary sign. For a search, empty text clears the
     * filter instead of cancelling. For amount and price, a blank first line cancels the whole
     * draft. Every path that handles the input first restores the borrowed block and stops the
     * timeout.
     */
    public boolean handleSignInput(Player player, Location blockLocation, String firstLine) {
        SignSession session = signSessions.get(player.getUniqueId());
        if (session == null || !session.location.equals(blockLocation)) {
            return false;
        }

        if (session.type == PromptType.SEARCH) {
            cleanupSignSession(session);
            return handleSearchInput(player, firstLine);
        }

        if (firstLine == null || firstLine.trim().isEmpty()) {
            cancelSignPrompt(player, session, "<yellow>Order creation cancelled.");
            return true;
        }

        cleanupSignSession(session);
        if (session.type == PromptType.AMOUNT) {
            return handleAmountInput(player, firstLine);
        }
        return handlePriceInput(player, firstLine);
    }

    /**
     * Waits one tick and then cancels only if the same session is still registered. If
     * handleSignInput already consumed it, cleanup removed it and the check fails, so a submitted
     * sign is not treated as a cancel.
     */
    public void handleSignEditorClose(Player player) {
        SignSession snapshot = signSessions.get(player.getUniqueId());
        if (snapshot == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            SignSession current = signSessions.get(player.getUniqueId());
            if (current != snapshot) {
                return;
            }
            cancelSignPrompt(player, current, "<yellow>Order creation cancelled.");
        });
    }

    /**
     * Restores the borrowed block and forgets the draft and search, so a returning player starts
     * over.
     */
    public void handleQuit(UUID playerId) {
        SignSession session = signSessions.remove(playerId);
        if (session != null) {
            cleanupSignSession(session);
        }
        draftByPlayer.remove(playerId);
        createSearchByPlayer.remove(playerId);
    }

    /**
     * Invalid input reopens the amount prompt on the next tick. For example, "abc", "0", or "2000"
     * with the default cap of 1728 each re-prompt. A valid amount is stored and leads to the price
     * prompt. A missing draft only shows a message.
     */
    private boolean handleAmountInput(Player player, String raw) {
        int amount;
        try {
            amount = Integer.parseInt(raw.trim());
        } catch (Exception ex) {
            ColorUtil.send(player, "<red>Amount must be a number.");
            Bukkit.getScheduler().runTask(plugin, () -> promptAmount(player));
            return true;
        }
        if (amount <= 0 || amount > maxOrderAmount) {
            ColorUtil.send(player, "<red>Amount must be between 1 and " + maxOrderAmount + ".");
            Bukkit.getScheduler().runTask(plugin, () -> promptAmount(player));
            return true;
        }
        CreateDraft draft = draftByPlayer.get(player.getUniqueId());
        if (draft == null) {
            ColorUtil.send(player, "<red>No draft found.");
            return true;
        }
        draft.amount = amount;
        Bukkit.getScheduler().runTask(plugin, () -> promptPrice(player));
        return true;
    }

    private boolean handlePriceInput(Player player, String raw) {
        double price;
        try {
            // Any exception from parsing counts as invalid input and re-prompts.
            price = NumberFormatUtil.parseCompactMoney(raw);
        } catch (Exception ex) {
            ColorUtil.send(player, "<red>Price must be a number. Example: <white>10000<red>, <white>10k<red>, <white>1.5m");
            Bukkit.getScheduler().runTask(plugin, () -> promptPrice(player));
            return true;
        }
        if (!Double.isFinite(price) || price <= 0 || price > maxPricePerItem) {
            ColorUtil.send(player, "<red>Price must be between 0 and " + formatMoney(maxPricePerItem) + ".");
            Bukkit.getScheduler().runTask(plugin, () -> promptPrice(player));
            return true;
        }

        CreateDraft draft = draftByPlayer.get(player.getUniqueId());
        if (draft == null || draft.amount <= 0) {
            ColorUtil.send(player, "<red>Amount is missing. Start again.");
            return true;
        }
        // With the largest defaults, 1728 × 1,000,000 is 1.728e9, which is still finite. Only a
        // non-finite product reaches the overflow branch.
        double total = safeTotal(draft.amount, price);
        if (!Double.isFinite(total) || total <= 0) {
            ColorUtil.send(player, "<red>Total cost overflowed.");
            Bukkit.getScheduler().runTask(plugin, () -> promptPrice(player));
            return true;
        }

        // The price is stored only after the total passes, so the confirm screen never sees a
        // price that fails this check.
        draft.pricePerItem = price;
        Bukkit.getScheduler().runTask(plugin, () -> openFinalConfirm(player));
        return true;
    }

    /**
     * The trimmed text becomes the create-GUI filter, and empty text removes it. The create GUI
     * then reopens on the next tick.
     */
    private boolean handleSearchInput(Player player, String raw) {
        String query = raw == null ? "" : raw.trim();
        UUID playerId = player.getUniqueId();
        if (query.isEmpty()) {
            createSearchByPlayer.remove(playerId);
            ColorUtil.send(player, "<yellow>Item search cleared.");
        } else {
            createSearchByPlayer.put(playerId, query);
            ColorUtil.send(player, "<green>Searching for: <white>" + query);
        }
        Bukkit.getScheduler().runTask(plugin, () -> openCreate(player));
        return true;
    }



    /**
     * Builds a 27-slot confirm screen with the preview in the centre (slot 13), confirm at 12 and
     * cancel at 14. Confirm runs createOrder, which validates the draft again. On failure the
     * screen stays open with the error, and on success the order is announced to everyone online.
     */
    public void openFinalConfirm(Player player) {
        CreateDraft draft = draftByPlayer.get(player.getUniqueId());
        if (draft == null || draft.material == null || draft.amount <= 0 || draft.pricePerItem <= 0) {
            ColorUtil.send(player, "<red>Draft data is incomplete.");
            return;
        }
        ItemStack preview = buildDraftItem(draft);
        double total = safeTotal(draft.amount, draft.pricePerItem);

        Inventory confirmInventory = Bukkit.createInventory(null, 27, GuiTheme.title(player, "Confirm Order"));
        BaseGUI gui = new BaseGUI(plugin, player, confirmInventory) {
            @Override
            protected void handleClick(InventoryClickEvent event) {
                // Raw slots count the top inventory first, so clicks in the player's own inventory
                // (raw slot 27 and up) never match confirm or cancel.
                int slot = event.getRawSlot();
                int center = confirmInventory.getSize() / 2;
                int confirmSlot = center - 1;
                int cancelSlot = center + 1;

                if (slot == confirmSlot) {
                    CreateResult result = OrdersManager.this.createOrder(viewer);
                    if (!result.success) {
                        ColorUtil.send(viewer, "<red>" + result.message);
                        return;
                    }
                    ColorUtil.send(viewer, "<green>Order created. Locked <white>" + OrdersManager.this.formatMoney(result.totalCost) + "<green>.");
                    GuiSound.levelUp(viewer);
                    OrdersManager.this.broadcastOrderCreated(viewer, result.entry);
                    OrdersManager.this.openOrders(viewer, false);
                    return;
                }

                if (slot == cancelSlot) {
                    draftByPlayer.remove(viewer.getUniqueId());
                    OrdersManager.this.openOrders(viewer, false);
                }
            }
        };

        GuiTheme.fill(confirmInventory, GuiTheme.filler());
        int center = confirmInventory.getSize() / 2;
        ItemMeta meta = preview.getItemMeta();
        List<String> lore = new ArrayList<>();
        if (meta != null && meta.hasLore()) {
            meta.lore().forEach(component -> lore.add("<gray>" + component.toString()));
        }
        // The amount, price and total are appended after any lore the preview item already
        // carries.
        lore.add("<gray>Amount: <white>" + draft.amount);
        lore.add("<gray>Price per item: <white>" + formatMoney(draft.pricePerItem));
        lore.add("<gray>Total cost: <white>" + formatMoney(total));

        confirmInventory.setItem(center, new ItemBuilder(preview)
                .name("<gold>Order Preview")
                .lore(lore)
                .build());
        confirmInventory.setItem(center - 1, GuiTheme.confirmHead("<green>Confirm", List.of("<gray>Lock funds and publish order.")));
        confirmInventory.setItem(center + 1, new ItemBuilder(Material.RED_STAINED_GLASS_PANE)
                .name("<red>Cancel")
                .lore(List.of("<gray>Discard this draft."))
                .build());
        gui.open();
    }

    /**
     * Makes a single-item template carrying the draft's enchants. With the restriction flag false,
     * Bukkit does not apply a level outside an enchantment's normal range.
     */
    public ItemStack buildDraftItem(CreateDraft draft) {
        ItemStack item = new ItemStack(draft.material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            for (Map.Entry<Enchantment, Integer> entry : draft.enchants.entrySet()) {
                meta.addEnchant(entry.getKey(), entry.getValue(), false);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Matches by name suffix, so every sword, tool and armor piece qualifies. DIAMOND_PICKAXE
     * matches _PICKAXE but not _AXE.
     */
    public boolean needsEnchantSelection(Material material) {
        if (material == null || !material.isItem()) {
            return false;
        }
        String name = material.name();
        return name.endsWith("_SWORD")
                || name.endsWith("_PICKAXE")
                || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE")
                || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS");
    }

    /**
     * The checks run in a fixed order: non-items and spawn eggs are rejected first, then bans,
     * then the allowlist when it is non-empty.
     */
    public boolean isMaterialAllowed(Material material) {
        if (material == null || !material.isItem()) {
            return false;
        }
        if (material.name().endsWith("_SPAWN_EGG")) {
            return false;
        }
        if (bannedMaterials.contains(material)) {
            return false;
        }
        if (!allowedMaterialsOverride.isEmpty()) {
            return allowedMaterialsOverride.contains(material);
        }
        return true;
    }

    public List<Material> allowedMaterials() {
        return allowedMaterials(null);
    }

    /**
     * Scans every Material on each call. Results are sorted by materialPriority and then by name.
     * For example, the query "diamond sword" normalises to diamond_sword and matches
     * DIAMOND_SWORD.
     */
    public List<Material> allowedMaterials(String searchQuery) {
        List<Material> materials = new ArrayList<>();
        String normalizedQuery = normalizeMaterialQuery(searchQuery);
        for (Material material : Material.values()) {
            if (isMaterialAllowed(material) && matchesMaterialSearch(material, normalizedQuery)) {
                materials.add(material);
            }
        }
        materials.sort(Comparator.comparingInt(this::materialPriority).thenComparing(Enum::name));
        return materials;
    }

    public String createSearch(UUID playerId) {
        return createSearchByPlayer.getOrDefault(playerId, "");
    }

    public void clearCreateSearch(UUID playerId) {
        if (playerId == null) {
            return;
        }
        createSearchByPlayer.remove(playerId);
    }

    /**
     * Falls back to the first 8 characters of the UUID when the server has no name for it.
     */
    public String resolveName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
    }

    public String formatMoney(double amount) {
        return "$" + currencyManager.format(CurrencyType.MONEY, amount);
    }

    /**
     * Sends the message at once if the buyer is online, and queues it otherwise.
     */
    private void notifyCreatorOrderFilled(OrderEntry order, Player supplier, int fulfillAmount, double payout, boolean completed) {
        if (order == null || supplier == null || fulfillAmount <= 0) {
            return;
        }
        String message = "<aqua><bold>ORDERS</bold> <gray>» <white>" + supplier.getName()
                + "<gray> fulfilled <white>x" + fulfillAmount
                + " " + itemName(order.getItem())
                + "<gray> from your order for <green>" + formatMoney(payout)
                + (completed ? "<gray> <yellow>(Completed)</yellow>" : "");

        Player creator = Bukkit.getPlayer(order.getCreator());
        if (creator != null && creator.isOnline()) {
            ColorUtil.send(creator, message);
            return;
        }
        pendingNotificationsByPlayer
                .computeIfAbsent(order.getCreator(), ignored -> new ArrayList<>())
                .add(message);
    }

    /**
     * Splits the amount into full stacks from a clone of the order's template. For example, 100
     * items with a max stack of 64 become 64 + 36. The max(1, …) keeps the loop from never ending
     * if the stack size were reported as 0.
     */
    private void deliverOrderItems(OrderEntry order, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        int maxStack = Math.max(1, order.getItem().getMaxStackSize());
        for (int left = amount; left > 0; left -= maxStack) {
            ItemStack stack = order.getItem().clone();
            stack.setAmount(Math.min(maxStack, left));
            stacks.add(stack);
        }
        Player creator = Bukkit.getPlayer(order.getCreator());
        if (creator != null && creator.isOnline()) {
            returnItems(creator, stacks);
            return;
        }
        pendingItemsByPlayer
                .computeIfAbsent(order.getCreator(), ignored -> new ArrayList<>())
                .addAll(stacks);
    }

    private void broadcastOrderCreated(Player creator, OrderEntry entry) {
        if (creator == null || entry == null) {
            return;
        }
        String message = "<red><bold>ORDER</bold> <gray>» <red>" + creator.getName()
                + "<gray> has ordered <red>x" + entry.getTotalAmount()
                + " " + itemName(entry.getItem())
                + "<gray> for <red>" + formatMoney(entry.getPricePerItem())
                + "<gray> each";
        Bukkit.getOnlinePlayers().forEach(online -> ColorUtil.send(online, message));
    }

    /**
     * Prefers a non-blank custom display name as plain text. Otherwise it uses the formatted
     * material name.
     */
    private String itemName(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return "Item";
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            Component component = meta.displayName();
            if (component != null) {
                String display = PlainTextComponentSerializer.plainText().serialize(component).trim();
                if (!display.isEmpty()) {
                    return display;
                }
            }
        }
        return prettyMaterialName(stack.getType());
    }

    /**
     * For example, DIAMOND_SWORD becomes "Diamond Sword".
     */
    private String prettyMaterialName(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    private void saveAllAsync() {
        // Hands the live collections to storage. Every state change in this class ends with this
        // call.
        storage.saveAsync(orderCache.values(), pendingNotificationsByPlayer, pendingItemsByPlayer);
    }

    public double maxPricePerItem() {
        return maxPricePerItem;
    }

    public int maxOrderAmount() {
        return maxOrderAmount;
    }

    /**
     * isSimilar compares type and meta but not stack size, so the enchants must match the order
     * exactly.
     */
    public boolean matchesExact(OrderEntry order, ItemStack stack) {
        if (order == null || stack == null || stack.getType().isAir()) {
            return false;
        }
        return order.getItem().isSimilar(stack);
    }

    /**
     * Skips null, air and empty stacks. Anything that does not fit in the inventory is dropped at
     * the player's location.
     */
    public void returnItems(Player player, Collection<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
                continue;
            }
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            leftover.values().forEach(item ->
                    player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    public OrderEntry getOrder(UUID id) {
        return orderCache.get(id);
    }

    /**
     * Temporarily turns a free block into an oak sign and opens its editor for the player. It
     * first clears any earlier prompt, and it keeps the old block state so cleanup can put the
     * block back. The session expires after 600 ticks (20 × 30), unless it was replaced in the
     * meantime. The editor opens 2 ticks later, and the session is dropped if the player has left
     * or the server cannot open it.
     */
    private void openSignPrompt(Player player, PromptType type, String line0, String line1, String line2, String line3) {
        SignSession existing = signSessions.remove(player.getUniqueId());
        if (existing != null) {
            cleanupSignSession(existing);
        }

        Block target = findPromptBlock(player);
        if (target == null) {
            ColorUtil.send(player, "<red>Could not open sign input at your location.");
            return;
        }

        BlockState previousState = target.getState();
        // Physics is off so placing the sign does not disturb nearby blocks.
        target.setType(Material.OAK_SIGN, false);
        BlockState state = target.getState();
        if (!(state instanceof Sign sign)) {
            // Puts the original block back when the placed block did not become a sign.
            previousState.update(true, false);
            ColorUtil.send(player, "<red>Could not create sign input.");
            return;
        }

        // The lines are written through both the legacy methods and the front side of the sign.
        sign.setLine(0, line0);
        sign.setLine(1, line1);
        sign.setLine(2, line2);
        sign.setLine(3, line3);
        SignSide front = sign.getSide(Side.FRONT);
        front.setLine(0, line0);
        front.setLine(1, line1);
        front.setLine(2, line2);
        front.setLine(3, line3);
        sign.setEditable(true);
        sign.update(true, false);

        SignSession session = new SignSession(player.getUniqueId(), target.getLocation(), previousState, type);
        signSessions.put(player.getUniqueId(), session);
        session.timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            SignSession current = signSessions.get(player.getUniqueId());
            if (current != session) {
                return;
            }
            cancelSignPrompt(player, session, "<red>Order input timed out.");
        }, 20L * 30L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                cleanupSignSession(session);
                return;
            }
            try {
                try {
                    // The line text is also sent directly to the client, and any failure here is
                    // ignored so the editor still opens.
                    player.sendSignChange(target.getLocation(), new String[]{line0, line1, line2, line3});
                } catch (Throwable ignored) {
                    // Best-effort client sync; failures are ignored.
                }
                player.openSign(sign, Side.FRONT);
            } catch (Throwable ex) {
                cleanupSignSession(session);
                ColorUtil.send(player, "<red>Your server build does not support sign input.");
            }
        }, 2L);
    }

    /**
     * Restores the block and drops the draft, even for a search prompt. It then reopens the create
     * GUI on the next tick if the player is still online.
     */
    private void cancelSignPrompt(Player player, SignSession session, String message) {
        cleanupSignSession(session);
        draftByPlayer.remove(player.getUniqueId());
        if (!player.isOnline()) {
            return;
        }
        if (message != null && !message.isBlank()) {
            ColorUtil.send(player, message);
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                openCreate(player);
            }
        });
    }

    /**
     * First looks down from the world's top at the player's column, at most 33 blocks: with a max
     * height of 320 that is y 319 down to 287. If nothing is free there, it tries 2 to 6 blocks
     * above the player's block. Returns null when every candidate is occupied.
     */
    private Block findPromptBlock(Player player) {
        World world = player.getWorld();
        Location base = player.getLocation().getBlock().getLocation();
        int top = world.getMaxHeight() - 1;
        int min = world.getMinHeight();

        for (int y = top; y >= Math.max(min, top - 32); y--) {
            Block block = world.getBlockAt(base.getBlockX(), y, base.getBlockZ());
            if (isReplaceable(block.getType())) {
                return block;
            }
        }

        for (int offset = 2; offset <= 6; offset++) {
            Location loc = base.clone().add(0, offset, 0);
            Block block = loc.getBlock();
            if (isReplaceable(block.getType())) {
                return block;
            }
        }
        return null;
    }

    private boolean isReplaceable(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR
                || material == Material.LIGHT
                || material == Material.SHORT_GRASS
                || material == Material.TALL_GRASS;
    }

    /**
     * Safe to call more than once: it removes the session, cancels the timeout once, and forces
     * the saved block state back without physics. Errors during the restore are swallowed.
     */
    private void cleanupSignSession(SignSession session) {
        signSessions.remove(session.playerId);
        if (session.timeoutTask != null) {
            session.timeoutTask.cancel();
            session.timeoutTask = null;
        }
        try {
            session.previousState.update(true, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Names are resolved with Material.matchMaterial. Unrecognised names are skipped without
     * warning.
     */
    private Set<Material> parseMaterials(List<String> names) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (String raw : names) {
            Material material = Material.matchMaterial(raw);
            if (material != null) {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * Returns -1 for bad input or a non-finite product, and callers treat any value ≤ 0 as a
     * failure. The int is widened to double before multiplying, so an int overflow cannot happen.
     * For example, 1728 × 2.5 gives 4320.0.
     */
    private double safeTotal(int amount, double pricePerItem) {
        if (amount <= 0 || !Double.isFinite(pricePerItem) || pricePerItem <= 0) {
            return -1D;
        }
        double result = amount * pricePerItem;
        if (!Double.isFinite(result) || result < 0D) {
            return -1D;
        }
        return result;
    }

    /**
     * Sort rank for the create list: swords 0, armor 1, ores and ancient debris 2, everything else
     * 3.
     */
    private int materialPriority(Material material) {
        String name = material.name();
        if (name.endsWith("_SWORD")) {
            return 0;
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
            return 1;
        }
        if (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS") || (name.startsWith("DEEPSLATE_") && name.endsWith("_ORE"))) {
            return 2;
        }
        return 3;
    }

    /**
     * Also compares with underscores removed, so "netherite sword" and "netheritesword" both match
     * NETHERITE_SWORD.
     */
    private boolean matchesMaterialSearch(Material material, String normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            return true;
        }
        String name = material.name().toLowerCase(Locale.ROOT);
        String compact = name.replace("_", "");
        return name.contains(normalizedQuery) || compact.contains(normalizedQuery.replace("_", ""));
    }

    private String normalizeMaterialQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Callback from the fulfil screen. It runs while both players are locked and the mutex is
     * held, and it should return true only after exactly the given number of items was taken.
     */
    @FunctionalInterface
    public interface AcceptRemoval {
        boolean removeAccepted(int amount);
    }

    public enum CancelResult {
        OK,
        NOT_FOUND,
        NOT_OWNER,
        BUSY
    }

    /**
     * Error results always carry a zero amount, a zero payout and completed = false.
     */
    public static final class FulfillResult {
        public final boolean success;
        public final String message;
        public final int fulfilledAmount;
        public final double payout;
        public final boolean completed;

        private FulfillResult(boolean success, String message, int fulfilledAmount, double payout, boolean completed) {
            this.success = success;
            this.message = message;
            this.fulfilledAmount = fulfilledAmount;
            this.payout = payout;
            this.completed = completed;
        }

        public static FulfillResult error(String message) {
            return new FulfillResult(false, message, 0, 0D, false);
        }

        public static FulfillResult success(int fulfilledAmount, double payout, boolean completed) {
            return new FulfillResult(true, "", fulfilledAmount, payout, completed);
        }
    }

    /**
     * Success carries the published order and the amount withdrawn. Invalid results carry a null
     * entry.
     */
    public static final class CreateResult {
        public final boolean success;
        public final String message;
        public final OrderEntry entry;
        public final double totalCost;

        private CreateResult(boolean success, String message, OrderEntry entry, double totalCost) {
            this.success = success;
            this.message = message;
            this.entry = entry;
            this.totalCost = totalCost;
        }

        public static CreateResult success(OrderEntry entry, double totalCost) {
            return new CreateResult(true, "", entry, totalCost);
        }

        public static CreateResult invalid(String message) {
            return new CreateResult(false, message, null, 0D);
        }
    }

    /**
     * Only this manager writes the fields. getEnchants returns the live map, not a copy.
     */
    public static final class CreateDraft {
        private Material material;
        private final Map<Enchantment, Integer> enchants = new HashMap<>();
        private int amount;
        private double pricePerItem;

        public Material getMaterial() {
            return material;
        }

        public Map<Enchantment, Integer> getEnchants() {
            return enchants;
        }

        public int getAmount() {
            return amount;
        }

        public double getPricePerItem() {
            return pricePerItem;
        }
    }

    public CreateDraft getDraft(UUID playerId) {
        return draftByPlayer.get(playerId);
    }

    private enum PromptType {
        AMOUNT,
        PRICE,
        SEARCH
    }

    /**
     * Holds what is needed to restore the borrowed block and to stop the timeout.
     */
    private static final class SignSession {
        private final UUID playerId;
        private final Location location;
        private final BlockState previousState;
        private final PromptType type;
        private BukkitTask timeoutTask;

        private SignSession(UUID playerId, Location location, BlockState previousState, PromptType type) {
            this.playerId = playerId;
            this.location = location;
            this.previousState = previousState;
            this.type = type;
        }
    }
}
