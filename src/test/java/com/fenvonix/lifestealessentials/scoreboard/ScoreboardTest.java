/*
 * Reads the sidebar objective of a joined player and checks its heart, money, coin and shard
 * lines. It does this at first and again after console economy commands and a heart withdrawal.
 * Ticks are run before each read so the plugin's scoreboard refresh has happened.
 */
package com.fenvonix.lifestealessentials.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

class ScoreboardTest extends PluginTestBase {

    /**
     * Entries come back ordered by score. Each is parsed from legacy section-sign colour codes
     * into a component and then flattened to plain text. strip() removes the padding spaces around
     * the text.
     */
    private static List<String> sidebar(CraftPlayer player) {
        Objective objective = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        return objective.getEntriesByScore().stream()
                .map(entry -> PlainTextComponentSerializer.plainText()
                        .serialize(LegacyComponentSerializer.legacySection().deserialize(entry)).strip())
                .toList();
    }

    @Test
    void sidebarShowsBalancesAndHeartsAndFollowsChanges() {
        CraftPlayer alice = join("Alice");
        server.tick(20);
        List<String> lines = sidebar(alice);
        // A new player has ten hearts out of a maximum of twenty and zero of every currency.
        assertTrue(lines.contains("❤ Hearts: 10.0/20"), lines.toString());
        assertTrue(lines.contains("💰 Money: $0"), lines.toString());
        assertTrue(lines.contains("☀ Coins: 0"), lines.toString());
        assertTrue(lines.contains("✦ Shards: 0"), lines.toString());

        server.dispatchCommand(server.getConsoleSender(), "eco give Alice money 2500");
        server.dispatchCommand(server.getConsoleSender(), "eco give Alice shards 9");
        // Withdrawing one heart takes the shown count from 10.0 to 9.0.
        type(alice, "/hearts withdraw 1");
        server.tick(20);

        lines = sidebar(alice);
        assertTrue(lines.contains("❤ Hearts: 9.0/20"), lines.toString());
        // A money value of 2500 is shortened in thousands to $2.5k.
        assertTrue(lines.contains("💰 Money: $2.5k"), lines.toString());
        assertTrue(lines.contains("✦ Shards: 9"), lines.toString());
        // The sidebar has fifteen lines in all, including lines not checked here.
        assertEquals(15, lines.size());
    }
}
