package com.fenvonix.lifestealessentials;

import com.fenvonix.lifestealessentials.core.Module;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder and loads the plug-in from plugin.yml, as the host does.
 */
public abstract class PluginTestBase {

    /**
     * JUnit gives each test a new folder, so configs and data files never carry over from one test
     * to another.
     */
    @TempDir
    protected Path root;
    protected CraftServer server;
    protected LifestealEssentialsPlugin plugin;

    @BeforeEach
    void startServer() {
        server = new CraftServer(root.toFile());
        // This cast holds only while plugin.yml names LifestealEssentialsPlugin as its main class.
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Disables the plug-in (saving its data) and loads it again from plugin.yml; players stay online. */
    protected void restart() {
        // After this, plugin is a new instance. Anything taken from the old one, such as a module
        // reference, must be fetched again.
        server.disablePlugin(plugin);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
    }

    protected CraftPlayer join(String name) {
        CraftPlayer player = server.join(name);
        // Join greetings are cleared so they cannot satisfy later assertions. Use server.join to
        // inspect them.
        player.clearMessages();
        return player;
    }

    protected CraftPlayer joinOp(String name) {
        CraftPlayer player = join(name);
        player.setOp(true);
        return player;
    }

    /** Types a command or chat line and returns everything the player was sent for it, one message a line. */
    protected String type(CraftPlayer player, String line) {
        // Messages are cleared first so only replies to this line are returned. Anything that
        // arrives on a later tick is not included.
        player.clearMessages();
        player.chat(line);
        return String.join("\n", player.getMessages());
    }

    /** Clicks a slot of the open GUI and returns everything the player was sent for it, one message a line. */
    protected static String press(CraftPlayer player, int slot) {
        // Messages are cleared first, as in type(), so only the replies to this click are
        // returned.
        player.clearMessages();
        player.click(slot);
        return String.join("\n", player.getMessages());
    }

    /**
     * This looks up modules on the current plugin each call, so it still works after restart(). It
     * throws if no module is of the given type.
     */
    protected <T extends Module> T module(Class<T> type) {
        for (Module module : plugin.getModuleManager().getModules()) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new IllegalStateException("No module " + type.getSimpleName());
    }

    protected Location at(double x, double y, double z) {
        return new Location(server.getDefaultWorld(), x, y, z);
    }

    /** The plain title of the inventory the player has open. */
    protected static String title(CraftPlayer player) {
        return PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().title());
    }

    /** How many items of a material the player carries. */
    protected static int count(CraftPlayer player, Material material) {
        return count(player.getInventory(), material);
    }

    /**
     * Empty slots are skipped. Amounts are added up across every stack of the material.
     */
    protected static int count(Inventory inventory, Material material) {
        int total = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /** The lore lines of the item in a slot of the open GUI, plain, one a line. */
    protected static String lore(CraftPlayer player, int slot) {
        // The slot must hold an item whose meta has lore.
        List<Component> lines = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore();
        return String.join("\n", lines.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
    }

    /** The first part of a message, depth first, that passes the test; null if none does. */
    protected static Component findPart(Component root, Predicate<Component> test) {
        // The part itself is tested before its children, so an outer match wins over an inner one.
        if (test.test(root)) {
            return root;
        }
        for (Component child : root.children()) {
            Component found = findPart(child, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected double balance(CraftPlayer player, CurrencyType type) {
        // This reads the balance straight from the currency manager without sending any command.
        return module(CurrencyModule.class).getCurrencyManager().get(player.getUniqueId(), type);
    }

    protected double money(CraftPlayer player) {
        return balance(player, CurrencyType.MONEY);
    }

    protected void setMoney(CraftPlayer player, double amount) {
        module(CurrencyModule.class).getCurrencyManager().set(player.getUniqueId(), CurrencyType.MONEY, amount);
    }
}
