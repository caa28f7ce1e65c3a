/*
 * Checks that player data kept by the plugin outlives a disable and reload. This covers balances,
 * hearts, crate blocks and the leaderboard position, even with the hologram file deleted. The
 * second test checks that a legacy currencies.yml is copied into an empty database on enable, for
 * every listed player, and that later changes are not overwritten by a second copy.
 */
package com.fenvonix.lifestealessentials.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.hologram.HologramManager;
import com.fenvonix.lifestealessentials.hologram.HologramModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

class PlayerDataDatabaseTest extends PluginTestBase {

    @Test
    void balancesHeartsCratesAndLeaderboardsSurviveARestart() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        // "1.5k" is taken as 1500, and /bal later shows it back as $1.5k.
        type(admin, "/eco give Bob money 1.5k");
        // A lethal hit from Admin leaves Bob at 9.0 hearts.
        bob.damage(100, admin);
        assertEquals("Hearts: 9.0", type(bob, "/hearts"));

        // Yaw 0 and pitch 0 face +z at eye level, so from y 64 the targeted block is the chest at
        // (0, 65, 3).
        admin.teleport(new Location(server.getDefaultWorld(), 0.5, 64, 0.5, 0f, 0f));
        Block crate = server.getDefaultWorld().getBlockAt(0, 65, 3);
        crate.setType(Material.CHEST);
        assertTrue(type(admin, "/crate set common").startsWith("Set targeted block as"));

        // Creating a kills leaderboard spawns a hologram whose location is recorded for comparison
        // after the reload.
        assertTrue(type(admin, "/leaderboard create kills").contains("created"));
        Location board = holograms().getHologram("leaderboard_kills").orElseThrow().getLocation();

        server.quit(admin);
        server.quit(bob);
        server.disablePlugin(plugin);
        // The hologram file is lost: the leaderboard comes back from its stored position.
        new File(plugin.getDataFolder(), "data/holograms.yml").delete();
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        assertEquals(board, holograms().getHologram("leaderboard_kills").orElseThrow().getLocation());
        admin = join("Admin");
        bob = join("Bob");

        assertTrue(type(bob, "/bal").contains("Money: $1.5k"), bob.getMessages().toString());
        assertEquals("Hearts: 9.0", type(bob, "/hearts"));
        // Left-clicking the chest opens a Common window, so the crate binding survived.
        admin.interact(Action.LEFT_CLICK_BLOCK, crate);
        assertTrue(title(admin).contains("Common"));
    }

    private HologramManager holograms() {
        return module(HologramModule.class).getManager();
    }

    @Test
    void legacyCurrencyFileIsMigratedOnceIntoAnEmptyDatabase() throws IOException {
        server.disablePlugin(plugin);
        String bob = CraftServer.offlineUuid("Bob").toString();
        File legacy = new File(plugin.getDataFolder(), "data/currencies.yml");
        legacy.getParentFile().mkdirs();
        String carol = CraftServer.offlineUuid("Carol").toString();
        // Keys are offline-mode UUIDs. Bob has money and coins; Carol has only shards and never
        // joins.
        Files.writeString(legacy.toPath(), bob + ":\n  MONEY: 250.0\n  COINS: 7.0\n" + carol + ":\n  SHARDS: 40.0\n");
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        // Every legacy record is copied on enable, also for players who have not joined since.
        assertEquals(40.0, plugin.getPlayerDataDatabase().loadCurrency(UUID.fromString(carol)).get(CurrencyType.SHARDS));

        CraftPlayer player = join("Bob");
        String balances = type(player, "/bal");
        assertTrue(balances.contains("Money: $250") && balances.contains("Coins: 7"), balances);

        // 250 - 100 = 150. After the restart /bal shows 150, not 250, so the legacy file was not
        // copied in again.
        type(joinOp("Admin"), "/eco take Bob money 100");
        restart();
        assertTrue(type(player, "/bal").contains("Money: $150"), player.getMessages().toString());
    }
}
