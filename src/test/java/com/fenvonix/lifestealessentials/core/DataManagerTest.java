/*
 * Queues two async saves of the same file and checks that the second one queued is what ends up on
 * disk.
 */
package com.fenvonix.lifestealessentials.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DataManagerTest extends PluginTestBase {

    @Test
    void savesOfOneFileLandInTheOrderTheyWereQueued() {
        YamlConfiguration older = new YamlConfiguration();
        // 20000 entries make the first save much larger than the second. If the saves ran side by
        // side, the small newer save could finish first and then be overwritten.
        for (int i = 0; i < 20000; i++) {
            older.set("homes.home" + i, i);
        }
        YamlConfiguration newer = new YamlConfiguration();
        newer.set("homes.last", 1);

        DataManager data = plugin.getDataManager();
        CompletableFuture.allOf(data.saveAsync("data/homes.yml", older), data.saveAsync("data/homes.yml", newer)).join();
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "data/homes.yml"));
        // Only the newer save's content should remain; homes.home0 being present would mean the
        // older save was written last.
        assertFalse(stored.contains("homes.home0"), "the older save landed last");
        assertEquals(1, stored.getInt("homes.last"));
    }
}
