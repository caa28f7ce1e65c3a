/*
 * Covers the spawn point and protected areas. /setspawn and /spawn use a countdown that movement
 * or combat cancels. The spawn is kept over a restart and used for first joins and respawns. The
 * spawn area blocks building and PvP and trims explosion block lists. PvP areas inside it allow
 * fighting, warn players with a title, and keep a combat-tagged player within the merged PvP zone.
 */
package com.fenvonix.lifestealessentials.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

class SpawnTest extends PluginTestBase {

    private Block block(int x, int y, int z) {
        return server.getDefaultWorld().getBlockAt(x, y, z);
    }

    /**
     * Only the block X and Z are compared, so height changes from teleports do not matter.
     */
    private static void assertAt(int x, int z, CraftPlayer player) {
        assertEquals(x, player.getLocation().getBlockX());
        assertEquals(z, player.getLocation().getBlockZ());
    }

    @Test
    void setspawnThenSpawnAfterCountdownAndMoveOrCombatCancels() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        assertTrue(type(bob, "/spawn").contains("Spawn is not set."));
        assertTrue(type(bob, "/setspawn").contains("You do not have permission."));
        admin.teleport(at(500, 80, 500));
        assertTrue(type(admin, "/setspawn").contains("Spawn location set."));

        bob.teleport(at(0, 70, 0));
        assertTrue(type(bob, "/spawn").contains("Teleporting to spawn. Do not move."));
        server.tick(40);
        // Moving during the countdown cancels it. The 160 ticks that follow are longer than any
        // countdown seen here, yet Bob stays where he moved.
        bob.move(at(2, 70, 0));
        server.tick(120);
        assertAt(2, 0, bob);
        assertTrue(bob.getMessages().contains("Spawn teleport cancelled because you moved."));

        type(bob, "/spawn");
        // Bob is still in place after 60 ticks and at spawn after 120, so the countdown ends
        // between those two points.
        server.tick(60);
        assertAt(2, 0, bob);
        server.tick(60);
        assertAt(500, 500, bob);
        assertTrue(bob.getMessages().contains("Teleported to spawn."));

        // Tagged in combat during the countdown: it stops
        CraftPlayer carol = join("Carol");
        bob.teleport(at(0, 70, 0));
        carol.teleport(at(1, 70, 0));
        assertTrue(type(bob, "/spawn").contains("Teleporting to spawn. Do not move."));
        server.tick(40);
        // Carol's hit tags Bob for combat during the countdown, which cancels the teleport.
        bob.damage(1, carol);
        server.tick(120);
        assertAt(0, 0, bob);
        assertTrue(bob.getMessages().contains("Spawn teleport cancelled: you are in combat."), bob.getMessages().toString());
    }

    @Test
    void newPlayerJoinsAndRespawnsAtSpawnAfterRestart() {
        CraftPlayer admin = joinOp("Admin");
        admin.teleport(at(500, 80, 500));
        type(admin, "/setspawn");
        restart();

        CraftPlayer carol = join("Carol");
        server.tick(1);
        // A player joining for the first time after the restart is placed at the saved spawn.
        assertAt(500, 500, carol);

        carol.teleport(at(-300, 64, 40));
        server.quit(carol);
        carol = join("Carol");
        server.tick(1);
        // A returning player keeps the position where they quit instead of going to spawn.
        assertAt(-300, 40, carol);

        carol.damage(1000);
        server.tick(1);
        // After 1000 damage and one tick Carol is alive again at spawn, so the respawn point is
        // the saved spawn.
        assertFalse(carol.isDead());
        assertAt(500, 500, carol);
    }

    @Test
    void spawnAreaProtectsBlocksAndPvpAreaAllowsPvp() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        assertTrue(type(bob, "/spawn-area pos1").contains("You do not have permission."));
        // Creating an area before both corners are set is refused.
        assertTrue(type(admin, "/spawn-area create hub").contains("Set both pos1 and pos2 first."));
        // The hub spans x 0..40, y 50..100 and z 0..40.
        admin.teleport(at(0, 50, 0));
        type(admin, "/spawn-area pos1");
        admin.teleport(at(40, 100, 40));
        type(admin, "/spawn-area pos2");
        assertTrue(type(admin, "/spawn-area create hub").contains("Spawn area hub created."));

        block(10, 60, 10).setType(Material.STONE);
        assertTrue(server.getDefaultWorld().breakBlock(bob, block(10, 60, 10)).isCancelled());
        assertTrue(server.getDefaultWorld().placeBlock(bob, block(11, 60, 10), Material.STONE).isCancelled());
        assertEquals(Material.STONE, block(10, 60, 10).getType());
        assertEquals(Material.AIR, block(11, 60, 10).getType());
        // Block 80,80 lies outside the hub, so placing there is allowed.
        assertFalse(server.getDefaultWorld().placeBlock(bob, block(80, 60, 80), Material.STONE).isCancelled());
        // The same break that was refused for Bob is allowed for the operator.
        assertFalse(server.getDefaultWorld().breakBlock(admin, block(10, 60, 10)).isCancelled());

        // Blasts just outside the area keep the blocks of their list that lie inside it
        List<Block> creeperBlast = new ArrayList<>(List.of(block(40, 60, 20), block(41, 60, 20), block(42, 60, 20)));
        // Only the block at x=40 lies inside the hub. It is removed from the blast list, and the
        // two blocks outside are kept.
        server.getPluginManager().callEvent(new EntityExplodeEvent(
                server.getDefaultWorld().spawnEntity(at(42, 60, 20), EntityType.CREEPER), at(42, 60, 20), creeperBlast));
        assertEquals(List.of(block(41, 60, 20), block(42, 60, 20)), creeperBlast);
        List<Block> bedBlast = new ArrayList<>(List.of(block(20, 60, 40), block(20, 60, 41), block(20, 60, 42)));
        // The block explosion is trimmed the same way along Z. Block z=40 is dropped, and 41 and
        // 42 stay.
        server.getPluginManager().callEvent(new BlockExplodeEvent(block(20, 60, 42), bedBlast));
        assertEquals(List.of(block(20, 60, 41), block(20, 60, 42)), bedBlast);

        bob.teleport(at(5, 60, 5));
        carol.teleport(at(6, 60, 5));
        carol.damage(4, bob);
        // Both players stand inside the hub, so the hit is cancelled and Carol's health stays 20.
        assertEquals(20.0, carol.getHealth());

        assertTrue(type(admin, "/pvp-area create arena").contains("Set both pos1 and pos2 first."));
        // The arena spans x 20..30 and z 20..30 inside the hub.
        admin.teleport(at(20, 55, 20));
        type(admin, "/pvp-area pos1");
        admin.teleport(at(30, 70, 30));
        type(admin, "/pvp-area pos2");
        assertTrue(type(admin, "/pvp-area create arena").contains("PvP area arena created."));

        bob.clearMessages();
        bob.move(at(25, 60, 25));
        assertTrue(bob.getTitles().stream().anyMatch(t -> t.contains("Warzone")), bob.getTitles().toString());
        carol.move(at(26, 60, 25));
        carol.damage(4, bob);
        // Inside the arena the hit lands: 20 − 4 leaves 16.
        assertEquals(16.0, carol.getHealth());
    }

    @Test
    void taggedPlayerCrossesBetweenMergedPvpAreasButNotOutOfThem() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        admin.teleport(at(0, 50, 0));
        type(admin, "/spawn-area pos1");
        admin.teleport(at(60, 100, 60));
        type(admin, "/spawn-area pos2");
        type(admin, "/spawn-area create hub");
        // West covers x 20..30 and east covers x 32..38, both on z 20..30. Only column x=31 lies
        // between them.
        admin.teleport(at(20, 55, 20));
        type(admin, "/pvp-area pos1");
        admin.teleport(at(30, 70, 30));
        type(admin, "/pvp-area pos2");
        type(admin, "/pvp-area create west");
        admin.teleport(at(32, 55, 20));
        type(admin, "/pvp-area pos1");
        admin.teleport(at(38, 70, 30));
        type(admin, "/pvp-area pos2");
        assertTrue(type(admin, "/pvp-area create east").contains("PvP area east created."));

        bob.move(at(24, 60, 25));
        carol.move(at(25, 60, 25));
        // The hit both checks that PvP works and tags Carol, which limits where she may move.
        carol.damage(4, bob);
        assertEquals(16.0, carol.getHealth());

        // Across the one-block gap between the two areas, which merge into one zone
        for (int x = 26; x <= 34; x++) {
            // move returns true only when the move is allowed. Each step from x=26 to x=34 crosses
            // column 31 one block at a time.
            assertTrue(carol.move(at(x, 60, 25)), "blocked at x=" + x);
        }
        assertTrue(carol.move(at(34, 60, 28)));
        assertFalse(carol.move(at(34, 60, 29)));
        // A refused move leaves Carol at the last accepted position, 34,28.
        assertAt(34, 28, carol);
    }
}
