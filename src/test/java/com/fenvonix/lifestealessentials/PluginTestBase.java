package com.fenvonix.lifestealessentials;

import com.fenvonix.lifestealessentials.core.Module;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder and loads the plug-in from plugin.yml, as the host does.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path root;
    protected CraftServer server;
    protected LifestealEssentialsPlugin plugin;

    @BeforeEach
    void startServer() {
        server = new CraftServer(root.toFile());
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Disables the plug-in (saving its data) and loads it again from plugin.yml; players stay online. */
    protected void restart() {
        server.disablePlugin(plugin);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
    }

    protected CraftPlayer join(String name) {
        CraftPlayer player = server.join(name);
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
        player.clearMessages();
        player.chat(line);
        return String.join("\n", player.getMessages());
    }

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
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    protected double money(CraftPlayer player) {
        return module(CurrencyModule.class).getCurrencyManager().get(player.getUniqueId(), CurrencyType.MONEY);
    }

    protected void setMoney(CraftPlayer player, double amount) {
        module(CurrencyModule.class).getCurrencyManager().set(player.getUniqueId(), CurrencyType.MONEY, amount);
    }
}
