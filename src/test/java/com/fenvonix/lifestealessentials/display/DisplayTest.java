/*
 * Exercises item displays through /display. The tests create, scale, spin, attach to a hologram,
 * detach, move and delete a display, then check what the world entity reflects after each step.
 * They also check who can see a display by distance, that it exists only while its chunk is
 * loaded, and that an entry in a world not yet loaded stays in data/displays.yml across saves.
 */
package com.fenvonix.lifestealessentials.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.hologram.HologramModule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DisplayTest extends PluginTestBase {

    /**
     * Copies the entity list so later world changes do not alter what a test is holding.
     */
    private List<ItemDisplay> displays() {
        return List.copyOf(server.getDefaultWorld().getEntitiesByClass(ItemDisplay.class));
    }

    @Test
    void displayCommandsSpawnScaleSpinAttachAndRemoveAnItemDisplay() {
        CraftPlayer admin = joinOp("Admin");
        assertEquals("Display created.", type(admin, "/display create gem DIAMOND"));
        // A bad material is refused, and no second display is made.
        assertEquals("Invalid material.", type(admin, "/display create bad NOT_A_THING"));
        ItemDisplay gem = displays().get(0);
        assertEquals(1, displays().size());
        assertEquals(Material.DIAMOND, gem.getItemStack().getType());

        assertEquals("Scale updated.", type(admin, "/display scale gem 2"));
        // Scale is set on all three axes.
        assertEquals(new Vector3f(2, 2, 2), gem.getTransformation().getScale());
        assertEquals("Scale must be a number.", type(admin, "/display scale gem big"));

        // After rotate, the left rotation keeps changing over ticks while the scale stays at 2.
        assertEquals("Rotation updated.", type(admin, "/display rotate gem 10"));
        Quaternionf before = gem.getTransformation().getLeftRotation();
        server.tick(4);
        Transformation spun = gem.getTransformation();
        assertNotEquals(before, spun.getLeftRotation());
        assertEquals(new Vector3f(2, 2, 2), spun.getScale());

        // Attached to a hologram, it follows the hologram when that moves
        assertEquals("Attach failed.", type(admin, "/display attach gem welcome"));
        type(admin, "/holo create welcome");
        assertEquals("Display attached.", type(admin, "/display attach gem welcome"));
        // The hologram is moved 20 blocks along x. Within two ticks the attached display has the
        // admin's block x.
        admin.teleport(admin.getLocation().add(20, 0, 0));
        type(admin, "/holo move welcome");
        server.tick(2);
        assertEquals(admin.getLocation().getBlockX(), displays().get(0).getLocation().getBlockX());
        // The hologram module off for a while: the attached display is kept, not deleted
        module(HologramModule.class).disable();
        server.tick(4);
        module(HologramModule.class).enable();
        assertEquals(1, displays().size());

        assertEquals("Display detached.", type(admin, "/display detach gem"));
        // Once detached, the display moves on its own to the admin's new z.
        admin.teleport(admin.getLocation().add(0, 0, 20));
        assertEquals("Display moved.", type(admin, "/display move gem"));
        assertEquals(admin.getLocation().getBlockZ(), displays().get(0).getLocation().getBlockZ());

        assertEquals("Display deleted.", type(admin, "/display delete gem"));
        assertTrue(displays().isEmpty());
        assertEquals("Display not found.", type(admin, "/display delete gem"));
        // Without permission, even creating is refused.
        assertEquals("You do not have permission.", type(join("Guest"), "/display create gem DIAMOND"));
    }

    @Test
    void aDisplayIsShownOnlyInRangeAndOnlyWhileItsChunkIsLoaded() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer far = join("Far");
        Location spot = admin.getLocation();
        // At 200 blocks Far cannot see the display. After moving to 10 blocks away, he can within
        // ten ticks.
        far.teleport(spot.clone().add(200, 0, 0));
        type(admin, "/display create gem DIAMOND");
        ItemDisplay gem = displays().get(0);
        assertTrue(admin.canSee(gem));
        assertFalse(far.canSee(gem));
        far.move(spot.clone().add(10, 0, 0));
        server.tick(10);
        assertTrue(far.canSee(gem));

        // Its chunk unloads: the display is gone and does not load the chunk again; it is back once the chunk loads
        CraftWorld world = server.getDefaultWorld();
        // Shifting by 4 turns a block coordinate into a chunk coordinate: block 19 gives chunk 1,
        // block -1 gives chunk -1.
        int chunkX = spot.getBlockX() >> 4;
        int chunkZ = spot.getBlockZ() >> 4;
        // Both players move away, so no player keeps the chunk loaded. The display must then be
        // gone without loading the chunk again, and it comes back once the admin returns.
        admin.teleport(spot.clone().add(200, 0, 0));
        far.teleport(spot.clone().add(200, 0, 0));
        world.unloadChunk(chunkX, chunkZ);
        server.tick(4);
        assertFalse(world.isChunkLoaded(chunkX, chunkZ));
        assertTrue(displays().isEmpty());
        admin.teleport(spot);
        server.tick(4);
        assertEquals(1, displays().size());
    }

    @Test
    void aDisplayInAWorldNotYetLoadedIsKeptOverSaves() throws Exception {
        CraftPlayer admin = joinOp("Admin");
        server.disablePlugin(plugin);
        // A display stored for the world arena, which does not exist yet when the plugin loads.
        Files.writeString(new File(plugin.getDataFolder(), "data/displays.yml").toPath(), String.join("\n",
                "arena_gem:", "  world: arena", "  x: 0.5", "  y: 65.0", "  z: 0.5", "  material: EMERALD", ""));
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        // Creating another display saves the file again; the arena entry must survive that, so
        // that after arena exists and the plugin restarts, arena_gem can be deleted.
        assertEquals("Display created.", type(admin, "/display create gem DIAMOND"));
        server.createWorld("arena");
        restart();
        assertEquals("Display deleted.", type(admin, "/display delete arena_gem"));
    }
}
