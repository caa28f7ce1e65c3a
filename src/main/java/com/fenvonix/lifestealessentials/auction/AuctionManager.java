/*
 * Runs a player auction house. Items are taken from a seller's main hand and kept in memory as
 * active listings keyed by listing id, bought with MONEY through the currency manager, and moved
 * into per-seller sold or expired lists. start reads the limits and the data file, then schedules
 * a sweep every five minutes that expires old listings and deletes expired items whose reclaim
 * window has ended. Listing, buying and reclaiming take per-player locks from the transaction
 * manager. Each change calls queueSave, which merges bursts into one snapshot written about a
 * second later; shutdown cancels the sweep and flushes. Messages for offline sellers are queued,
 * persisted, and delivered by deliverPendingNotifications.
 */
package com.fenvonix.lifestealessentials.auction;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.TransactionManager;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.ItemSerializer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class AuctionManager {

    /**
     * Outcomes of createListing. Checks run in the order economy, price, hand item, blacklist,
     * listing count, then lock, so only the first failing check is reported.
     */
    public enum ListingResult {
        OK,
        NO_ECONOMY,
        NO_ITEM,
        INVALID_PRICE,
        PRICE_TOO_HIGH,
        BLACKLISTED,
        MAX_LISTINGS_REACHED,
        BUSY,
        ERROR
    }

    /**
     * Outcomes of purchase. The not-found, own-listing and economy checks run before any lock is
     * taken.
     */
    public enum PurchaseResult {
        OK,
        NOT_FOUND,
        OWN_LISTING,
        INSUFFICIENT_FUNDS,
        INVENTORY_FULL,
        NO_ECONOMY,
        ECONOMY_ERROR,
        BUSY
    }

    /**
     * Shared by reclaimOwnListing and reclaimExpired. reclaimExpired also returns NOT_FOUND when
     * the entry's reclaim window has passed and it is deleted during the call.
     */
    public enum ReclaimResult {
        OK,
        NOT_FOUND,
        NOT_OWNER,
        INVENTORY_FULL,
        BUSY
    }

    /**
     * Sort orders for browsing listings, each with its own comparator over listing time or price.
     */
    public enum FilterMode {
        NEWEST_TO_OLDEST((a, b) -> Long.compare(b.getListedAt(), a.getListedAt())),
        OLDEST_TO_NEWEST(Comparator.comparingLong(AuctionEntry::getListedAt)),
        CHEAPEST_TO_PRICIEST(Comparator.comparingDouble(AuctionEntry::getPrice)),
        PRICIEST_TO_CHEAPEST((a, b) -> Double.compare(b.getPrice(), a.getPrice()));

        private final Comparator<AuctionEntry> comparator;

        FilterMode(Comparator<AuctionEntry> comparator) {
            this.comparator = comparator;
        }

        public Comparator<AuctionEntry> comparator() {
            return comparator;
        }

        /**
         * Cycles through the modes in declaration order and wraps around: PRICIEST_TO_CHEAPEST has
         * ordinal 3, (3 + 1) % 4 = 0, which gives NEWEST_TO_OLDEST.
         */
        public FilterMode next() {
            int i = (this.ordinal() + 1) % values().length;
            return values()[i];
        }
    }

    /**
     * Data-manager path used both for loading and for every save snapshot.
     */
    private static final String DATA_FILE = "data/auctions.yml";

    private final LifestealEssentialsPlugin plugin;
    private final TransactionManager transactionManager;
    /**
     * Active listings keyed by listing id. A concurrent map lets the sweep, the save and the
     * browse methods iterate while entries are added or removed without
     * ConcurrentModificationException.
     */
    private final Map<UUID, AuctionEntry> auctionCache = new ConcurrentHashMap<>();
    /**
     * Timed-out listings grouped by seller. Every list is a synchronized list, and the code holds
     * the list's monitor while iterating or bulk-removing.
     */
    private final Map<UUID, List<AuctionEntry>> expiredBySeller = new ConcurrentHashMap<>();
    /**
     * Sold listings grouped by seller, held in synchronized lists. Entries are added on each
     * purchase and rebuilt from disk on start.
     */
    private final Map<UUID, List<AuctionEntry>> soldBySeller = new ConcurrentHashMap<>();
    /**
     * Already-prefixed messages for sellers who were offline when an event happened. They are
     * written to the data file so they survive a restart.
     */
    private final Map<UUID, List<String>> pendingSaleNotifications = new ConcurrentHashMap<>();
    /**
     * True while a delayed save task is scheduled, so queueSave schedules at most one at a time.
     */
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);
    /**
     * Global monitor for purchase and reclaimOwnListing. It makes the re-read of a listing, the
     * checks and its removal one step across all players.
     */
    private final Object listingMutex = new Object();
    /**
     * Grouped with two decimals, e.g. 1234.5 becomes "1,234.50".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    private final CurrencyManager currencyManager;

    /**
     * Defaults used until start reads the config.
     */
    private int maxListingsPerPlayer = 5;
    private int auctionExpireHours = 168;
    private int expiredStorageExpireHours = 168;
    private double maxListingPrice = 50_000_000D;
    private Set<Material> blacklistedItems = EnumSet.noneOf(Material.class);

    /**
     * Kept so a second start can replace the timer and shutdown can cancel it.
     */
    private BukkitTask expiryTask;

    public AuctionManager(LifestealEssentialsPlugin plugin, CurrencyManager currencyManager) {
        this.plugin = plugin;
        this.transactionManager = plugin.getTransactionManager();
        this.currencyManager = currencyManager;
    }

    /**
     * Clamps every limit to at least 1, so a zero or negative config value (e.g.
     * auction-expire-hours: 0 becomes 1) cannot make listings expire at once or block all listing.
     * It then reloads all state from disk, discarding what is in memory, before the timer starts,
     * so the first sweep sees loaded data.
     */
    public void start(FileConfiguration config) {
        this.maxListingsPerPlayer = Math.max(1, config.getInt("max-listings-per-player", 5));
        this.auctionExpireHours = Math.max(1, config.getInt("auction-expire-hours", 168));
        this.expiredStorageExpireHours = Math.max(1, config.getInt("expired-storage-expire-hours", 168));
        this.maxListingPrice = Math.max(1D, config.getDouble("max-listing-price", 50_000_000D));
        this.blacklistedItems = loadBlacklisted(config);

        loadFromDisk();

        if (expiryTask != null) {
            expiryTask.cancel();
        }
        // 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second, used for both
        // the first delay and the period. runTaskTimer runs the sweep on the main server thread.
        expiryTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredListings, 20 * 60 * 5L, 20 * 60 * 5L);
    }

    /**
     * Cancels the timer first so no sweep can change state after the final snapshot is taken.
     */
    public void shutdown() {
        if (expiryTask != null) {
            expiryTask.cancel();
            expiryTask = null;
        }
        // Saves immediately instead of waiting for the one-second queued save.
        flushNow();
    }

    public boolean isEconomyAvailable() {
        return currencyManager != null;
    }

    /**
     * Lists the whole main-hand stack at the given price. On OK the seller's hand slot is emptied
     * and the listing is saved on the next queued save.
     */
    public ListingResult createListing(Player seller, double price) {
        if (currencyManager == null) {
            return ListingResult.NO_ECONOMY;
        }
        // isFinite rejects NaN and infinities. NaN > maxListingPrice is false, so NaN would
        // otherwise pass the PRICE_TOO_HIGH check.
        if (!Double.isFinite(price) || price <= 0D) {
            return ListingResult.INVALID_PRICE;
        }
        if (price > maxListingPrice) {
            return ListingResult.PRICE_TOO_HIGH;
        }

        ItemStack hand = seller.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            return ListingResult.NO_ITEM;
        }
        if (blacklistedItems.contains(hand.getType())) {
            return ListingResult.BLACKLISTED;
        }

        // Counts this seller's active listings. With a limit of 5 and 5 already active, 5 >= 5
        // rejects the new listing.
        long activeCount = auctionCache.values().stream().filter(entry -> entry.getSeller().equals(seller.getUniqueId())).count();
        if (activeCount >= maxListingsFor(seller.getUniqueId())) {
            return ListingResult.MAX_LISTINGS_REACHED;
        }

        // A false lock means another locked operation for this player is in progress, so nothing
        // has been changed yet.
        if (!transactionManager.lock(seller.getUniqueId())) {
            return ListingResult.BUSY;
        }

        try {
            // Copies the stack before the slot is replaced with air, so the listing keeps the item
            // and count the player held.
            ItemStack listed = hand.clone();
            seller.getInventory().setItemInMainHand(new ItemStack(Material.AIR));

            AuctionEntry entry = new AuctionEntry(
                    seller.getUniqueId(),
                    listed.clone(),
                    price,
                    System.currentTimeMillis(),
                    UUID.randomUUID()
            );
            // The random id is both the map key and the section key under "active" in the data
            // file.
            auctionCache.put(entry.getId(), entry);
            queueSave();
            return ListingResult.OK;
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to create auction listing for " + seller.getName() + ": " + ex.getMessage());
            return ListingResult.ERROR;
        } finally {
            transactionManager.unlock(seller.getUniqueId());
        }
    }

    /**
     * Moves the listing price from buyer to seller and gives the item to the buyer. Both players'
     * locks are held for the whole transfer, and listingMutex is held for the check-and-remove
     * part.
     */
    public PurchaseResult purchase(Player buyer, UUID listingId) {
        AuctionEntry entry = auctionCache.get(listingId);
        if (entry == null) {
            return PurchaseResult.NOT_FOUND;
        }
        if (entry.getSeller().equals(buyer.getUniqueId())) {
            return PurchaseResult.OWN_LISTING;
        }
        if (currencyManager == null) {
            return PurchaseResult.NO_ECONOMY;
        }

        // Locks are always taken in the same order, sorted by UUID string. Two operations on the
        // same pair of players therefore never hold one lock each while waiting for the other.
        List<UUID> lockOrder = new ArrayList<>(List.of(buyer.getUniqueId(), entry.getSeller()));
        lockOrder.sort(Comparator.comparing(UUID::toString));
        UUID first = lockOrder.get(0);
        UUID second = lockOrder.get(1);

        if (!transactionManager.lock(first)) {
            return PurchaseResult.BUSY;
        }
        // Releases the first lock if the second is busy, so a failed purchase leaves no lock held.
        if (!transactionManager.lock(second)) {
            transactionManager.unlock(first);
            return PurchaseResult.BUSY;
        }

        try {
            synchronized (listingMutex) {
                // Re-reads the listing under the locks, because it may have been bought, reclaimed
                // or expired since the unlocked lookup above.
                AuctionEntry live = auctionCache.get(listingId);
                if (live == null) {
                    return PurchaseResult.NOT_FOUND;
                }
                // Inventory space is checked before any money moves, so a full inventory fails
                // without charging the buyer.
                if (!canFit(buyer, live.getItem())) {
                    return PurchaseResult.INVENTORY_FULL;
                }
                if (!currencyManager.has(buyer.getUniqueId(), CurrencyType.MONEY, live.getPrice())) {
                    return PurchaseResult.INSUFFICIENT_FUNDS;
                }

                // withdraw can still fail after has succeeded; that case is also reported as
                // insufficient funds, and nothing has been paid to the seller yet.
                if (!currencyManager.withdraw(buyer.getUniqueId(), CurrencyType.MONEY, live.getPrice())) {
                    return PurchaseResult.INSUFFICIENT_FUNDS;
                }
                currencyManager.deposit(live.getSeller(), CurrencyType.MONEY, live.getPrice());

                // The listing leaves the cache only after the money has moved, while still holding
                // the mutex, so no other purchase can find it afterward.
                auctionCache.remove(listingId);
                ItemStack bought = live.getItem().clone();
                // addItem returns the stacks that did not fit. canFit has already passed, so these
                // are usually empty, but any leftovers are dropped at the buyer's feet instead of
                // being lost.
                Map<Integer, ItemStack> leftovers = buyer.getInventory().addItem(bought);
                leftovers.values().forEach(stack -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), stack));

                // Records the sale under the seller. The synchronized list matches what
                // loadFromDisk builds and what getSoldListings and the save expect.
                soldBySeller.computeIfAbsent(live.getSeller(), key -> Collections.synchronizedList(new ArrayList<>())).add(live);
                notifySale(live, buyer);
                queueSave();
                return PurchaseResult.OK;
            }
        } finally {
            // Releases the locks in the reverse order of acquisition.
            transactionManager.unlock(second);
            transactionManager.unlock(first);
        }
    }

    /**
     * Cancels the caller's own active listing and returns the item. Only the owner's lock is
     * needed, because no money moves.
     */
    public ReclaimResult reclaimOwnListing(Player player, UUID listingId) {
        AuctionEntry entry = auctionCache.get(listingId);
        if (entry == null) {
            return ReclaimResult.NOT_FOUND;
        }
        if (!entry.getSeller().equals(player.getUniqueId())) {
            return ReclaimResult.NOT_OWNER;
        }
        if (!transactionManager.lock(player.getUniqueId())) {
            return ReclaimResult.BUSY;
        }
        try {
            synchronized (listingMutex) {
                AuctionEntry live = auctionCache.get(listingId);
                if (live == null) {
                    return ReclaimResult.NOT_FOUND;
                }
                // Space is checked before removal, so with a full inventory the listing stays
                // active.
                if (!canFit(player, live.getItem())) {
                    return ReclaimResult.INVENTORY_FULL;
                }
                auctionCache.remove(listingId);
                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(live.getItem().clone());
                leftovers.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
                queueSave();
                return ReclaimResult.OK;
            }
        } finally {
            transactionManager.unlock(player.getUniqueId());
        }
    }

    /**
     * Returns an expired item to its seller. It uses only the player's lock and the list's
     * monitor, not listingMutex.
     */
    public ReclaimResult reclaimExpired(Player player, UUID entryId) {
        if (!transactionManager.lock(player.getUniqueId())) {
            return ReclaimResult.BUSY;
        }
        try {
            // A seller with no expired list gets an empty immutable list, so the loop finds
            // nothing and the result is NOT_FOUND.
            List<AuctionEntry> entries = expiredBySeller.getOrDefault(player.getUniqueId(), List.of());
            AuctionEntry target = null;
            long now = System.currentTimeMillis();
            for (AuctionEntry entry : entries) {
                if (entry.getId().equals(entryId)) {
                    target = entry;
                    break;
                }
            }
            if (target == null) {
                return ReclaimResult.NOT_FOUND;
            }
            // The sweep runs only every five minutes, so an entry may be past its reclaim window
            // before the sweep has removed it. In that case it is deleted here, the seller is
            // notified, and the result is NOT_FOUND as if it were already gone.
            if (expiredDeletionAt(target) <= now) {
                synchronized (entries) {
                    entries.removeIf(entry -> entry.getId().equals(entryId));
                }
                notifyDeleted(target);
                queueSave();
                return ReclaimResult.NOT_FOUND;
            }
            if (!canFit(player, target.getItem())) {
                return ReclaimResult.INVENTORY_FULL;
            }
            // Removes the entry under the list's monitor so a concurrent sweep or save never sees
            // a partly changed list.
            synchronized (entries) {
                entries.removeIf(entry -> entry.getId().equals(entryId));
            }
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(target.getItem().clone());
            leftovers.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
            queueSave();
            return ReclaimResult.OK;
        } finally {
            transactionManager.unlock(player.getUniqueId());
        }
    }

    public List<AuctionEntry> getSortedListings(FilterMode mode) {
        return getSortedListings(mode, "");
    }

    /**
     * Works on a copy of the active listings, so filtering and sorting never touch the cache, and
     * the caller may modify the returned list.
     */
    public List<AuctionEntry> getSortedListings(FilterMode mode, String searchQuery) {
        List<AuctionEntry> list = new ArrayList<>(auctionCache.values());
        // A null, empty or whitespace-only query normalizes to "", which skips filtering.
        String normalizedQuery = normalizeSearchQuery(searchQuery);
        if (!normalizedQuery.isEmpty()) {
            list.removeIf(entry -> !matchesSearch(entry, normalizedQuery));
        }
        list.sort(mode.comparator());
        return list;
    }

    /**
     * Returns a new list of one seller's active listings, newest first.
     */
    public List<AuctionEntry> getActiveListings(UUID seller) {
        List<AuctionEntry> entries = new ArrayList<>();
        for (AuctionEntry entry : auctionCache.values()) {
            if (entry.getSeller().equals(seller)) {
                entries.add(entry);
            }
        }
        entries.sort(FilterMode.NEWEST_TO_OLDEST.comparator());
        return entries;
    }

    public int getActiveListingCount(UUID seller) {
        int count = 0;
        for (AuctionEntry entry : auctionCache.values()) {
            if (entry.getSeller().equals(seller)) {
                count++;
            }
        }
        return count;
    }

    /**
     * An enabled rank module overrides the configured per-player limit. Both values are floored at
     * 1, so a rank that returns 0 still allows one listing.
     */
    public int maxListingsFor(UUID seller) {
        int limit = Math.max(1, maxListingsPerPlayer);
        RankModule rankModule = resolveRankModule();
        if (rankModule != null && rankModule.isEnabled()) {
            limit = Math.max(1, rankModule.maxAhListings(seller));
        }
        return limit;
    }

    /**
     * Reading has side effects. Entries past their reclaim window are removed under the list's
     * monitor and the seller is notified of each, and a save is queued if any were removed. The
     * returned copy is taken while holding the monitor.
     */
    public List<AuctionEntry> getExpiredListings(UUID seller) {
        List<AuctionEntry> src = expiredBySeller.get(seller);
        if (src == null) {
            return new ArrayList<>();
        }

        long now = System.currentTimeMillis();
        List<AuctionEntry> deletedEntries = new ArrayList<>();
        List<AuctionEntry> snapshot;
        synchronized (src) {
            Iterator<AuctionEntry> iterator = src.iterator();
            while (iterator.hasNext()) {
                AuctionEntry entry = iterator.next();
                if (expiredDeletionAt(entry) <= now) {
                    deletedEntries.add(entry);
                    iterator.remove();
                }
            }
            snapshot = new ArrayList<>(src);
        }

        if (!deletedEntries.isEmpty()) {
            for (AuctionEntry entry : deletedEntries) {
                notifyDeleted(entry);
            }
            queueSave();
        }
        return snapshot;
    }

    /**
     * Copies the list under its monitor. The immutable fallback is only read here.
     */
    public List<AuctionEntry> getSoldListings(UUID seller) {
        List<AuctionEntry> src = soldBySeller.getOrDefault(seller, List.of());
        synchronized (src) {
            return new ArrayList<>(src);
        }
    }

    /**
     * E.g. 1500 becomes "$1,500.00".
     */
    public String formatMoney(double value) {
        return "$" + moneyFormat.format(value);
    }

    public double getMaxListingPrice() {
        return maxListingPrice;
    }

    /**
     * Removes the queue before sending, so the same messages cannot be delivered twice. One sound
     * plays for the whole batch, and a save is queued so the removal also reaches the data file.
     */
    public void deliverPendingNotifications(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        List<String> messages = pendingSaleNotifications.remove(player.getUniqueId());
        if (messages == null || messages.isEmpty()) {
            return;
        }
        synchronized (messages) {
            for (String message : messages) {
                if (message == null || message.isBlank()) {
                    continue;
                }
                ColorUtil.send(player, message);
            }
        }
        GuiSound.levelUp(player);
        queueSave();
    }

    /**
     * The 60L literals make the product long before it can overflow int. The default 168 hours
     * gives 604,800,000 ms.
     */
    public long expiryMillis() {
        return auctionExpireHours * 60L * 60L * 1000L;
    }

    public long expiredStorageExpiryMillis() {
        return expiredStorageExpireHours * 60L * 60L * 1000L;
    }

    /**
     * A null entry gives 0, which every "<= now" comparison treats as already passed.
     */
    public long listingExpiryAt(AuctionEntry entry) {
        if (entry == null) {
            return 0L;
        }
        return entry.getListedAt() + expiryMillis();
    }

    public long listingRemainingMillis(AuctionEntry entry) {
        return Math.max(0L, listingExpiryAt(entry) - System.currentTimeMillis());
    }

    /**
     * The reclaim window is counted from unlistedAt, which the sweep sets when it moves a listing
     * into expired storage. With defaults, an item listed at time T expires at T + 168h and is
     * deleted at about T + 336h if it is not reclaimed.
     */
    public long expiredDeletionAt(AuctionEntry entry) {
        if (entry == null) {
            return 0L;
        }
        return entry.getUnlistedAt() + expiredStorageExpiryMillis();
    }

    public long expiredRemainingMillis(AuctionEntry entry) {
        return Math.max(0L, expiredDeletionAt(entry) - System.currentTimeMillis());
    }

    /**
     * The suffix match covers SHULKER_BOX and every colored variant such as RED_SHULKER_BOX.
     */
    public boolean isShulkerBox(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        return itemStack.getType().name().endsWith("SHULKER_BOX");
    }

    /**
     * 90,061,000 ms gives 90,061 s: 1 day with 3,661 s left, so 1 hour, giving "1d 1h". 3,661,000
     * ms gives "1h 1m". Anything under a minute shows "1m" because of the floor on the last line.
     */
    public String formatRemaining(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        if (days > 0L) {
            return days + "d " + hours + "h";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return Math.max(1L, minutes) + "m";
    }

    /**
     * Resolves each configured name with Material.matchMaterial. Names that do not resolve are
     * skipped without a warning.
     */
    private Set<Material> loadBlacklisted(FileConfiguration config) {
        Set<Material> set = new HashSet<>();
        for (String raw : config.getStringList("blacklisted-items")) {
            Material material = Material.matchMaterial(raw);
            if (material != null) {
                set.add(material);
            }
        }
        return set;
    }

    /**
     * Runs every five minutes. Phase one moves active listings past their expiry into the sellers'
     * expired lists. Phase two deletes expired entries past their reclaim window and drops sellers
     * whose lists are now empty. A save is queued only if something changed.
     */
    private void cleanupExpiredListings() {
        long now = System.currentTimeMillis();
        boolean changed = false;

        // Ids are collected first and removed afterward. A null from remove means a purchase or
        // reclaim took the listing in between, so it is skipped.
        List<UUID> expiredIds = new ArrayList<>();
        for (AuctionEntry entry : auctionCache.values()) {
            if (listingExpiryAt(entry) <= now) {
                expiredIds.add(entry.getId());
            }
        }

        for (UUID id : expiredIds) {
            AuctionEntry removed = auctionCache.remove(id);
            if (removed == null) {
                continue;
            }
            // Rebuilt with unlistedAt set to the sweep time, which starts the reclaim window.
            // Because the sweep runs every five minutes, the window can start up to five minutes
            // after the actual expiry.
            AuctionEntry expiredEntry = new AuctionEntry(
                    removed.getSeller(),
                    removed.getItem(),
                    removed.getPrice(),
                    removed.getListedAt(),
                    now,
                    removed.getId()
            );
            expiredBySeller
                    .computeIfAbsent(removed.getSeller(), key -> Collections.synchronizedList(new ArrayList<>()))
                    .add(expiredEntry);
            notifyExpired(expiredEntry);
            changed = true;
        }

        // Deletions and empty sellers are collected under each list's monitor and acted on
        // afterward, so notifications are sent without holding any list lock.
        List<UUID> emptySellers = new ArrayList<>();
        List<AuctionEntry> deletedEntries = new ArrayList<>();
        for (Map.Entry<UUID, List<AuctionEntry>> sellerEntries : expiredBySeller.entrySet()) {
            List<AuctionEntry> entries = sellerEntries.getValue();
            synchronized (entries) {
                boolean removedAny = false;
                Iterator<AuctionEntry> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    AuctionEntry entry = iterator.next();
                    if (expiredDeletionAt(entry) <= now) {
                        deletedEntries.add(entry);
                        iterator.remove();
                        removedAny = true;
                    }
                }
                if (removedAny) {
                    changed = true;
                }
                if (entries.isEmpty()) {
                    emptySellers.add(sellerEntries.getKey());
                }
            }
        }
        for (UUID sellerId : emptySellers) {
            expiredBySeller.remove(sellerId);
        }
        for (AuctionEntry entry : deletedEntries) {
            notifyDeleted(entry);
        }

        if (changed) {
            queueSave();
        }
    }

    /**
     * Clears all four in-memory structures, then rebuilds them from the sections active.<id>,
     * expired.<seller>.<id>, sold.<seller>.<id> and pending-sale-notifications.<seller>. Entries
     * with a bad seller key or fields that parseEntry rejects are skipped instead of stopping the
     * load.
     */
    private void loadFromDisk() {
        auctionCache.clear();
        expiredBySeller.clear();
        soldBySeller.clear();
        pendingSaleNotifications.clear();

        FileConfiguration file = plugin.getDataManager().getDataFile(DATA_FILE);

        ConfigurationSection active = file.getConfigurationSection("active");
        if (active != null) {
            for (String key : active.getKeys(false)) {
                AuctionEntry entry = parseEntry(active.getConfigurationSection(key), false);
                if (entry != null) {
                    auctionCache.put(entry.getId(), entry);
                }
            }
        }

        ConfigurationSection expired = file.getConfigurationSection("expired");
        if (expired != null) {
            for (String seller : expired.getKeys(false)) {
                UUID sellerId = parseUuid(seller);
                if (sellerId == null) {
                    continue;
                }
                ConfigurationSection entries = expired.getConfigurationSection(seller);
                if (entries == null) {
                    continue;
                }
                // Built as synchronized lists, as the rest of the class expects when it locks on
                // them.
                List<AuctionEntry> list = Collections.synchronizedList(new ArrayList<>());
                for (String key : entries.getKeys(false)) {
                    AuctionEntry entry = parseEntry(entries.getConfigurationSection(key), true);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
                expiredBySeller.put(sellerId, list);
            }
        }

        ConfigurationSection sold = file.getConfigurationSection("sold");
        if (sold != null) {
            for (String seller : sold.getKeys(false)) {
                UUID sellerId = parseUuid(seller);
                if (sellerId == null) {
                    continue;
                }
                ConfigurationSection entries = sold.getConfigurationSection(seller);
                if (entries == null) {
                    continue;
                }
                List<AuctionEntry> list = Collections.synchronizedList(new ArrayList<>());
                for (String key : entries.getKeys(false)) {
                    AuctionEntry entry = parseEntry(entries.getConfigurationSection(key), false);
                    if (entry != null) {
                        list.add(entry);
                    }
                }
                soldBySeller.put(sellerId, list);
            }
        }

        ConfigurationSection pending = file.getConfigurationSection("pending-sale-notifications");
        if (pending != null) {
            for (String rawUuid : pending.getKeys(false)) {
                UUID sellerId = parseUuid(rawUuid);
                if (sellerId == null) {
                    continue;
                }
                // Blank messages are dropped, and a seller left with none gets no entry at all.
                List<String> messages = new ArrayList<>();
                for (String message : pending.getStringList(rawUuid)) {
                    if (message != null && !message.isBlank()) {
                        messages.add(message);
                    }
                }
                if (!messages.isEmpty()) {
                    pendingSaleNotifications.put(sellerId, Collections.synchronizedList(messages));
                }
            }
        }
    }

    /**
     * Returns null when the section, id, seller or item is missing or invalid, or when the item
     * decodes to air. Missing numbers read as 0, so an active entry without listedAt expires on
     * the next sweep. An expired entry without unlistedAt gets the current time, which restarts
     * its reclaim window.
     */
    private AuctionEntry parseEntry(ConfigurationSection section, boolean expiredEntry) {
        if (section == null) {
            return null;
        }
        UUID id = parseUuid(section.getString("id"));
        UUID seller = parseUuid(section.getString("seller"));
        if (id == null || seller == null) {
            return null;
        }

        ItemStack item;
        try {
            item = ItemSerializer.fromBase64(section.getString("item", ""));
        } catch (Exception ex) {
            return null;
        }
        if (item == null || item.getType().isAir()) {
            return null;
        }

        long listedAt = section.getLong("listedAt");
        long unlistedAt = section.getLong("unlistedAt", 0L);
        if (expiredEntry && unlistedAt <= 0L) {
            unlistedAt = System.currentTimeMillis();
        }
        return new AuctionEntry(seller, item.clone(), section.getDouble("price"), listedAt, unlistedAt, id);
    }

    /**
     * Returns null for null, blank or malformed text instead of throwing, so callers can simply
     * skip that entry.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * compareAndSet lets only the first caller schedule the task, and later calls are absorbed
     * until it runs 20 ticks (about one second) later. The flag is cleared before saving, so a
     * change made during the save schedules another one.
     */
    private void queueSave() {
        if (!saveQueued.compareAndSet(false, true)) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            saveQueued.set(false);
            saveNowAsync();
        }, 20L);
    }

    private void flushNow() {
        saveQueued.set(false);
        saveNowAsync();
    }

    /**
     * Clears the four sections in the shared config and rewrites them from memory, then copies the
     * result into a new YamlConfiguration for saveAsync. The object handed off is then separate
     * from the one this class keeps changing.
     */
    private void saveNowAsync() {
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        live.set("active", null);
        live.set("expired", null);
        live.set("sold", null);
        live.set("pending-sale-notifications", null);

        for (AuctionEntry entry : auctionCache.values()) {
            String path = "active." + entry.getId();
            writeEntry(live, path, entry);
        }

        for (Map.Entry<UUID, List<AuctionEntry>> sellerEntries : expiredBySeller.entrySet()) {
            List<AuctionEntry> values = sellerEntries.getValue();
            synchronized (values) {
                for (AuctionEntry entry : values) {
                    String path = "expired." + sellerEntries.getKey() + "." + entry.getId();
                    writeEntry(live, path, entry);
                }
            }
        }

        for (Map.Entry<UUID, List<AuctionEntry>> sellerEntries : soldBySeller.entrySet()) {
            List<AuctionEntry> values = sellerEntries.getValue();
            synchronized (values) {
                for (AuctionEntry entry : values) {
                    String path = "sold." + sellerEntries.getKey() + "." + entry.getId();
                    writeEntry(live, path, entry);
                }
            }
        }

        for (Map.Entry<UUID, List<String>> sellerNotifications : pendingSaleNotifications.entrySet()) {
            List<String> messages = sellerNotifications.getValue();
            synchronized (messages) {
                if (!messages.isEmpty()) {
                    live.set("pending-sale-notifications." + sellerNotifications.getKey(), new ArrayList<>(messages));
                }
            }
        }

        FileConfiguration clone = new YamlConfiguration();
        // getKeys(true) lists every nested path. Sections are created as empty sections, and leaf
        // values are copied across.
        for (String key : live.getKeys(true)) {
            if (live.get(key) instanceof ConfigurationSection) clone.createSection(key);
            else clone.set(key, live.get(key));
        }
        plugin.getDataManager().saveAsync(DATA_FILE, clone);
    }

    /**
     * unlistedAt is written only when it is positive, so active and sold entries normally have
     * none. The item is stored as a Base64 string via ItemSerializer.
     */
    private void writeEntry(FileConfiguration config, String path, AuctionEntry entry) {
        config.set(path + ".id", entry.getId().toString());
        config.set(path + ".seller", entry.getSeller().toString());
        config.set(path + ".price", entry.getPrice());
        config.set(path + ".listedAt", entry.getListedAt());
        if (entry.getUnlistedAt() > 0L) {
            config.set(path + ".unlistedAt", entry.getUnlistedAt());
        }
        config.set(path + ".item", ItemSerializer.toBase64(entry.getItem().clone()));
    }

    /**
     * Builds a color-tagged message with the amount (at least 1), item name, buyer name and
     * formatted price, then sends or queues it for the seller.
     */
    private void notifySale(AuctionEntry entry, Player buyer) {
        if (entry == null || buyer == null) {
            return;
        }

        String buyerName = buyer.getName() == null ? "Unknown" : buyer.getName();
        ItemStack soldItem = entry.getItem();
        int amount = soldItem == null ? 1 : Math.max(1, soldItem.getAmount());
        String message = "<green>Your listing sold: <white>x" + amount + " " + itemName(soldItem)
                + "<gray> to <white>" + buyerName + "<gray> for <gold>" + formatMoney(entry.getPrice());
        sendOrQueueSellerNotification(entry.getSeller(), message);
    }

    /**
     * Tells the seller the listing moved to expired storage and can be reclaimed from /ah myitems.
     */
    private void notifyExpired(AuctionEntry entry) {
        if (entry == null) {
            return;
        }
        ItemStack expiredItem = entry.getItem();
        int amount = expiredItem == null ? 1 : Math.max(1, expiredItem.getAmount());
        String message = "<red>Your listing expired: <white>x" + amount + " " + itemName(expiredItem)
                + "<gray>. <yellow>Use <white>/ah myitems <yellow>to reclaim it.";
        sendOrQueueSellerNotification(entry.getSeller(), message);
    }

    /**
     * Tells the seller that an expired item was deleted after its reclaim window ended.
     */
    private void notifyDeleted(AuctionEntry entry) {
        if (entry == null) {
            return;
        }
        ItemStack deletedItem = entry.getItem();
        int amount = deletedItem == null ? 1 : Math.max(1, deletedItem.getAmount());
        String message = "<red>Expired listing deleted: <white>x" + amount + " " + itemName(deletedItem)
                + "<gray>. <dark_gray>(Reclaim window ended)";
        sendOrQueueSellerNotification(entry.getSeller(), message);
    }

    /**
     * Adds the prefix through AuctionMessages.format. An online seller gets the message and a
     * sound at once. Otherwise it is appended to the pending queue, which reaches disk on the next
     * save; every caller in this class queues one in the same step.
     */
    private void sendOrQueueSellerNotification(UUID sellerId, String message) {
        if (sellerId == null || message == null || message.isBlank()) {
            return;
        }

        String prefixedMessage = AuctionMessages.format(message);
        Player seller = Bukkit.getPlayer(sellerId);
        if (seller != null && seller.isOnline()) {
            ColorUtil.send(seller, prefixedMessage);
            GuiSound.levelUp(seller);
            return;
        }

        pendingSaleNotifications
                .computeIfAbsent(sellerId, ignored -> Collections.synchronizedList(new ArrayList<>()))
                .add(prefixedMessage);
    }

    /**
     * Uses the custom display name as plain text, with formatting removed and trimmed, when one is
     * set and not empty; otherwise it uses the prettified material name.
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
     * Every query term must appear as a substring of the display name, pretty name or raw material
     * name. For DIAMOND_SWORD the haystack is "diamond sword diamond sword diamond_sword", so the
     * query "dia sw" matches. Air never matches.
     */
    private boolean matchesSearch(AuctionEntry entry, String normalizedQuery) {
        if (entry == null || normalizedQuery == null || normalizedQuery.isBlank()) {
            return true;
        }
        ItemStack item = entry.getItem();
        if (item == null || item.getType().isAir()) {
            return false;
        }

        String materialRaw = item.getType().name().toLowerCase(Locale.ROOT);
        String materialPretty = prettyMaterialName(item.getType()).toLowerCase(Locale.ROOT);
        String displayName = itemName(item).toLowerCase(Locale.ROOT);
        String haystack = (displayName + " " + materialPretty + " " + materialRaw).trim();
        if (haystack.isEmpty()) {
            return false;
        }

        String[] terms = normalizedQuery.split("\\s+");
        for (String term : terms) {
            if (term.isBlank()) {
                continue;
            }
            if (!haystack.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-cases, trims and collapses whitespace, e.g. "  Diamond   Sword " becomes "diamond
     * sword", so splitting later yields clean terms.
     */
    private String normalizeSearchQuery(String searchQuery) {
        if (searchQuery == null) {
            return "";
        }
        return searchQuery.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    /**
     * DIAMOND_SWORD becomes "Diamond Sword". Empty parts from doubled underscores are skipped.
     */
    private String prettyMaterialName(Material material) {
        if (material == null) {
            return "Item";
        }
        String[] parts = material.name().toLowerCase().split("_");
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
        return builder.length() == 0 ? "Item" : builder.toString();
    }

    /**
     * Simulates the insert on cloned storage contents, so the real inventory is untouched. Pass
     * one tops up similar partial stacks and pass two fills empty slots. Example: 40 dirt with one
     * slot of 50 dirt (max 64) moves 14, leaving 26 that need an empty slot. getStorageContents
     * excludes armor and offhand slots.
     */
    private boolean canFit(Player player, ItemStack incoming) {
        ItemStack[] simulated = Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? null : item.clone())
                .toArray(ItemStack[]::new);

        int remaining = incoming.getAmount();
        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            ItemStack existing = simulated[i];
            if (existing == null || existing.getType().isAir() || !existing.isSimilar(incoming)) {
                continue;
            }
            int free = Math.max(0, existing.getMaxStackSize() - existing.getAmount());
            if (free > 0) {
                int move = Math.min(free, remaining);
                existing.setAmount(existing.getAmount() + move);
                remaining -= move;
            }
        }

        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            ItemStack existing = simulated[i];
            if (existing == null || existing.getType().isAir()) {
                int move = Math.min(incoming.getMaxStackSize(), remaining);
                ItemStack placed = incoming.clone();
                placed.setAmount(move);
                simulated[i] = placed;
                remaining -= move;
            }
        }
        return remaining <= 0;
    }

    /**
     * Scans the registered modules on each call and returns the first enabled RankModule, or null
     * if there is none.
     */
    private RankModule resolveRankModule() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof RankModule rankModule && rankModule.isEnabled()) {
                return rankModule;
            }
        }
        return null;
    }
}
