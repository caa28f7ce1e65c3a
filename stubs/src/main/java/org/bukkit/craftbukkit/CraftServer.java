// Stand-in for the host's server: loads plugin.yml plug-ins, keeps worlds and players, routes commands, runs ticks.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.scoreboard.CraftScoreboardManager;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

public final class CraftServer implements Server {
    public static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private record Ban(String reason, Date expires) {
    }

    private final File root;
    private final Thread mainThread = Thread.currentThread();
    private final CommandMap commandMap = new CommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> known = new LinkedHashMap<>();
    private final Map<UUID, Ban> bans = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private ScoreboardManager scoreboardManager;
    /**
     * Fixed at 20 here; the real server reads its player limit from its configuration.
     */
    private final int maxPlayers = 20;

    public CraftServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        createWorld("world");
    }

    // ---- plug-ins

    /** Reads plugin.yml from the class path, creates its main class, registers its commands and permissions, enables it. */
    public JavaPlugin loadPlugin() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null || loader.getResource("plugin.yml") == null) {
            loader = CraftServer.class.getClassLoader();
        }
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), e);
        }
        plugin.init(this, description, new File(new File(root, "plugins"), description.getName()), loader);
        pluginManager.addPlugin(plugin);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Object aliases = spec.get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                command.setAliases(List.of(String.valueOf(aliases)));
            }
            if (spec.get("permission") != null) {
                command.setPermission(String.valueOf(spec.get("permission")));
            }
            if (spec.get("usage") != null) {
                command.setUsage(String.valueOf(spec.get("usage")));
            }
            commandMap.register(description.getName(), command);
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getPermissions().entrySet()) {
            Object value = entry.getValue() == null ? null : entry.getValue().get("default");
            pluginManager.addPermissionDefault(entry.getKey(), value == null ? "op" : String.valueOf(value));
        }
        enablePlugin(plugin);
        return plugin;
    }

    private void enablePlugin(JavaPlugin plugin) {
        // Only runtime exceptions and linkage errors are caught here, while Bukkit's plug-in
        // loader catches any Throwable thrown on enable.
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
        commandMap.unregister(plugin);
    }

    /** Stops the server as Paper does: plug-ins are disabled (last loaded first), then players are disconnected. */
    public void shutdown() {
        List<Plugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
        for (CraftPlayer player : new ArrayList<>(online.values())) {
            quit(player);
        }
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    // ---- ticks and worlds

    /** Advances the server n ticks: worlds tick (time, weather), online players' play time grows, due tasks run. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (CraftWorld world : worlds.values()) {
                world.tick();
            }
            for (CraftPlayer player : online.values()) {
                player.tickPlayTime();
            }
            scheduler.tick();
        }
    }

    public CraftWorld createWorld(String name) {
        CraftWorld world = worlds.get(name);
        if (world == null) {
            world = new CraftWorld(name);
            worlds.put(name, world);
            pluginManager.callEvent(new WorldLoadEvent(world));
        }
        return world;
    }

    public CraftWorld getDefaultWorld() {
        return worlds.values().iterator().next();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    // ---- players

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player logs in: UUID from the name; back where they logged out, or at the default world's spawn. */
    public CraftPlayer join(String name) {
        return join(name, offlineUuid(name));
    }

    /** A player logs in with the UUID their proxy gave them (Floodgate: upper half zero for Bedrock players). */
    public CraftPlayer join(String name, UUID id) {
        // Joining here checks no player limit or whitelist and fires no login event, while the
        // real server can refuse a login at that stage.
        if (online.containsKey(id)) {
            return online.get(id);
        }
        // A ban makes join throw IllegalStateException here, whereas the real server refuses the
        // connection with a kick message.
        if (isBanned(id)) {
            Ban ban = bans.get(id);
            throw new IllegalStateException(name + " is banned: " + ban.reason());
        }
        CraftPlayer previous = known.get(id);
        CraftPlayer player = new CraftPlayer(this, id, name,
                previous != null ? previous.getLocation() : getDefaultWorld().getSpawnLocation(), previous);
        known.put(id, player);
        online.put(id, player);
        ((CraftWorld) player.getWorld()).addEntity(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
        return player;
    }

    public void quit(Player player) {
        ((CraftPlayer) player).disconnect(Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
    }

    /** Host side of a disconnect: drops the player from the online list (CraftPlayer fires the events). */
    public void removeOnline(CraftPlayer player) {
        online.remove(player.getUniqueId(), player);
    }

    public void ban(UUID id, String reason, Date expires) {
        bans.put(id, new Ban(reason, expires));
    }

    public boolean isBanned(UUID id) {
        Ban ban = bans.get(id);
        if (ban != null && ban.expires() != null && ban.expires().before(new Date())) {
            bans.remove(id);
            return false;
        }
        return ban != null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        CraftPlayer player = known.get(id); // every online player is also the latest known one
        return player != null ? player : new CraftOfflinePlayer(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (CraftPlayer knownPlayer : known.values()) {
            if (knownPlayer.getName().equalsIgnoreCase(name)) {
                return knownPlayer;
            }
        }
        // Unknown names always get the offline-mode UUID here, while the real server in online
        // mode looks the profile up.
        return new CraftOfflinePlayer(offlineUuid(name), name);
    }

    // ---- commands and text

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    public CraftConsoleCommandSender getConsole() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        Command command = parts.length == 0 ? null : commandMap.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            java.util.logging.Logger.getLogger("Minecraft").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        broadcast(message);
    }

    @Override
    public int broadcast(Component message) {
        for (CraftPlayer player : online.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return online.size();
    }

    // ---- the rest of the host

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The host is tick-driven, not timed: it always runs at the nominal 20 ticks per second. */
    @Override
    public double[] getTPS() {
        return new double[] {20.0, 20.0, 20.0};
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        if (scoreboardManager == null) {
            scoreboardManager = new CraftScoreboardManager();
        }
        return scoreboardManager;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** Every boss bar created through the server, oldest first. */
    public List<BossBar> getBossBars() {
        return bossBars;
    }
}
