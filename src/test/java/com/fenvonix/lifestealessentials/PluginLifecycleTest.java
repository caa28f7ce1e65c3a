/*
 * Drives the plug-in's whole lifecycle through the server that PluginTestBase starts fresh in a
 * temporary folder for each test. Enabling brings up every module and writes the config files and
 * the player data store. Disabling stops the modules and takes their commands away. Reload picks
 * up edited files only when an operator runs it. A command guard hides plugin lists and unknown
 * commands. A player's last location is saved and restored across a restart.
 */
package com.fenvonix.lifestealessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.core.Module;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends PluginTestBase {

    /**
     * The whole reply the guard sends; assertEquals compares the full output of type(), so any
     * extra message for a guarded command fails the test.
     */
    private static final String GUARD = "✘ Error | No such command.";

    @Test
    void enablesEveryModuleAndWritesItsConfigs() {
        assertTrue(plugin.isEnabled());
        // The module name is the assertion message, so a failure says which module stayed
        // disabled.
        for (Module module : plugin.getModuleManager().getModules()) {
            assertTrue(module.isEnabled(), module.getName());
        }
        // playerdata.db is in the list, so enabling must also create the player data store on
        // disk, not only the YAML files.
        for (String name : new String[] {"config.yml", "messages.yml", "sellgui.yml", "shop.yml", "lifesteal.yml",
                "player-rewards.yml", "playerdata.db"}) {
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
    }

    @Test
    void disableStopsEveryModuleAndItsCommands() {
        // An operator is used so that the unknown-command reply below cannot be a permission
        // refusal.
        CraftPlayer admin = joinOp("Admin");

        server.disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        for (Module module : plugin.getModuleManager().getModules()) {
            assertFalse(module.isEnabled(), module.getName());
        }
        // The server's own unknown-command text, rather than GUARD, shows the plug-in's commands
        // and its guard are both gone after disable.
        assertEquals(CraftServer.UNKNOWN_COMMAND, type(admin, "/spawn"));
    }

    @Test
    void reloadReadsEditedConfigsOnlyForAdmins() throws IOException {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer player = join("Bob");
        File messages = new File(plugin.getDataFolder(), "messages.yml");
        // Both files are overwritten while the plug-in runs; nothing changes until a reload reads
        // them.
        Files.writeString(messages.toPath(), "first-join-welcome:\n  lines:\n    - \"<gold>Fresh welcome %player%\"\n");
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "links:\n  discord:\n"
                + "    header: New Discord\n    cta: Hop in\n    url: https://discord.example/new\n  store:\n"
                + "    header: New store\n    cta: Shop now\n    url: https://store.example/new\n");

        // A non-operator gets no output at all, and Carol's first join still lacks the new
        // welcome, so the edit was not applied.
        assertEquals("", type(player, "/aiols reload"));
        assertFalse(firstJoinMessages("Carol").contains("Fresh welcome Carol"));

        assertEquals("Reloaded LifestealEssentials.", type(admin, "/aiols reload"));
        // A new name is used each time so that every join counts as a first join and sends the
        // welcome.
        assertTrue(firstJoinMessages("Dave").contains("Fresh welcome Dave"));
        String discord = type(player, "/discord");
        // type() joins messages with newlines, so this checks header, link line and call-to-action
        // arrive as three messages in that order.
        assertTrue(discord.contains("New Discord\nLink • https://discord.example/new\nHop in"), discord);
        String store = type(player, "/store");
        assertTrue(store.contains("New store\nLink • https://store.example/new\nShop now"), store);
        // Reloading must leave every module enabled.
        for (Module module : plugin.getModuleManager().getModules()) {
            assertTrue(module.isEnabled(), module.getName());
        }
    }

    @Test
    void commandGuardBlocksPluginListAndUnknownCommands() {
        CraftPlayer player = join("Bob");
        // The short alias, the namespaced form and an unknown command with arguments all get the
        // same guard reply.
        assertEquals(GUARD, type(player, "/pl"));
        assertEquals(GUARD, type(player, "/bukkit:plugins"));
        assertEquals(GUARD, type(player, "/nosuchcommand arg"));
        // Operators are guarded too.
        assertEquals(GUARD, type(joinOp("Admin"), "/plugins"));
        // A real plug-in command still reaches its handler past the guard.
        assertTrue(type(player, "/bal").contains("Money: $"));
    }

    @Test
    void lastLocationIsRestoredOnRejoinAfterRestart() {
        CraftPlayer player = join("Bob");
        player.teleport(new Location(server.getDefaultWorld(), 300.5, 80, 25.5, 90f, 0f));
        server.quit(player);
        // Bob is offline across the restart, so his location must come from saved data, not
        // memory.
        restart();
        // Something else places the player at the world spawn when they log back in.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void onJoin(PlayerJoinEvent event) {
                event.getPlayer().teleport(server.getDefaultWorld().getSpawnLocation());
            }
        }, plugin);

        CraftPlayer back = join("Bob");
        // Right after joining Bob is still at spawn, so the restore does not happen inside the
        // join call itself.
        assertEquals(0, back.getLocation().getBlockX());
        // Twenty ticks let a delayed restore run.
        server.tick(20);
        assertEquals(300.5, back.getLocation().getX(), 1e-6);
        assertEquals(80, back.getLocation().getY(), 1e-6);
        assertEquals(25.5, back.getLocation().getZ(), 1e-6);
        assertEquals(90f, back.getLocation().getYaw(), 1e-4);
    }

    /**
     * Uses server.join instead of join() so the join messages are kept rather than cleared.
     */
    private String firstJoinMessages(String name) {
        return String.join("\n", server.join(name).getMessages());
    }
}
