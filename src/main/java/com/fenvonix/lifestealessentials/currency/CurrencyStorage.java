/*
 * Persistence contract used by CurrencyManager: bulk and per-player loads of per-currency
 * balances, a per-player save, a deferred full-snapshot save and an immediate full save.
 */
package com.fenvonix.lifestealessentials.currency;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public interface CurrencyStorage {
    Map<UUID, EnumMap<CurrencyType, Double>> loadAll();
    EnumMap<CurrencyType, Double> load(UUID uuid);
    void savePlayerAsync(UUID uuid, EnumMap<CurrencyType, Double> balances);
    void queueSave(Map<UUID, EnumMap<CurrencyType, Double>> snapshot);
    void saveAllAsync(Map<UUID, EnumMap<CurrencyType, Double>> snapshot);
}
