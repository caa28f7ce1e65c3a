/*
 * Wires the currency system into the server: on enable it uses YAML storage when the plugin has no
 * player database and database storage otherwise, builds a CurrencyManager, loads stored balances,
 * registers join and quit handlers and loads anyone already online. Joins reload a player's
 * balances from storage and quits save them; disable unregisters the handlers, saves everything
 * and drops the manager. The public command methods check a permission, resolve an online target,
 * parse the amount with NumberFormatUtil.parseCompactAmount and then call the manager, reporting
 * each refusal to the sender in chat.
 */
package com.fenvonix.lifestealessentials.currency;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.settings.SettingType;
import com.fenvonix.lifestealessentials.settings.SettingsModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.NumberFormatUtil;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CurrencyModule extends AbstractModule implements Listener {
    /**
     * Null before onEnable and after onDisable; the command and event methods expect it to be set.
     */
    private CurrencyManager currencyManager;

    public CurrencyModule(LifestealEssentialsPlugin plugin) { super(plugin); }

    @Override
    public String getName() { return "currency"; }

    @Override
    protected void onEnable() {
        PlayerDataDatabase database = plugin.getPlayerDataDatabase();
        CurrencyStorage storage = database == null ? new YamlCurrencyStorage(plugin) : new DbCurrencyStorage(plugin, database);
        currencyManager = new CurrencyManager(storage);
        currencyManager.loadAll();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online, for example after a plugin reload, get no join event, so their
        // balances are loaded here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            currencyManager.loadPlayer(online.getUniqueId());
        }
    }

    @Override
    protected void onDisable() {
        // Unregistering first stops join and quit handlers from reaching a manager that is about
        // to be set to null.
        HandlerList.unregisterAll(this);
        if (currencyManager != null) {
            currencyManager.saveAll();
            currencyManager = null;
        }
    }

    public CurrencyManager getCurrencyManager() { return currencyManager; }

    public void sendBalances(Player player) {
        if (!player.hasPermission("aiols.money.use")) {
            ColorUtil.send(player, "<red>You do not have permission.");
            return;
        }
        double money = currencyManager.get(player.getUniqueId(), CurrencyType.MONEY);
        double coins = currencyManager.get(player.getUniqueId(), CurrencyType.COINS);
        double shards = currencyManager.get(player.getUniqueId(), CurrencyType.SHARDS);
        ColorUtil.send(player, "§aMoney: $" + currencyManager.format(CurrencyType.MONEY, money));
        ColorUtil.send(player, "§6Coins: " + currencyManager.format(CurrencyType.COINS, coins));
        ColorUtil.send(player, "§dShards: " + currencyManager.format(CurrencyType.SHARDS, shards));
    }

    public void pay(Player sender, String targetName, String amountRaw, CurrencyType type) {
        if (!sender.hasPermission("aiols.money.pay")) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return;
        }

        // Only an exact name match among online players is accepted.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            ColorUtil.send(sender, "<red>Target player is not online.");
            return;
        }

        // Checked here for a clear message; transfer would also refuse equal ids.
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            ColorUtil.send(sender, "<red>You cannot pay yourself.");
            return;
        }

        double amount;
        try {
            amount = NumberFormatUtil.parseCompactAmount(amountRaw);
        } catch (IllegalArgumentException ex) {
            // The parser's own exception message is shown, followed by a hint about suffixes.
            ColorUtil.send(sender, "<red>" + ex.getMessage() + " Use k/m/b/t (e.g. 1.5k).");
            return;
        }

        // transfer returns false for a non-positive or non-finite amount as well as for a short
        // balance, and this one message covers both.
        if (!currencyManager.transfer(sender.getUniqueId(), target.getUniqueId(), type, amount)) {
            ColorUtil.send(sender, "<red>Transaction failed. Check amount and balance.");
            return;
        }

        GuiSound.tradeSuccess(sender);
        GuiSound.tradeSuccess(target);

        // format applies the same rounding transfer used, so the message matches what moved, e.g.
        // 5.678 MONEY shows as 5.68.
        String formatted = currencyManager.format(type, amount);
        // Each side's message depends on that player's own setting; the sounds play either way.
        if (isPaymentMessageEnabled(sender)) {
            ColorUtil.send(sender, "<green>Paid <white>" + type.symbol() + formatted + " <green>to <white>" + target.getName() + "<green>.");
        }
        if (isPaymentMessageEnabled(target)) {
            ColorUtil.send(target, "<green>You received <white>" + type.symbol() + formatted + " <green>from <white>" + sender.getName() + "<green>.");
        }
    }

    public void eco(CommandSender sender, String[] args) {
        if (!sender.hasPermission("aiols.currency.admin")) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return;
        }

        // Exactly four arguments: action, player, currency type, amount.
        if (args.length != 4) {
            ColorUtil.send(sender, "<yellow>Usage: /eco <give|take|set> <player> <type> <amount>");
            return;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            ColorUtil.send(sender, "<red>Target player is not online.");
            return;
        }

        CurrencyType type;
        try {
            // Case-insensitive match on the enum names, e.g. "shards" resolves to SHARDS; any
            // other word throws and is reported.
            type = CurrencyType.valueOf(args[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            ColorUtil.send(sender, "<red>Currency type must be MONEY, COINS, or SHARDS.");
            return;
        }

        double amount;
        try {
            // The amount is parsed before the action is checked, so an unknown action with a bad
            // amount reports the amount error.
            amount = NumberFormatUtil.parseCompactAmount(args[3]);
        } catch (IllegalArgumentException ex) {
            ColorUtil.send(sender, "<red>" + ex.getMessage() + " Use k/m/b/t (e.g. 1.5k).");
            return;
        }

        switch (action) {
            case "give" -> {
                currencyManager.deposit(target.getUniqueId(), type, amount);
                ColorUtil.send(sender, "<green>Added <white>" + type.symbol() + currencyManager.format(type, amount) + " <green>to <white>" + target.getName() + "<green>.");
            }
            case "take" -> {
                // withdraw refuses an insufficient balance or an invalid amount and then changes
                // nothing.
                if (!currencyManager.withdraw(target.getUniqueId(), type, amount)) {
                    ColorUtil.send(sender, "<red>Could not take funds (invalid amount or insufficient balance).");
                    return;
                }
                ColorUtil.send(sender, "<green>Removed <white>" + type.symbol() + currencyManager.format(type, amount) + " <green>from <white>" + target.getName() + "<green>.");
            }
            case "set" -> {
                // set clamps the value, so an amount above one trillion stores one trillion.
                currencyManager.set(target.getUniqueId(), type, amount);
                ColorUtil.send(sender, "<green>Set <white>" + target.getName() + "<green> " + type.displayName() + " to <white>" + type.symbol() + currencyManager.format(type, amount) + "<green>.");
            }
            default -> ColorUtil.send(sender, "<yellow>Usage: /eco <give|take|set> <player> <type> <amount>");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Replaces any in-memory balances with what storage holds for this player.
        currencyManager.loadPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Saves only this player's copy; other changes reach storage through the queued snapshot
        // saves.
        currencyManager.savePlayer(event.getPlayer().getUniqueId());
    }

    /**
     * The first enabled SettingsModule decides through its PAYMENT_SENDING setting; with none
     * enabled, messages are always sent.
     */
    private boolean isPaymentMessageEnabled(Player player) {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof SettingsModule settingsModule && settingsModule.isEnabled()) {
                return settingsModule.isEnabled(player, SettingType.PAYMENT_SENDING);
            }
        }
        return true;
    }
}
