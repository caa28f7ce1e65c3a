/*
 * Starts the plugin by building the shared services, registering the feature modules in a fixed
 * order and enabling them. It then attaches executors and tab completers to the commands and
 * starts the player location tracker. Shutdown runs the other way: modules are disabled
 * last-registered first, then the tracker, database and data manager are closed, each checked for
 * null. reloadPlugin cycles the modules around a config reload and rebinds the commands whose
 * executors capture config or module state. Other classes reach the shared services through the
 * getters.
 */
package com.fenvonix.lifestealessentials;

import com.fenvonix.lifestealessentials.afk.AfkModule;
import com.fenvonix.lifestealessentials.auction.AuctionModule;
import com.fenvonix.lifestealessentials.bounty.BountyModule;
import com.fenvonix.lifestealessentials.chat.ChatHoverModule;
import com.fenvonix.lifestealessentials.coinshop.CoinShopModule;
import com.fenvonix.lifestealessentials.combat.CombatModule;
import com.fenvonix.lifestealessentials.command.AuctionCommand;
import com.fenvonix.lifestealessentials.command.CommandGuardListener;
import com.fenvonix.lifestealessentials.command.LinkCommand;
import com.fenvonix.lifestealessentials.command.LsEssentialsCommand;
import com.fenvonix.lifestealessentials.command.ShopCommand;
import com.fenvonix.lifestealessentials.command.SimpleTabCompleter;
import com.fenvonix.lifestealessentials.core.ConfigManager;
import com.fenvonix.lifestealessentials.core.DataManager;
import com.fenvonix.lifestealessentials.core.Module;
import com.fenvonix.lifestealessentials.core.ModuleManager;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;
import com.fenvonix.lifestealessentials.core.PlayerLocationTracker;
import com.fenvonix.lifestealessentials.core.TransactionManager;
import com.fenvonix.lifestealessentials.crate.CrateModule;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.dailyrewards.DailyRewardsModule;
import com.fenvonix.lifestealessentials.display.DisplayModule;
import com.fenvonix.lifestealessentials.hologram.HologramCommand;
import com.fenvonix.lifestealessentials.hologram.HologramModule;
import com.fenvonix.lifestealessentials.home.HomeCommand;
import com.fenvonix.lifestealessentials.home.HomeManager;
import com.fenvonix.lifestealessentials.leaderboard.LeaderboardModule;
import com.fenvonix.lifestealessentials.lifesteal.LifestealModule;
import com.fenvonix.lifestealessentials.menu.MainMenuModule;
import com.fenvonix.lifestealessentials.orders.OrdersModule;
import com.fenvonix.lifestealessentials.performance.PerformanceModule;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.scoreboard.ScoreboardModule;
import com.fenvonix.lifestealessentials.sellgui.SellGuiModule;
import com.fenvonix.lifestealessentials.settings.SettingsModule;
import com.fenvonix.lifestealessentials.shardshop.ShardShopModule;
import com.fenvonix.lifestealessentials.shop.ShopModule;
import com.fenvonix.lifestealessentials.sleep.SleepModule;
import com.fenvonix.lifestealessentials.spawn.SpawnModule;
import com.fenvonix.lifestealessentials.team.TeamModule;
import com.fenvonix.lifestealessentials.tpa.TpaModule;
import com.fenvonix.lifestealessentials.vault.VaultModule;
import com.fenvonix.lifestealessentials.welcome.WelcomeModule;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server loads: wires the core services, the modules and the commands.
 */
public class LifestealEssentialsPlugin extends JavaPlugin {

    /**
     * Each name here goes to the one LsEssentialsCommand instance with one shared
     * SimpleTabCompleter, so a single executor handles all of them; a name that getCommand cannot
     * find only produces a warning in bind.
     */
    private static final List<String> ESSENTIALS_COMMANDS = List.of(
            "aiols", "eco", "vault", "coinshop", "shardshop", "money", "coins", "shards", "bal", "pay", "paycoins",
            "payshards", "hearts", "tpa", "tpahere", "tpaccept", "tpdeny", "sell", "reward");

    /**
     * These fields are assigned in onEnable and stay null until then, which is why onDisable tests
     * each one before using it.
     */
    private DataManager dataManager;
    private TransactionManager transactionManager;
    private ConfigManager configManager;
    private PlayerDataDatabase playerDataDatabase;
    private ModuleManager moduleManager;
    private PlayerLocationTracker locationTracker;

    @Override
    public void onEnable() {
        // The services are created before any module is registered, so they already exist when
        // modules are enabled and read them through the getters.
        dataManager = new DataManager(this);
        transactionManager = new TransactionManager();
        configManager = new ConfigManager(this);
        // open is a static factory, and its result is closed in onDisable.
        playerDataDatabase = PlayerDataDatabase.open(this);
        moduleManager = new ModuleManager();

        // Order matters: modules look up the ones registered before them when they enable.
        moduleManager.register(new CurrencyModule(this));
        moduleManager.register(new CombatModule(this));
        moduleManager.register(new RankModule(this));
        moduleManager.register(new LifestealModule(this));
        moduleManager.register(new SettingsModule(this));
        moduleManager.register(new ShardShopModule(this));
        moduleManager.register(new CoinShopModule(this));
        moduleManager.register(new VaultModule(this));
        moduleManager.register(new ChatHoverModule(this));
        moduleManager.register(new TeamModule(this));
        moduleManager.register(new HologramModule(this));
        moduleManager.register(new DisplayModule(this));
        moduleManager.register(new LeaderboardModule(this));
        moduleManager.register(new BountyModule(this));
        moduleManager.register(new OrdersModule(this));
        moduleManager.register(new AuctionModule(this));
        moduleManager.register(new ShopModule(this));
        moduleManager.register(new SellGuiModule(this));
        moduleManager.register(new SpawnModule(this));
        moduleManager.register(new TpaModule(this));
        moduleManager.register(new CrateModule(this));
        moduleManager.register(new DailyRewardsModule(this));
        moduleManager.register(new WelcomeModule(this));
        moduleManager.register(new AfkModule(this));
        moduleManager.register(new SleepModule(this));
        moduleManager.register(new PerformanceModule(this));
        moduleManager.register(new ScoreboardModule(this));
        moduleManager.register(new MainMenuModule(this));
        // Modules are enabled in registration order before commands are bound, because
        // bindHologramCommand reads the hologram module's manager.
        moduleManager.enableAll();

        bindCommands();
        // The guard listener is registered only here, so reloadPlugin does not add a second copy.
        getServer().getPluginManager().registerEvents(new CommandGuardListener(), this);
        // The tracker starts after the modules are enabled; onDisable shuts it down after the
        // modules and before the database is closed.
        locationTracker = new PlayerLocationTracker(this);
        locationTracker.start();
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped part way and left later fields unset.
        if (moduleManager != null) {
            // Modules are disabled before the tracker, database and data manager are closed.
            moduleManager.disableAll();
        }
        if (locationTracker != null) {
            locationTracker.shutdown();
        }
        if (playerDataDatabase != null) {
            playerDataDatabase.close();
        }
        if (dataManager != null) {
            dataManager.shutdown();
        }
    }

    /**
     * Binds every command once on enable. AuctionCommand, ShopCommand and HomeCommand also act as
     * their own tab completers; reloadPlugin rebinds only the link and hologram commands.
     */
    private void bindCommands() {
        AuctionCommand auctionCommand = new AuctionCommand(this);
        bind("ah", auctionCommand, auctionCommand);
        ShopCommand shopCommand = new ShopCommand(this);
        bind("shop", shopCommand, shopCommand);

        LsEssentialsCommand essentials = new LsEssentialsCommand(this);
        SimpleTabCompleter completer = new SimpleTabCompleter();
        for (String name : ESSENTIALS_COMMANDS) {
            bind(name, essentials, completer);
        }

        bindLinkCommands();

        // One HomeManager and one HomeCommand serve all four home commands, so pending teleports
        // and cooldowns are shared across them.
        HomeCommand homeCommand = new HomeCommand(new HomeManager(this));
        for (String name : List.of("sethome", "home", "delhome", "homes")) {
            bind(name, homeCommand, homeCommand);
        }
        bindHologramCommand();
    }

    /**
     * Builds a new LinkCommand for each link from its header, call-to-action and url keys in
     * config.yml; it is called again on reload so edited texts take effect. Passing a null
     * completer leaves the command's tab completer as it was.
     */
    private void bindLinkCommands() {
        FileConfiguration config = configManager.get("config.yml");
        bind("discord", new LinkCommand(config.getString("links.discord.header", ""),
                config.getString("links.discord.cta", ""), config.getString("links.discord.url", "")), null);
        bind("store", new LinkCommand(config.getString("links.store.header", ""),
                config.getString("links.store.cta", ""), config.getString("links.store.url", "")), null);
    }

    /**
     * Searches the registered modules for the hologram module and binds /holo only when its
     * manager is non-null; otherwise this call leaves /holo as it was.
     */
    private void bindHologramCommand() {
        for (Module module : moduleManager.getModules()) {
            if (module instanceof HologramModule hologramModule && hologramModule.getManager() != null) {
                HologramCommand hologramCommand = new HologramCommand(this, hologramModule.getManager());
                bind("holo", hologramCommand, hologramCommand);
            }
        }
    }

    /**
     * getCommand returns null for a name the plugin does not declare; that case is logged and
     * skipped rather than thrown. A null completer leaves the command's existing completer
     * unchanged.
     */
    private void bind(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        if (completer != null) {
            command.setTabCompleter(completer);
        }
    }

    /**
     * Disable every module, re-read the configs and enable them again.
     */
    public void reloadPlugin() {
        // Modules are disabled before the configs are re-read, and enableAll runs afterwards so
        // modules start with the new values.
        moduleManager.disableAll();
        configManager.reloadAll();
        moduleManager.enableAll();
        // These executors capture config text or the hologram manager when they are constructed,
        // so they are rebuilt after the modules come back up.
        bindLinkCommands();
        bindHologramCommand();
    }

    /**
     * Forwards the invalidation to every registered ChatHoverModule and does nothing if none is
     * registered.
     */
    public void invalidateChatCache(UUID uuid) {
        for (Module module : moduleManager.getModules()) {
            if (module instanceof ChatHoverModule chatModule) {
                chatModule.invalidate(uuid);
            }
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public PlayerDataDatabase getPlayerDataDatabase() {
        return playerDataDatabase;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
}
