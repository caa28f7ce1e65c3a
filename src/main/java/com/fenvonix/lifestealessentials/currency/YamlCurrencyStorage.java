/*
 * Persists per-player currency balances in a YAML data file obtained from the plugin's data
 * manager. Each player UUID is a top-level section, with one numeric entry per CurrencyType under
 * it. Reads fill any absent player or currency with that type's starting balance. Writes go into
 * the shared live configuration first, and a detached copy is then handed to the data manager's
 * async save. queueSave batches bursts of full-snapshot saves into one delayed saveAllAsync call.
 */
package com.fenvonix.lifestealessentials.currency;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlCurrencyStorage implements CurrencyStorage {
    private static final String FILE="data/currencies.yml";
    /**
     * latestSnapshot is volatile because queueSave may overwrite it after a task is already
     * scheduled; the delayed task reads whatever snapshot was stored last, not the one that
     * scheduled it.
     */
    private final LifestealEssentialsPlugin plugin; private final AtomicBoolean saveQueued=new AtomicBoolean(false); private volatile Map<UUID,EnumMap<CurrencyType,Double>> latestSnapshot;
    public YamlCurrencyStorage(LifestealEssentialsPlugin plugin){this.plugin=plugin;}
    /**
     * Keys that are not valid UUIDs are logged and skipped instead of aborting the load, so one
     * bad entry leaves the other players' balances intact.
     */
    @Override public Map<UUID,EnumMap<CurrencyType,Double>> loadAll(){Map<UUID,EnumMap<CurrencyType,Double>> out=new HashMap<>();FileConfiguration cfg=plugin.getDataManager().getDataFile(FILE);for(String key:cfg.getKeys(false)){try{out.put(UUID.fromString(key),sectionToMap(cfg.getConfigurationSection(key)));}catch(IllegalArgumentException ignored){plugin.getLogger().warning("Invalid UUID in currencies.yml: "+key);}}return out;}
    @Override public EnumMap<CurrencyType,Double> load(UUID uuid){FileConfiguration cfg=plugin.getDataManager().getDataFile(FILE);return sectionToMap(cfg.getConfigurationSection(uuid.toString()));}
    /**
     * Only this player's entries in the live configuration are overwritten. A currency missing
     * from balances is written as 0.0 here, whereas saveAllAsync falls back to the starting
     * balance.
     */
    @Override public void savePlayerAsync(UUID uuid,EnumMap<CurrencyType,Double> balances){FileConfiguration live=plugin.getDataManager().getDataFile(FILE);String base=uuid.toString();for(CurrencyType type:CurrencyType.values())live.set(base+"."+type.name(),balances.getOrDefault(type,0.0));saveCloneAsync(live);}
    // Coalesces save requests: only one delayed save is pending at a time; it writes the latest snapshot.
    @Override public void queueSave(Map<UUID,EnumMap<CurrencyType,Double>> snapshot){latestSnapshot=snapshot;if(!saveQueued.compareAndSet(false,true))return;plugin.getServer().getScheduler().runTaskLater(plugin,()->{saveQueued.set(false);saveAllAsync(latestSnapshot);},20L);}
    /**
     * Clears every top-level key first, so players absent from the snapshot are removed from the
     * file instead of keeping stale balances.
     */
    @Override public void saveAllAsync(Map<UUID,EnumMap<CurrencyType,Double>> snapshot){FileConfiguration live=plugin.getDataManager().getDataFile(FILE);for(String key:live.getKeys(false))live.set(key,null);for(Map.Entry<UUID,EnumMap<CurrencyType,Double>> entry:snapshot.entrySet()){String base=entry.getKey().toString();for(CurrencyType type:CurrencyType.values())live.set(base+"."+type.name(),entry.getValue().getOrDefault(type,type.startingBalance()));}saveCloneAsync(live);}
    private EnumMap<CurrencyType,Double> sectionToMap(ConfigurationSection section){EnumMap<CurrencyType,Double> values=new EnumMap<>(CurrencyType.class);for(CurrencyType type:CurrencyType.values())values.put(type,section==null? type.startingBalance():section.getDouble(type.name(),type.startingBalance()));return values;}
    // Saves a copy so the async write does not read the live configuration.
    private void saveCloneAsync(FileConfiguration live){FileConfiguration clone=new YamlConfiguration();for(String key:live.getKeys(true)){if(live.get(key) instanceof ConfigurationSection)clone.createSection(key);else clone.set(key,live.get(key));}plugin.getDataManager().saveAsync(FILE,clone);}
}
