/*
 * Reads and writes the orders data file, which has three top-level sections: orders keyed by order
 * UUID, and pending-notifications and pending-items keyed by player UUID. Each load method reads
 * one section through the plugin's data manager and skips entries it cannot parse instead of
 * failing the whole load. saveAsync builds a fresh YamlConfiguration from the in-memory state
 * passed to it and hands it to the data manager's saveAsync. Items go through ItemSerializer as
 * Base64 strings in both directions.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.util.ItemSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class OrdersStorage {

    public static final String DATA_FILE = "data/orders.yml";

    private final LifestealEssentialsPlugin plugin;

    public OrdersStorage(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns an immutable empty list when the section is missing, otherwise a mutable list
     * holding only orders that pass every check below.
     */
    public List<OrderEntry> load() {
        FileConfiguration yaml = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection section = yaml.getConfigurationSection("orders");
        if (section == null) {
            return List.of();
        }

        List<OrderEntry> entries = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            UUID id;
            UUID creator;
            // An entry whose key or creator is not a valid UUID is skipped.
            try {
                id = UUID.fromString(key);
                creator = UUID.fromString(section.getString(key + ".creator", ""));
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            ItemStack item;
            // Any deserialization error is treated like a missing item; an entry with no item or
            // an air item is then skipped.
            try {
                item = ItemSerializer.fromBase64(section.getString(key + ".item", ""));
            } catch (Exception ignored) {
                item = null;
            }

            if (item == null || item.getType().isAir()) {
                continue;
            }

            // Total is floored at 1 and remaining at 0, with remaining defaulting to total; e.g.
            // totalAmount -3 with no remainingAmount gives total 1 and remaining 1.
            int total = Math.max(1, section.getInt(key + ".totalAmount", 1));
            int remaining = Math.max(0, section.getInt(key + ".remainingAmount", total));
            double pricePerItem = section.getDouble(key + ".pricePerItem", 0.0);
            // Rejects NaN, infinite, zero and negative prices, and also a missing price, because
            // that defaults to 0.0.
            if (!Double.isFinite(pricePerItem) || pricePerItem <= 0.0) {
                continue;
            }

            // A missing timestamp becomes the load time.
            long createdAt = section.getLong(key + ".createdAt", System.currentTimeMillis());
            // Fully filled orders are not loaded.
            if (remaining <= 0) {
                continue;
            }

            entries.add(new OrderEntry(
                    id,
                    creator,
                    item,
                    total,
                    remaining,
                    pricePerItem,
                    createdAt
            ));
        }

        return entries;
    }

    /**
     * Null or blank messages are dropped, players left with no messages are omitted, and an
     * invalid UUID key skips only that player. Callers get an immutable empty map when the section
     * is absent but a mutable ConcurrentHashMap otherwise.
     */
    public Map<UUID, List<String>> loadPendingNotifications() {
        FileConfiguration yaml = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection section = yaml.getConfigurationSection("pending-notifications");
        if (section == null) {
            return Map.of();
        }

        Map<UUID, List<String>> notifications = new ConcurrentHashMap<>();
        for (String key : section.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                List<String> messages = new ArrayList<>();
                for (String message : section.getStringList(key)) {
                    if (message == null || message.isBlank()) {
                        continue;
                    }
                    messages.add(message);
                }
                if (!messages.isEmpty()) {
                    notifications.put(playerId, messages);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return notifications;
    }

    /**
     * Each stack that fails to decode, or decodes to null or air, is dropped on its own. Any other
     * exception while handling a player, such as a bad UUID key, skips only that player.
     */
    public Map<UUID, List<ItemStack>> loadPendingItems() {
        FileConfiguration yaml = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection section = yaml.getConfigurationSection("pending-items");
        if (section == null) {
            return Map.of();
        }

        Map<UUID, List<ItemStack>> items = new ConcurrentHashMap<>();
        for (String key : section.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                List<ItemStack> stacks = new ArrayList<>();
                for (String data : section.getStringList(key)) {
                    ItemStack item;
                    try {
                        item = ItemSerializer.fromBase64(data);
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (item != null && !item.getType().isAir()) {
                        stacks.add(item);
                    }
                }
                if (!stacks.isEmpty()) {
                    items.put(playerId, stacks);
                }
            } catch (Exception ignored) {
            }
        }

        return items;
    }

    /**
     * pendingNotifications may be null, and players with null or empty lists are not written.
     * pendingItems must be non-null, and its lists are written even when empty.
     */
    public void saveAsync(Collection<OrderEntry> entries, Map<UUID, List<String>> pendingNotifications,
                          Map<UUID, List<ItemStack>> pendingItems) {
        // Built fresh instead of editing the loaded file, so the snapshot contains only the state
        // passed in.
        YamlConfiguration snapshot = new YamlConfiguration();
        for (OrderEntry entry : entries) {
            String base = "orders." + entry.getId();
            snapshot.set(base + ".creator", entry.getCreator().toString());
            snapshot.set(base + ".item", ItemSerializer.toBase64(entry.getItem()));
            snapshot.set(base + ".totalAmount", entry.getTotalAmount());
            snapshot.set(base + ".remainingAmount", entry.getRemainingAmount());
            snapshot.set(base + ".pricePerItem", entry.getPricePerItem());
            snapshot.set(base + ".createdAt", entry.getCreatedAt());
        }

        if (pendingNotifications != null) {
            for (Map.Entry<UUID, List<String>> entry : pendingNotifications.entrySet()) {
                List<String> messages = entry.getValue();
                if (messages == null || messages.isEmpty()) {
                    continue;
                }
                // Copied into a new list, so later changes to the caller's list cannot alter the
                // snapshot before it is written.
                snapshot.set("pending-notifications." + entry.getKey(), new ArrayList<>(messages));
            }
        }
        for (Map.Entry<UUID, List<ItemStack>> entry : pendingItems.entrySet()) {
            // toList runs the stream immediately, so every item is serialized on the calling
            // thread before the save is handed off.
            snapshot.set("pending-items." + entry.getKey(), entry.getValue().stream().map(ItemSerializer::toBase64).toList());
        }

        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }
}
