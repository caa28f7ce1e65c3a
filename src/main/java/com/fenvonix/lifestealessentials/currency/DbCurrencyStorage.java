/*
 * Stores balances through PlayerDataDatabase, importing once from the legacy YAML currency file.
 * The first loadAll or load call copies each UUID section of that file into the database, but only
 * when the database holds no currency rows yet. Per-player loads fall back to the player's legacy
 * section, then to starting balances. Snapshot saves are coalesced: queueSave keeps only the
 * newest snapshot and writes it in a task run 20 ticks later on the server scheduler, which
 * upserts each player in turn.
 */
package com.fenvonix.lifestealessentials.currency;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class DbCurrencyStorage implements CurrencyStorage {
    private static final String LEGACY_FILE = "data/currencies.yml";

    private final LifestealEssentialsPlugin plugin;
    private final PlayerDataDatabase database;
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);
    /**
     * Set on the first migration check, so the legacy file is examined at most once per instance.
     */
    private final AtomicBoolean migrationChecked = new AtomicBoolean(false);
    /**
     * Volatile so the delayed task reads the snapshot most recently passed to queueSave, not the
     * one that scheduled it.
     */
    private volatile Map<UUID, EnumMap<CurrencyType, Double>> latestSnapshot;

    public DbCurrencyStorage(LifestealEssentialsPlugin plugin, PlayerDataDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }

    @Override
    public Map<UUID, EnumMap<CurrencyType, Double>> loadAll() {
        migrateLegacyYamlIfNeeded();
        return database.loadAllCurrencies();
    }

    @Override
    public EnumMap<CurrencyType, Double> load(UUID uuid) {
        migrateLegacyYamlIfNeeded();
        EnumMap<CurrencyType, Double> stored = database.loadCurrency(uuid);
        if (stored != null) {
            return stored;
        }

        // A player missing from the database but present in the legacy file is copied in now, so
        // later loads find a database row.
        EnumMap<CurrencyType, Double> legacy = loadLegacyFor(uuid);
        if (legacy != null) {
            database.upsertCurrency(uuid, legacy);
            return legacy;
        }

        // Defaults are returned without being written.
        EnumMap<CurrencyType, Double> defaults = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            defaults.put(type, type.startingBalance());
        }
        return defaults;
    }

    @Override
    public void savePlayerAsync(UUID uuid, EnumMap<CurrencyType, Double> balances) {
        database.upsertCurrency(uuid, balances);
    }

    @Override
    public void queueSave(Map<UUID, EnumMap<CurrencyType, Double>> snapshot) {
        // Only one delayed save is scheduled at a time; it writes the latest snapshot.
        latestSnapshot = snapshot;
        if (!saveQueued.compareAndSet(false, true)) {
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Clearing the flag before the write lets the next queueSave schedule a fresh task.
            saveQueued.set(false);
            saveAllAsync(latestSnapshot);
        }, 20L);
    }

    @Override
    public void saveAllAsync(Map<UUID, EnumMap<CurrencyType, Double>> snapshot) {
        // A null or empty snapshot writes nothing; players absent from a snapshot keep their
        // existing rows.
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, EnumMap<CurrencyType, Double>> entry : snapshot.entrySet()) {
            database.upsertCurrency(entry.getKey(), entry.getValue());
        }
    }

    private void migrateLegacyYamlIfNeeded() {
        if (!migrationChecked.compareAndSet(false, true)) {
            return;
        }
        // Any existing currency row skips the import, so this method never overwrites database
        // rows from the file.
        if (!database.loadAllCurrencies().isEmpty()) {
            return;
        }

        FileConfiguration legacy = plugin.getDataManager().getDataFile(LEGACY_FILE);
        for (String rawUuid : legacy.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            EnumMap<CurrencyType, Double> values = sectionToMap(legacy.getConfigurationSection(rawUuid));
            database.upsertCurrency(uuid, values);
        }
    }

    private EnumMap<CurrencyType, Double> loadLegacyFor(UUID uuid) {
        FileConfiguration legacy = plugin.getDataManager().getDataFile(LEGACY_FILE);
        ConfigurationSection section = legacy.getConfigurationSection(uuid.toString());
        if (section == null) {
            return null;
        }
        return sectionToMap(section);
    }

    private EnumMap<CurrencyType, Double> sectionToMap(ConfigurationSection section) {
        EnumMap<CurrencyType, Double> values = new EnumMap<>(CurrencyType.class);
        for (CurrencyType type : CurrencyType.values()) {
            // Missing keys and a missing section fall back to starting balances; values are kept
            // unsanitized here, and CurrencyManager clamps them when it loads them.
            double value = section == null ? type.startingBalance() : section.getDouble(type.name(), type.startingBalance());
            values.put(type, value);
        }
        return values;
    }
}
