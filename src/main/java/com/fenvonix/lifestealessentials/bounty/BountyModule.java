/*
 * Tracks money bounties on players, keyed by the target's UUID, with each entry holding
 * per-contributor sums and a running total. Adding a bounty withdraws money from the setter
 * through the currency manager, merges the contribution, rewrites bounties.yml and pushes the new
 * total to leaderboard and hologram modules. When one player kills another, the victim's entry is
 * removed and its whole total is deposited to the killer. The in-memory map is loaded from the
 * file on enable and saved in full after each addition, each claim and on disable. Currency and
 * hologram managers are found among the enabled modules when first needed, then cached.
 */
package com.fenvonix.lifestealessentials.bounty;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.hologram.HologramManager;
import com.fenvonix.lifestealessentials.hologram.HologramModule;
import com.fenvonix.lifestealessentials.leaderboard.LeaderboardModule;
import com.fenvonix.lifestealessentials.leaderboard.LeaderboardPeriod;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class BountyModule extends AbstractModule implements Listener {

    /**
     * Outcome codes for addBounty, checked in declaration order; every status except SUCCESS
     * leaves the bounty map untouched.
     */
    public enum AddBountyStatus {
        SUCCESS,
        INVALID_TARGET,
        SELF_TARGET,
        INVALID_AMOUNT,
        ECONOMY_UNAVAILABLE,
        INSUFFICIENT_FUNDS
    }

    /**
     * addedAmount and newTotal are 0 for every status except SUCCESS.
     */
    public record AddBountyResult(AddBountyStatus status, double addedAmount, double newTotal) {
    }

    /**
     * Display snapshot built by getActiveBounties; names are resolved when the view is built, not
     * kept live.
     */
    public record BountyView(UUID targetId, String targetName, double amount, int contributorCount,
                             String topContributorName) {
    }

    /**
     * Target UUID to its pooled bounty; loading and saving keep only entries whose total is above
     * zero, and a claim removes the whole entry at once.
     */
    private final Map<UUID, BountyEntry> bounties = new HashMap<>();

    /**
     * Both are set by loadStorage; saveBounties does nothing while either is still null.
     */
    private File bountyFile;
    private FileConfiguration bountyConfig;
    /**
     * Cached lookup result; null means currency() searches the modules again on its next call.
     */
    private CurrencyManager currencyManager;
    private HologramManager hologramManager;
    private BountyCommand bountyCommand;

    public BountyModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "bounty";
    }

    @Override
    protected void onEnable() {
        // loadStorage must run first because loadBounties reads bountyConfig, which would still be
        // null otherwise.
        loadStorage();
        loadBounties();
        this.currencyManager = resolveCurrencyManager();

        registerCommand();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Defers the first leaderboard and hologram push to the next server tick instead of
        // running it during enable.
        Bukkit.getScheduler().runTask(plugin, this::syncAllToHolograms);
    }

    @Override
    protected void onDisable() {
        // Listeners are removed before the final save, and the cached managers are cleared
        // afterwards so a later enable resolves them again.
        HandlerList.unregisterAll(this);
        saveBounties();
        this.bountyCommand = null;
        this.currencyManager = null;
        this.hologramManager = null;
    }

    public void openBountyGui(Player player) {
        new BountyGUI(plugin, this, player).open();
    }

    /**
     * Example: a setter holding 50 who offers 100 fails the withdraw and gets INSUFFICIENT_FUNDS
     * with no entry created; offering 100 and then 50 on the same target leaves that contributor
     * at 150 and a total of 150.
     */
    public AddBountyResult addBounty(Player setter, Player target, double amount) {
        if (setter == null || target == null) {
            return new AddBountyResult(AddBountyStatus.INVALID_TARGET, 0, 0);
        }
        if (setter.getUniqueId().equals(target.getUniqueId())) {
            return new AddBountyResult(AddBountyStatus.SELF_TARGET, 0, 0);
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            return new AddBountyResult(AddBountyStatus.INVALID_AMOUNT, 0, 0);
        }

        CurrencyManager manager = currency();
        if (manager == null) {
            return new AddBountyResult(AddBountyStatus.ECONOMY_UNAVAILABLE, 0, 0);
        }

        // Money is withdrawn before the entry is created or changed, so a failed charge never
        // leaves an empty or partial bounty behind.
        boolean charged = manager.withdraw(setter.getUniqueId(), CurrencyType.MONEY, amount);
        if (!charged) {
            return new AddBountyResult(AddBountyStatus.INSUFFICIENT_FUNDS, 0, 0);
        }

        BountyEntry entry = bounties.computeIfAbsent(target.getUniqueId(), ignored -> new BountyEntry());
        entry.addContribution(setter.getUniqueId(), amount);

        // The whole file is rewritten on each successful addition, not just this target's section.
        saveBounties();
        syncBountyToHolograms(target.getUniqueId(), entry.totalAmount());
        return new AddBountyResult(AddBountyStatus.SUCCESS, amount, entry.totalAmount());
    }

    /**
     * Skips null entries and entries with a non-positive total, then resolves the target name and
     * the top contributor name for each remaining one.
     */
    public List<BountyView> getActiveBounties() {
        List<BountyView> views = new ArrayList<>();
        for (Map.Entry<UUID, BountyEntry> entry : bounties.entrySet()) {
            BountyEntry bounty = entry.getValue();
            if (bounty == null || bounty.totalAmount() <= 0) {
                continue;
            }
            String targetName = resolvePlayerName(entry.getKey());
            UUID topContributorId = bounty.topContributor();
            String topContributor = topContributorId == null ? "Unknown" : resolvePlayerName(topContributorId);
            views.add(new BountyView(entry.getKey(), targetName, bounty.totalAmount(), bounty.contributorCount(), topContributor));
        }
        // Highest amount first, with ties ordered by name ignoring case; for A=200, b=100 and
        // C=100 the order is A, b, C.
        views.sort(Comparator.comparingDouble(BountyView::amount).reversed().thenComparing(BountyView::targetName, String.CASE_INSENSITIVE_ORDER));
        return views;
    }

    /**
     * Uses the currency manager's own money format when one is available.
     */
    public String formatMoney(double amount) {
        CurrencyManager manager = currency();
        if (manager != null) {
            return manager.format(CurrencyType.MONEY, amount);
        }
        // Fallback format, for example 1234.5 becomes "1,234.50".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Each entry's total is clamped at zero before it is summed, so a negative total can't reduce
     * the pool.
     */
    public double totalBountyPool() {
        double total = 0;
        for (BountyEntry entry : bounties.values()) {
            if (entry == null) {
                continue;
            }
            total += Math.max(0, entry.totalAmount());
        }
        return total;
    }

    public int activeBountyCount() {
        int total = 0;
        for (BountyEntry entry : bounties.values()) {
            if (entry == null || entry.totalAmount() <= 0) {
                continue;
            }
            total++;
        }
        return total;
    }

    /**
     * getKiller is null for deaths not caused by a player, which ends the handler early, as do
     * self-kills.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        // A payout of zero covers a missing bounty, an empty bounty and an economy that is
        // unavailable; none of these sends a message.
        double payout = claimBounty(victim.getUniqueId(), killer.getUniqueId());
        if (payout <= 0) {
            return;
        }

        String formatted = formatMoney(payout);
        ColorUtil.send(killer, "<green>You claimed <white>$" + formatted + " <green>for killing <white>" + victim.getName() + "<green>.");
        ColorUtil.send(victim, "<red>Your bounty of <white>$" + formatted + " <red>was claimed by <white>" + killer.getName() + "<red>.");
    }

    /**
     * The entry is removed before payment, so a second claim on the same target finds nothing; the
     * whole total goes to the killer, whoever contributed.
     */
    private double claimBounty(UUID targetId, UUID killerId) {
        BountyEntry removed = bounties.remove(targetId);
        if (removed == null || removed.totalAmount() <= 0) {
            return 0;
        }

        CurrencyManager manager = currency();
        if (manager == null) {
            // No economy available: keep the bounty for a later claim
            bounties.put(targetId, removed);
            return 0;
        }

        double payout = removed.totalAmount();
        manager.deposit(killerId, CurrencyType.MONEY, payout);
        saveBounties();
        // Pushing 0 clears the target's amount on the leaderboards and holograms.
        syncBountyToHolograms(targetId, 0);
        return payout;
    }

    /**
     * A missing command entry only logs a warning; the death listener is registered separately and
     * still pays out.
     */
    private void registerCommand() {
        bountyCommand = new BountyCommand(this);
        PluginCommand command = plugin.getCommand("bounty");
        if (command == null) {
            plugin.getLogger().warning("[Bounty] Command 'bounty' is missing from plugin.yml");
            return;
        }
        command.setExecutor(bountyCommand);
        command.setTabCompleter(bountyCommand);
    }

    /**
     * If the file can't be created, loading still goes ahead, and YamlConfiguration then yields an
     * empty configuration, so the module starts with no bounties.
     */
    private void loadStorage() {
        bountyFile = new File(plugin.getDataFolder(), "bounties.yml");

        if (!bountyFile.exists()) {
            try {
                if (!bountyFile.createNewFile()) {
                    plugin.getLogger().warning("[Bounty] Unable to create bounties.yml");
                }
            } catch (IOException ex) {
                plugin.getLogger().severe("[Bounty] Failed creating bounties.yml: " + ex.getMessage());
            }
        }

        bountyConfig = YamlConfiguration.loadConfiguration(bountyFile);
    }

    /**
     * The saved "total" key is never read; each total is rebuilt from the contributor amounts, so
     * contributors of 30 and 20 give 50.
     */
    private void loadBounties() {
        bounties.clear();

        ConfigurationSection root = bountyConfig.getConfigurationSection("bounties");
        if (root == null) {
            return;
        }

        for (String targetKey : root.getKeys(false)) {
            UUID targetId;
            try {
                // Keys that aren't valid UUIDs are skipped silently, both for targets and for
                // contributors.
                targetId = UUID.fromString(targetKey);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            ConfigurationSection contributors = root.getConfigurationSection(targetKey + ".contributors");
            if (contributors == null) {
                continue;
            }

            BountyEntry entry = new BountyEntry();
            for (String contributorKey : contributors.getKeys(false)) {
                UUID contributorId;
                try {
                    contributorId = UUID.fromString(contributorKey);
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                // Missing, zero or negative contributor values are dropped by addContribution.
                entry.addContribution(contributorId, contributors.getDouble(contributorKey, 0));
            }

            // A target whose contributions add up to nothing usable is left out of the map.
            if (entry.totalAmount() > 0) {
                bounties.put(targetId, entry);
            }
        }
    }

    private void saveBounties() {
        if (bountyConfig == null || bountyFile == null) {
            return;
        }

        // Clearing the section and building it again makes claimed bounties disappear from the
        // file instead of lingering.
        bountyConfig.set("bounties", null);
        ConfigurationSection root = bountyConfig.createSection("bounties");

        for (Map.Entry<UUID, BountyEntry> bountyEntry : bounties.entrySet()) {
            BountyEntry entry = bountyEntry.getValue();
            if (entry == null || entry.totalAmount() <= 0) {
                continue;
            }

            ConfigurationSection section = root.createSection(bountyEntry.getKey().toString());
            // total is written for the file's reader only; loadBounties ignores it.
            section.set("total", entry.totalAmount());
            ConfigurationSection contributors = section.createSection("contributors");
            for (Map.Entry<UUID, Double> contributor : entry.snapshotContributions().entrySet()) {
                contributors.set(contributor.getKey().toString(), contributor.getValue());
            }
        }

        try {
            bountyConfig.save(bountyFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("[Bounty] Failed saving bounties.yml: " + ex.getMessage());
        }
    }

    /**
     * Collects positive totals, pushes each one to the leaderboards, then hands the whole map to
     * the hologram manager in one call.
     */
    private void syncAllToHolograms() {
        Map<UUID, Double> totals = new HashMap<>();
        for (Map.Entry<UUID, BountyEntry> entry : bounties.entrySet()) {
            if (entry.getValue() == null || entry.getValue().totalAmount() <= 0) {
                continue;
            }
            totals.put(entry.getKey(), entry.getValue().totalAmount());
        }
        totals.forEach(this::syncBountyToLeaderboard);

        HologramManager manager = hologram();
        if (manager == null) {
            return;
        }
        manager.setAllActiveBounties(totals);
    }

    /**
     * Every enabled leaderboard module with a manager gets the same amount for each period in
     * LeaderboardPeriod.
     */
    private void syncBountyToLeaderboard(UUID targetId, double amount) {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof LeaderboardModule leaderboard && leaderboard.isEnabled() && leaderboard.getManager() != null) {
                for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
                    leaderboard.getManager().setBounty(period, targetId, amount);
                }
            }
        }
    }

    /**
     * Leaderboards are updated even when no hologram manager exists; the null target check only
     * guards the hologram call.
     */
    private void syncBountyToHolograms(UUID targetId, double amount) {
        syncBountyToLeaderboard(targetId, amount);
        HologramManager manager = hologram();
        if (manager == null || targetId == null) {
            return;
        }
        manager.setActiveBounty(targetId, amount);
    }

    /**
     * Only a non-null result is cached, so an economy that becomes available later is picked up on
     * a later call.
     */
    private CurrencyManager currency() {
        if (currencyManager != null) {
            return currencyManager;
        }
        currencyManager = resolveCurrencyManager();
        return currencyManager;
    }

    /**
     * Caches the manager of the first enabled HologramModule that has one; while none is found,
     * each call searches the modules again.
     */
    private HologramManager hologram() {
        if (hologramManager != null) {
            return hologramManager;
        }

        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (!(module instanceof HologramModule hologramModule) || !hologramModule.isEnabled()) {
                continue;
            }
            HologramManager manager = hologramModule.getManager();
            if (manager != null) {
                hologramManager = manager;
                return hologramManager;
            }
        }

        return null;
    }

    /**
     * Returns the first enabled CurrencyModule's non-null manager, and does no caching of its own.
     */
    private CurrencyManager resolveCurrencyManager() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (!(module instanceof CurrencyModule currencyModule) || !currencyModule.isEnabled()) {
                continue;
            }
            CurrencyManager manager = currencyModule.getCurrencyManager();
            if (manager != null) {
                return manager;
            }
        }
        return null;
    }

    /**
     * Lookup order is online player, then offline player with a non-blank name, then the UUID's
     * first eight characters.
     */
    private String resolvePlayerName(UUID playerId) {
        if (playerId == null) {
            return "Unknown";
        }

        Player online = Bukkit.getPlayer(playerId);
        if (online != null && online.getName() != null) {
            return online.getName();
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        if (offline.getName() != null && !offline.getName().isBlank()) {
            return offline.getName();
        }

        // Fall back to a short UUID prefix when no name is known
        return playerId.toString().substring(0, 8);
    }

    /**
     * Pooled bounty for one target; totalAmount stays equal to the sum of the contributor amounts
     * because addContribution is the only place that changes either.
     */
    private static final class BountyEntry {
        private final Map<UUID, Double> contributors = new HashMap<>();
        private double totalAmount;

        /**
         * Ignores null ids and amounts that are non-finite or not above zero; repeat contributions
         * are summed, so 40 then 10 from one player stores 50.
         */
        void addContribution(UUID contributorId, double amount) {
            if (contributorId == null || !Double.isFinite(amount) || amount <= 0) {
                return;
            }
            contributors.merge(contributorId, amount, Double::sum);
            totalAmount += amount;
        }

        double totalAmount() {
            return totalAmount;
        }

        int contributorCount() {
            return contributors.size();
        }

        /**
         * Starting from -1 means any stored amount beats it; only a strictly larger amount
         * replaces the current top, so on a tie the first one seen in HashMap iteration order is
         * kept; an empty map returns null.
         */
        UUID topContributor() {
            UUID top = null;
            double topAmount = -1;
            for (Map.Entry<UUID, Double> entry : contributors.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (entry.getValue() > topAmount) {
                    top = entry.getKey();
                    topAmount = entry.getValue();
                }
            }
            return top;
        }

        /**
         * Returns a copy, so the caller can't change the contributor amounts behind totalAmount.
         */
        Map<UUID, Double> snapshotContributions() {
            return new HashMap<>(contributors);
        }
    }
}
