/*
 * Keeps every player's balance for each currency in memory, guarded by one lock object per player,
 * and pushes copies of that state to a CurrencyStorage. Reads and changes go through getOrDefault,
 * so a player with no entry gets a map of starting balances that is stored the first time it is
 * touched. Each balance change (set, withdraw, deposit, transfer) clamps values with sanitize,
 * then, outside the lock, queues a save of a full snapshot of all balances and tells registered
 * listeners the old and new value. loadAll and loadPlayer replace in-memory maps from storage;
 * savePlayer and saveAll push copies back.
 */
package com.fenvonix.lifestealessentials.currency;

import java.text.DecimalFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrencyManager {
    private final CurrencyStorage storage;
    /**
     * Player id to a full per-currency map; maps are changed in place under that player's lock and
     * then put back.
     */
    private final Map<UUID, EnumMap<CurrencyType, Double>> balances = new ConcurrentHashMap<>();
    /**
     * One monitor object per player id, created on demand by lockFor; transfer holds two of these
     * at once.
     */
    private final Map<UUID, Object> locks = new ConcurrentHashMap<>();
    /**
     * Up to two decimals with grouping, e.g. 1234.5 prints as "1,234.5"; DecimalFormat is not
     * thread-safe, so format synchronizes on this instance.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,##0.##");
    /**
     * Copy-on-write, so a listener added or removed during a notification does not disturb the
     * loop in progress.
     */
    private final CopyOnWriteArrayList<BalanceChangeListener> balanceChangeListeners = new CopyOnWriteArrayList<>();

    public CurrencyManager(CurrencyStorage storage) { this.storage = storage; }

    public void loadAll() {
        // Clearing first drops players that storage no longer returns; each loaded map is rebuilt
        // by sanitizeMap so every currency type is present and clamped.
        balances.clear();
        for (Map.Entry<UUID, EnumMap<CurrencyType, Double>> entry : storage.loadAll().entrySet()) {
            balances.put(entry.getKey(), sanitizeMap(entry.getValue()));
        }
    }

    /**
     * Overwrites whatever is in memory for this player with the stored values; a null result from
     * storage becomes all starting balances.
     */
    public void loadPlayer(UUID uuid) { balances.put(uuid, sanitizeMap(storage.load(uuid))); }
    /**
     * Storage gets a copy, so later in-memory changes do not alter the map being written; a player
     * with no entry is first given starting balances.
     */
    public void savePlayer(UUID uuid) { storage.savePlayerAsync(uuid, cloneMap(getOrDefault(uuid))); }
    public void saveAll() { storage.saveAllAsync(snapshot()); }

    public double get(UUID uuid, CurrencyType type) {
        synchronized (lockFor(uuid)) {
            // Sanitizing on read keeps the result between 0 and MAX_BALANCE and at the type's
            // precision even if the held value is not.
            return sanitize(type, getOrDefault(uuid).getOrDefault(type, type.startingBalance()));
        }
    }

    public void set(UUID uuid, CurrencyType type, double amount) {
        double previous;
        double next;
        synchronized (lockFor(uuid)) {
            EnumMap<CurrencyType, Double> map = getOrDefault(uuid);
            previous = map.getOrDefault(type, type.startingBalance());
            next = sanitize(type, amount);
            map.put(type, next);
            balances.put(uuid, map);
        }
        // Saving and notifying run after the lock is released, so listener code never runs while
        // this player's lock is held.
        storage.queueSave(snapshot());
        notifyBalanceChanged(uuid, type, previous, next);
    }

    public boolean has(UUID uuid, CurrencyType type, double amount) {
        if (!validAmount(amount)) {
            return false;
        }
        // The amount is rounded the same way withdraw rounds it, so both agree on the current
        // balance; zero, negative or non-finite amounts give false.
        return get(uuid, type) >= sanitize(type, amount);
    }

    public boolean withdraw(UUID uuid, CurrencyType type, double amount) {
        if (!validAmount(amount)) {
            return false;
        }
        double previous;
        double next;
        synchronized (lockFor(uuid)) {
            EnumMap<CurrencyType, Double> map = getOrDefault(uuid);
            double current = map.getOrDefault(type, type.startingBalance());
            // Comparison uses the rounded amount: withdrawing 10.004 MONEY from 10.00 rounds to
            // 10.0, succeeds and leaves 0.
            double rounded = sanitize(type, amount);
            if (current < rounded) {
                // A shortfall returns before anything is changed, saved or announced.
                return false;
            }
            previous = current;
            next = sanitize(type, current - rounded);
            map.put(type, next);
            balances.put(uuid, map);
        }
        storage.queueSave(snapshot());
        notifyBalanceChanged(uuid, type, previous, next);
        return true;
    }

    public void deposit(UUID uuid, CurrencyType type, double amount) {
        if (!validAmount(amount)) {
            return;
        }
        double previous;
        double next;
        synchronized (lockFor(uuid)) {
            EnumMap<CurrencyType, Double> map = getOrDefault(uuid);
            double current = map.getOrDefault(type, type.startingBalance());
            previous = current;
            // The raw amount is added and the sum then clamped: 999,999,999,999 plus 5 stores
            // 1,000,000,000,000, and 3 COINS plus 2.7 stores 5.
            next = sanitize(type, current + amount);
            map.put(type, next);
            balances.put(uuid, map);
        }
        storage.queueSave(snapshot());
        notifyBalanceChanged(uuid, type, previous, next);
    }

    public boolean transfer(UUID from, UUID to, CurrencyType type, double amount) {
        // Null ids, self-transfers and invalid amounts are refused before any lock is taken.
        if (from == null || to == null || from.equals(to) || !validAmount(amount)) {
            return false;
        }

        // Lock both accounts in a fixed order to avoid deadlocks between opposite transfers.
        UUID first = from.toString().compareTo(to.toString()) <= 0 ? from : to;
        UUID second = first.equals(from) ? to : from;
        double fromPrevious;
        double toPrevious;
        double fromNext;
        double toNext;

        synchronized (lockFor(first)) {
            synchronized (lockFor(second)) {
                EnumMap<CurrencyType, Double> fromMap = getOrDefault(from);
                EnumMap<CurrencyType, Double> toMap = getOrDefault(to);

                // Both sides move by the same rounded amount, e.g. 5.678 MONEY becomes 5.68 taken
                // from one side and added to the other.
                double rounded = sanitize(type, amount);
                double source = fromMap.getOrDefault(type, type.startingBalance());
                double target = toMap.getOrDefault(type, type.startingBalance());
                if (source < rounded) {
                    return false;
                }
                fromPrevious = source;
                toPrevious = target;
                fromNext = sanitize(type, source - rounded);
                toNext = sanitize(type, target + rounded);

                fromMap.put(type, fromNext);
                toMap.put(type, toNext);
                balances.put(from, fromMap);
                balances.put(to, toMap);
            }
        }

        // One snapshot save covers both accounts; each side then gets its own notification, sender
        // first.
        storage.queueSave(snapshot());
        notifyBalanceChanged(from, type, fromPrevious, fromNext);
        notifyBalanceChanged(to, type, toPrevious, toNext);
        return true;
    }

    public String format(CurrencyType type, double amount) {
        // Amounts under 1,000 are printed from the sanitized value; larger ones are divided by
        // 1,000 per step, at most up to the "t" suffix, and rounded to two decimals.
        double normalized = sanitize(type, amount);
        double scaled = normalized;
        String suffix = "";
        if (Math.abs(scaled) >= 1_000d) {
            String[] suffixes = {"", "k", "m", "b", "t"};
            int unit = 0;
            while (Math.abs(scaled) >= 1_000d && unit < suffixes.length - 1) {
                scaled /= 1_000d;
                unit++;
            }
            scaled = Math.round(scaled * 100d) / 100d;
            // Rounding can push a value back to 1000: 999,999 gives 999.999 in thousands, rounds
            // to 1000.00, and this second step turns it into "1m".
            if (Math.abs(scaled) >= 1_000d && unit < suffixes.length - 1) {
                scaled /= 1_000d;
                unit++;
            }
            suffix = suffixes[unit];
        }
        synchronized (formatter) {
            if (suffix.isEmpty()) {
                return formatter.format(normalized);
            }
            return formatter.format(scaled) + suffix;
        }
    }

    /**
     * Deep copy of every balance, for callers that must not touch the live maps.
     */
    public Map<UUID, EnumMap<CurrencyType, Double>> snapshotBalances() {
        return snapshot();
    }

    public void addBalanceChangeListener(BalanceChangeListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being registered, and therefore called, twice.
            balanceChangeListeners.addIfAbsent(listener);
        }
    }

    public void removeBalanceChangeListener(BalanceChangeListener listener) {
        if (listener != null) {
            balanceChangeListeners.remove(listener);
        }
    }

    private Object lockFor(UUID uuid) {
        // computeIfAbsent hands every caller the same object for a given id, so all code
        // synchronizing on it is mutually exclusive.
        return locks.computeIfAbsent(uuid, ignored -> new Object());
    }

    private boolean validAmount(double amount) {
        // Rejects NaN, infinities, zero and negatives.
        return Double.isFinite(amount) && amount > 0d;
    }

    /**
     * Returns the live map, not a copy; for an unknown id it builds a map with every currency at
     * its starting balance and stores it, so merely reading a balance adds the player to later
     * snapshots.
     */
    private EnumMap<CurrencyType, Double> getOrDefault(UUID uuid) {
        EnumMap<CurrencyType, Double> current = balances.get(uuid);
        if (current != null) {
            return current;
        }

        EnumMap<CurrencyType, Double> created = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            created.put(type, type.startingBalance());
        }
        balances.put(uuid, created);
        return created;
    }

    private EnumMap<CurrencyType, Double> sanitizeMap(EnumMap<CurrencyType, Double> input) {
        EnumMap<CurrencyType, Double> sanitized = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            // A null input or a missing type falls back to the starting balance.
            double value = input == null ? type.startingBalance() : input.getOrDefault(type, type.startingBalance());
            sanitized.put(type, sanitize(type, value));
        }
        return sanitized;
    }

    /**
     * Clamps to 0..MAX_BALANCE: NaN, infinities and negatives become 0, COINS and SHARDS are
     * floored (7.9 gives 7), MONEY is rounded to cents (12.346 gives 12.35).
     */
    private double sanitize(CurrencyType type, double value) {
        if (!Double.isFinite(value) || value < 0d) {
            return 0d;
        }
        double bounded = Math.min(MAX_BALANCE, value);
        if (type.isIntegerOnly()) {
            return Math.floor(bounded);
        }
        return Math.round(bounded * 100d) / 100d;
    }

    private EnumMap<CurrencyType, Double> cloneMap(EnumMap<CurrencyType, Double> source) {
        EnumMap<CurrencyType, Double> copy = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            copy.put(type, source.getOrDefault(type, type.startingBalance()));
        }
        return copy;
    }

    /**
     * Copies each per-player map without taking the per-player locks; the result is a plain
     * HashMap that storage can keep.
     */
    private Map<UUID, EnumMap<CurrencyType, Double>> snapshot() {
        Map<UUID, EnumMap<CurrencyType, Double>> copy = new HashMap<>();
        for (Map.Entry<UUID, EnumMap<CurrencyType, Double>> entry : balances.entrySet()) {
            copy.put(entry.getKey(), cloneMap(entry.getValue()));
        }
        return copy;
    }

    private void notifyBalanceChanged(UUID playerId, CurrencyType type, double oldAmount, double newAmount) {
        // A change that leaves the value equal, such as setting a balance to what it already is,
        // notifies nobody.
        if (oldAmount == newAmount) {
            return;
        }
        for (BalanceChangeListener listener : balanceChangeListeners) {
            listener.onBalanceChanged(playerId, type, oldAmount, newAmount);
        }
    }

    @FunctionalInterface
    public interface BalanceChangeListener {
        void onBalanceChanged(UUID playerId, CurrencyType type, double oldAmount, double newAmount);
    }
    /**
     * Upper bound for any held balance, one trillion, which format prints as "1t".
     */
    private static final double MAX_BALANCE = 1_000_000_000_000d;
}
