/*
 * Tests the /holo command and the stored holograms, using the PluginTestBase helpers to join
 * players, type commands and advance the server by ticks. Each check reads the armor-stand names a
 * player's connection has been sent, so what one viewer sees is checked apart from another. The
 * cases cover editing and moving, keeping holograms over restarts and a reload, entries written by
 * hand into data/holograms.yml (one of them in a world that is not loaded yet), a permission
 * condition with a clickable line and a view range, and leaderboard and countdown holograms that
 * refresh on later ticks.
 */
package com.fenvonix.lifestealessentials.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class HologramTest extends PluginTestBase {

    /**
     * The names of the armor stands this player's connection currently shows, in the order the
     * test connection lists them; an empty list means no hologram is visible to that player.
     */
    private static List<String> shown(CraftPlayer player) {
        return player.getHandle().connection.getShownArmorStandNames();
    }

    /**
     * A point offset horizontally from the default world's spawn at the same height; the offset is
     * added to the spawn location itself.
     */
    private Location spawnPlus(double dx, double dz) {
        return server.getDefaultWorld().getSpawnLocation().add(dx, 0, dz);
    }

    @Test
    void holoCommandsShowEditMoveAndDeleteForNearbyPlayers() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer near = join("Near");
        CraftPlayer far = join("Far");
        // Far starts 200 blocks away, outside the view range, so it is the control that must not
        // receive the hologram until the hologram is moved to it.
        far.teleport(spawnPlus(200, 0));
        server.tick(1);

        assertEquals("Hologram created.", type(admin, "/holo create welcome"));
        assertEquals("Line added.", type(admin, "/holo addline welcome &6Hi"));
        // A new hologram starts with the line "New hologram". The &6 colour code is gone from the
        // added line, so the names are compared as plain text.
        assertEquals(List.of("New hologram", "Hi"), shown(near));
        assertEquals(List.of(), shown(far));

        assertEquals("Line updated.", type(admin, "/holo edit welcome 1 Hello %online%"));
        // %online% is replaced by the number of online players: Admin, Near and Far make 3.
        assertEquals(List.of("Hello 3", "Hi"), shown(near));
        assertEquals("Line removed.", type(admin, "/holo removeline welcome 2"));
        assertEquals(List.of("Hello 3"), shown(near));
        assertEquals("Invalid line or dynamic hologram.", type(admin, "/holo removeline welcome 5"));

        admin.teleport(spawnPlus(200, 0));
        // The move uses the admin's new position, 200 blocks out, so Near loses the hologram and
        // Far gains it.
        assertEquals("Hologram moved.", type(admin, "/holo move welcome"));
        assertEquals(List.of(), shown(near));
        assertEquals(List.of("Hello 3"), shown(far));

        assertEquals("Holograms: welcome", type(admin, "/holo list"));
        assertEquals("Hologram deleted.", type(admin, "/holo delete welcome"));
        assertEquals(List.of(), shown(far));
        assertEquals("No holograms created.", type(admin, "/holo list"));
        assertEquals("Hologram not found.", type(admin, "/holo delete welcome"));
    }

    @Test
    void hologramsSurviveARestartAndReachPlayersWhoJoinLater() {
        CraftPlayer admin = joinOp("Admin");
        type(admin, "/holo create welcome");
        type(admin, "/holo addline welcome Hi");
        restart();
        // The restart writes the holograms to data/holograms.yml in the plugin's data folder.
        assertTrue(new File(plugin.getDataFolder(), "data/holograms.yml").isFile());
        assertEquals(List.of("New hologram", "Hi"), shown(admin));

        server.quit(admin);
        // Quitting clears what the connection was shown; the rejoin must then get the hologram
        // sent again.
        assertEquals(List.of(), shown(admin));
        CraftPlayer back = joinOp("Admin");
        assertEquals(List.of("New hologram", "Hi"), shown(back));

        // After a reload /holo works on the new manager: what it creates is kept over the next restart
        type(back, "/aiols reload");
        assertEquals("Hologram created.", type(back, "/holo create rules"));
        restart();
        // Both names are listed in alphabetical order, so the hologram made after the reload was
        // saved by the manager that is in use.
        assertEquals("Holograms: rules, welcome", type(back, "/holo list"));
    }

    @Test
    void hologramsWrittenInTheFileAreShownOnceAndKeptWhileTheirWorldIsNotLoaded() throws Exception {
        CraftPlayer admin = joinOp("Admin");
        server.disablePlugin(plugin);
        // The plugin is disabled before the file is written, so its own save on shutdown cannot
        // overwrite the hand-written entries; loading it again then reads them.
        Files.writeString(new File(plugin.getDataFolder(), "data/holograms.yml").toPath(), String.join("\n",
                "Rules:", "  world: world", "  x: 0.5", "  y: 65.0", "  z: 0.5", "  lines: [Rules]",
                "arena_top:", "  world: arena", "  x: 0.5", "  y: 65.0", "  z: 0.5", "  lines: [Arena]", ""));
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        admin.move(spawnPlus(10, 0));
        // The move plus two ticks lets a view update run, and "Rules" must appear only once even
        // though both the load and the update could show it.
        server.tick(2);
        assertEquals(List.of("Rules"), shown(admin));

        // One in a world not loaded yet stays in the file over saves, and is there once the world is
        assertEquals("Hologram created.", type(admin, "/holo create welcome"));
        server.createWorld("arena");
        restart();
        // The key written as "Rules" is listed as "rules". arena_top, whose world did not exist at
        // load time, was kept through the saves and is there after the restart.
        assertEquals("Holograms: arena_top, rules, welcome", type(admin, "/holo list"));
    }

    @Test
    void onlyPlayersInRangeWithThePermissionSeeAHologramAndClickItsLines() throws Exception {
        CraftPlayer op = joinOp("Admin");
        CraftPlayer guest = join("Guest");
        server.disablePlugin(plugin);
        // The permission condition makes the hologram visible only to players who hold
        // aiols.holo.use. The click fields make its line run "holo list" as the player who clicks
        // it.
        Files.writeString(new File(plugin.getDataFolder(), "data/holograms.yml").toPath(), String.join("\n",
                "rules:", "  world: world", "  x: 0.5", "  y: 65.0", "  z: 0.5",
                "  conditions: {permission: aiols.holo.use}",
                "  lines:", "  - {text: '&eRules', click-type: RUN_COMMAND, click-value: holo list}", ""));
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        assertEquals(List.of("Rules"), shown(op));
        assertEquals(List.of(), shown(guest));

        // Looking at the line and clicking runs its action; a player who cannot see it clicks nothing
        Location spot = spawnPlus(0, 3);
        // Both players stand 3 blocks along z from spawn and look back toward the hologram. The
        // pitch is set so the gaze starts at the eyes (the location plus eye height) and points at
        // y 65, the height of the line.
        spot.setDirection(new Vector(0, 65.0 - spot.getY() - op.getEyeLocation().subtract(op.getLocation()).getY(), -3));
        op.teleport(spot);
        guest.teleport(spot);
        server.tick(1);
        // Messages are cleared so only the output of the click's "holo list" is checked.
        op.clearMessages();
        op.interact(Action.LEFT_CLICK_AIR, null);
        assertEquals(List.of("Holograms: rules"), op.getMessages());
        guest.interact(Action.LEFT_CLICK_AIR, null);
        assertEquals(List.of(), guest.getMessages());

        // Walking out of range (48 blocks) despawns it on the next tick, walking back spawns it again
        op.move(spawnPlus(60, 0));
        server.tick(1);
        assertEquals(List.of(), shown(op));
        op.move(spawnPlus(40, 0));
        server.tick(1);
        assertEquals(List.of("Rules"), shown(op));
        // Another world: not shown
        op.teleport(server.createWorld("nether").getSpawnLocation());
        server.tick(1);
        assertEquals(List.of(), shown(op));

        // Only the create sub-command is open to holo.use; none to players without either permission
        assertEquals("You do not have permission.", type(guest, "/holo addline rules x"));
        assertEquals("You do not have permission.", type(guest, "/holo create mine"));
    }

    @Test
    void leaderboardAndCountdownHologramsKeepThemselvesUpToDate() throws Exception {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer carl = join("Carl");
        CraftPlayer bob = join("Bob");
        type(admin, "/holo create coins_top");
        type(admin, "/holo create kills_top");
        // The countdown target is three seconds ahead. withNano(0) keeps fractional seconds out of
        // the ISO text passed as the argument.
        type(admin, "/holo create countdown " + LocalDateTime.now().withNano(0).plusSeconds(3));
        List<String> names = shown(admin);
        assertEquals(List.of("TOP COINS", "1. -"), names.subList(0, 2));
        // Each board takes 11 names (a title and ten rows), so coins_top fills indices 0 to 10 and
        // kills_top starts at 11.
        assertEquals(List.of("TOP KILLS", "1. -"), names.subList(11, 13));
        // The countdown text at index 24 may read one or two seconds left, depending on how much
        // time has passed since creation.
        assertTrue(names.get(24).matches("00d 00h 00m 0[12]s"), names.get(24));
        assertEquals("Cannot edit dynamic hologram lines.", type(admin, "/holo addline kills_top x"));
        assertEquals("Invalid datetime. Example: 2026-04-01T18:00:00", type(admin, "/holo create timer 2020-13-01"));

        // Coin balances and PvP kills (the killer's PLAYER_KILLS statistic) fill the boards
        type(admin, "/eco give Carl coins 500");
        type(admin, "/eco give Bob coins 70");
        bob.damage(100, carl);
        bob.damage(100, carl);
        // Two hits of 100 damage kill Bob twice, and the 220 ticks let the boards refresh from the
        // balances and statistics.
        server.tick(220);
        names = shown(admin);
        assertEquals(List.of("1. Carl - 500", "2. Bob - 70", "3. -"), names.subList(1, 4));
        assertEquals(List.of("1. Carl - 2", "2. -"), names.subList(12, 14));
        type(admin, "/eco give Bob coins 1000");
        server.tick(100);
        // Bob's 70 plus 1000 coins makes 1070, which the board shortens to 1.07k and ranks above
        // Carl's 500.
        assertEquals(List.of("1. Bob - 1.07k", "2. Carl - 500"), shown(admin).subList(1, 3));

        // Sleeping past the three-second target and ticking once more lets the countdown switch to
        // its live text.
        Thread.sleep(3100);
        server.tick(20);
        assertEquals("EVENT LIVE!", shown(admin).get(24));
    }
}
