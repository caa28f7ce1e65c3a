/*
 * Keeps top-ten rankings for kills, kill streaks and bounties per weekly, monthly and yearly
 * period, reads money, coins and shards balances live from the currency module, and shows each
 * board as a column of non-persistent TextDisplay entities hung below a stripped-down backing
 * hologram. Kill events, bounty calls and a currency balance listener only mark a type in
 * cacheDirty. A repeating task recomputes the marked types every 100 ticks, pushes the new lists
 * into each SegmentedLeaderboardHologram and respawns the entities. Separate timers clear periods
 * when the calendar rolls over and save score data whenever the volatile dirty flag is set. Board
 * locations are kept in the player data database so boards can be rebuilt on start, world load and
 * chunk load. start() schedules all of this, and stop() cancels it, saves synchronously and
 * removes every spawned entity.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.hologram.Hologram;
import com.fenvonix.lifestealessentials.hologram.HologramLine;
import com.fenvonix.lifestealessentials.hologram.HologramManager;
import com.fenvonix.lifestealessentials.hologram.HologramModule;
import com.fenvonix.lifestealessentials.hologram.HologramType;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Event handlers, scheduler tasks and the public calls from the hologram module all work on the
 * same maps, and the dirty flags are what connects the writers to the render tick.
 */
public class LeaderboardManager implements Listener {

    /**
     * Used both as the key of the data manager's in-memory file and as a path relative to the
     * plugin data folder in saveSync.
     */
    public static final String DATA_PATH = "data/leaderboards.yml";
    /**
     * Minimum gap between disable/enable attempts in resolveHologramManager, so that repeated
     * lookups during one outage restart the hologram module at most once every five seconds.
     */
    private static final long HOLOGRAM_RECOVERY_INTERVAL_MS = 5000L;

    private final LifestealEssentialsPlugin plugin;

    /**
     * Stores per-type, per-period scores plus the last-reset markers; currency types are never
     * read from here because topFor takes their balances live.
     */
    private final LeaderboardData data;

    /**
     * Keys come from idFor or resolveExistingHologramId, which both give lowercase ids; several
     * boards may share one type, and recalcType feeds all of them.
     */
    private final Map<String, SegmentedLeaderboardHologram> hologramsById = new ConcurrentHashMap<>();
    /**
     * Holds the entities spawned for each board; removeDisplay lowercases the key before removing,
     * which matches the lowercase ids stored here.
     */
    private final Map<String, List<TextDisplay>> spawnedDisplaysById = new ConcurrentHashMap<>();
    /**
     * The period each player has chosen on each board, keyed by lowercase hologram id; a missing
     * entry means WEEKLY, and the whole entry is dropped when the player quits.
     */
    private final Map<UUID, Map<String, LeaderboardPeriod>> playerViewMode = new ConcurrentHashMap<>();
    /**
     * true means the type's top lists are stale and must be rebuilt on the next 100-tick pass;
     * every type starts as true.
     */
    private final Map<LeaderboardType, Boolean> cacheDirty = new EnumMap<>(LeaderboardType.class);
    private final Map<LeaderboardType, TypeDisplayConfig> displayConfigByType = new EnumMap<>(LeaderboardType.class);
    /**
     * Maps each currency to its board and ignores other currencies; only the render cache is
     * marked, not the save flag, because balances are not stored by this class.
     */
    private final CurrencyManager.BalanceChangeListener currencyBalanceListener = (playerId, currencyType, oldValue, newValue) -> {
        if (currencyType == CurrencyType.MONEY) {
            markTypeDirty(LeaderboardType.MONEY);
        } else if (currencyType == CurrencyType.COINS) {
            markTypeDirty(LeaderboardType.COINS);
        } else if (currencyType == CurrencyType.SHARDS) {
            markTypeDirty(LeaderboardType.SHARDS);
        }
    };

    private BukkitTask sortTask;
    private BukkitTask resetTask;
    private BukkitTask saveTask;
    /**
     * Remembers the exact manager the listener was added to, so detach removes it from that
     * instance even if the module later hands out a different manager.
     */
    private volatile CurrencyManager attachedCurrencyManager;
    private String separatorLine = "&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";
    /**
     * %weekly%, %monthly% and %yearly% are replaced by periodLine with labels that have already
     * been formatted.
     */
    private String periodLineFormat = "%weekly% &7| %monthly% &7| %yearly%";
    private String periodSelectedFormat = "&e[%label%]";
    private String periodUnselectedFormat = "&f%label%";
    private String weeklyLabel = "Weekly";
    private String monthlyLabel = "Monthly";
    private String yearlyLabel = "Yearly";

    /**
     * Advanced by 20 on each sortTask run, so that the sort task, which runs every second, can act
     * only every fifth run.
     */
    private long tickCounter;
    /**
     * Set on every score change and cleared by saveIfDirtyAsync before it snapshots, so a change
     * made during a save is picked up by the next save.
     */
    private volatile boolean dirty;
    /**
     * Zero at first, so the first recovery attempt in resolveHologramManager is never delayed.
     */
    private volatile long lastHologramRecoveryAttemptMs;

    /**
     * Display config is read here, so the formatting getters already work before start(); every
     * type begins dirty.
     */
    public LeaderboardManager(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
        this.data = new LeaderboardData();
        loadDisplayConfig();
        for (LeaderboardType type : LeaderboardType.values()) {
            cacheDirty.put(type, true);
        }
    }

    /**
     * The display config is read again, then data and boards are loaded, the currency listener is
     * attached and the three timers are started.
     */
    public void start() {
        loadDisplayConfig();
        load();
        // After 40 ticks, boards whose stored location could not be rebuilt during load() get
        // another chance, for example when the hologram manager was still missing at that point.
        Bukkit.getScheduler().runTaskLater(this.plugin, this::restoreMissingLeaderboardsFromDatabase, 40L);
        attachCurrencyListener();
        // load() cleared every flag; the three currency boards are marked again so that balances
        // are read again on the first pass now that the listener is attached.
        markTypeDirty(LeaderboardType.MONEY);
        markTypeDirty(LeaderboardType.COINS);
        markTypeDirty(LeaderboardType.SHARDS);

        // The sort tick runs every second, the reset check once a minute (1200 ticks) and the save
        // check every ten seconds, all at the normal 20 ticks per second.
        sortTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickSortAndRender, 20L, 20L);
        resetTask = Bukkit.getScheduler().runTaskTimer(plugin, this::runResetChecks, 1200L, 1200L);
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::saveIfDirtyAsync, 200L, 200L);
    }

    /**
     * The timers are cancelled first so no tick runs during teardown; data and locations are saved
     * while the holograms still exist, and only after that are the entities removed and the maps
     * cleared.
     */
    public void stop() {
        if (sortTask != null) {
            sortTask.cancel();
            sortTask = null;
        }
        if (resetTask != null) {
            resetTask.cancel();
            resetTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager != null) {
            // Drops the per-player line provider and the click handler registered under each board
            // id, so the hologram module no longer calls back into this manager.
            for (String id : hologramsById.keySet()) {
                hologramManager.unregisterPerPlayerLineProvider(id);
                hologramManager.unregisterClickHandler(id);
            }
        }
        detachCurrencyListener();
        // A blocking write, so that score data and board locations are on disk before stop
        // returns.
        saveSync();
        removeAllDisplays();
        playerViewMode.clear();
        hologramsById.clear();
    }

    /**
     * Creating and moving are the same operation: an existing board of the type is moved,
     * otherwise a new one is made at the player.
     */
    public boolean createLeaderboard(Player creator, LeaderboardType type) {
        return moveLeaderboardToPlayer(creator, type);
    }

    /**
     * Puts the board two blocks ahead of the player horizontally and 2.2 blocks above the feet;
     * for example, a player at y 64 facing north gets a board at z minus 2 and y 66.2. Returns
     * false when the hologram module is unavailable or the backing hologram cannot be found.
     */
    public boolean moveLeaderboardToPlayer(Player player, LeaderboardType type) {
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return false;
        }

        String id = resolveOrCanonicalHologramId(type, hologramManager);
        Location base = player.getLocation();
        // Pitch is removed so that looking up or down does not tilt the placement.
        Vector forward = base.getDirection().clone().setY(0);
        // Looking straight up or down leaves an almost zero horizontal vector, and normalizing a
        // zero vector gives NaN, so +Z is used in that case.
        if (forward.lengthSquared() < 0.0001) {
            forward = new Vector(0, 0, 1);
        } else {
            forward.normalize();
        }

        Location location = base.clone().add(forward.multiply(2.0D));
        location.setY(base.getY() + 2.2D);

        // A failed create is accepted only if the id already exists, which is the case when an
        // existing board is being moved.
        boolean created = hologramManager.create(id, location, true, Set.of(), HologramType.STATIC, null);
        if (!created) {
            Optional<Hologram> existing = hologramManager.getHologram(id);
            if (existing.isEmpty()) {
                return false;
            }
        }

        // computeIfAbsent keeps the current wrapper and its cached lists when a board is only
        // moved.
        SegmentedLeaderboardHologram segmented = hologramsById.computeIfAbsent(
                id,
                ignored -> new SegmentedLeaderboardHologram(id, type)
        );
        // The move also applies when create failed because the hologram already existed elsewhere.
        hologramManager.move(id, location);
        Optional<Hologram> backing = hologramManager.getHologram(id);
        if (backing.isEmpty()) {
            return false;
        }
        prepareBackingHologram(backing.get());

        // Recomputed straight away so the new display shows data without waiting for the next
        // 100-tick pass.
        recalcType(type);
        cacheDirty.put(type, false);
        hologramManager.saveAllAsync();
        hologramManager.refreshAllViewers();
        spawnOrRefreshDisplay(segmented);
        // Stored in the database so restoreMissingLeaderboardsFromDatabase can rebuild the board
        // at this spot.
        saveLeaderboardLocation(type, location);
        return true;
    }

    /**
     * Clears one period by hand; the last-reset markers are left alone, so the automatic schedule
     * in runResetChecks is unchanged.
     */
    public void reset(LeaderboardPeriod period) {
        data.clear(period);
        markAllDirty();
        dirty = true;
        // The entities are respawned now from the cached lists; the recomputed lists appear after
        // the next 100-tick pass.
        refreshAllSegmented();
    }

    /**
     * The board is only marked here, so a new bounty shows up on the next 100-tick pass and is
     * saved at the next save check.
     */
    public void addBounty(UUID playerId, double amount) {
        data.increment(LeaderboardType.BOUNTY, playerId, amount);
        markTypeDirty(LeaderboardType.BOUNTY);
        dirty = true;
    }

    /**
     * Writes an absolute value into one period only, unlike addBounty.
     */
    public void setBounty(LeaderboardPeriod period, UUID playerId, double amount) {
        data.set(LeaderboardType.BOUNTY, period, playerId, amount);
        markTypeDirty(LeaderboardType.BOUNTY);
        dirty = true;
    }

    /**
     * The victim's streak is set to zero in every period. A real killer who is not the victim gets
     * one more kill and one more streak in every period; for example, a killer on a streak of 4
     * goes to 5 while the victim drops to 0.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        clearKillStreak(victimId);
        markTypeDirty(LeaderboardType.KILL_STREAK);
        dirty = true;

        Player killer = event.getEntity().getKiller();
        // Deaths with no player killer and self-kills only reset the streak.
        if (killer != null && !killer.getUniqueId().equals(victimId)) {
            data.increment(LeaderboardType.KILLS, killer.getUniqueId(), 1.0D);
            incrementKillStreak(killer.getUniqueId());
            markTypeDirty(LeaderboardType.KILLS);
            markTypeDirty(LeaderboardType.KILL_STREAK);
            dirty = true;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this entry the player sees WEEKLY again after rejoining.
        playerViewMode.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // Deferred by one tick, after which boards whose stored location is in a now-loaded world
        // are rebuilt or moved back.
        Bukkit.getScheduler().runTask(plugin, this::restoreMissingLeaderboardsFromDatabase);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // The entities are spawned as non-persistent, so they are not saved with the chunk and
        // must be spawned again when it loads.
        refreshLeaderboardsInChunk(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Removing the entities here keeps spawnedDisplaysById from holding entities of a chunk
        // that is no longer loaded.
        removeLeaderboardsInChunk(event.getChunk());
    }

    /**
     * The wrapper turns the clicked line and the horizontal offset into a period; if the period
     * does not change nothing happens, otherwise the choice is stored, a click sound plays and
     * only that player's view is redrawn.
     */
    public void handleHologramClick(Player player, String hologramId, int lineIndex, double horizontalOffset) {
        SegmentedLeaderboardHologram segmented = hologramsById.get(hologramId);
        if (segmented == null) {
            return;
        }
        LeaderboardPeriod current = selectedPeriod(player.getUniqueId(), hologramId);
        LeaderboardPeriod next = segmented.periodFromClickLine(lineIndex, horizontalOffset, current);
        if (next == current) {
            return;
        }
        setSelectedPeriod(player.getUniqueId(), hologramId, next);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6F, 1.8F);
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager != null) {
            hologramManager.refreshHologramForPlayer(hologramId, player);
        }
    }

    /**
     * Ids with no registered board get a single placeholder line instead of an empty list.
     */
    public List<String> linesForPlayer(Player player, String hologramId) {
        SegmentedLeaderboardHologram segmented = hologramsById.get(hologramId);
        if (segmented == null) {
            return List.of("&cLeaderboard unavailable");
        }
        LeaderboardPeriod selected = selectedPeriod(player.getUniqueId(), hologramId);
        return segmented.linesFor(player, selected, this);
    }

    /**
     * Tries the online name, then the cached offline name, and otherwise the first eight
     * characters of the UUID text; for example, 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123e4567.
     */
    public String resolvePlayerName(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        if (offline.getName() != null) {
            return offline.getName();
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Uses the built-in titles from themedTitle, not the titles read into displayConfigByType.
     */
    public String titleFor(LeaderboardType type) {
        return themedTitle(type);
    }

    public String subtitleFor(LeaderboardType type) {
        return "";
    }

    /**
     * true for every type.
     */
    public boolean useLifetimeLayout(LeaderboardType type) {
        return true;
    }

    public String separatorLine() {
        return separatorLine;
    }

    /**
     * Each label is first wrapped in the selected or unselected template and then put into the
     * line format; with the defaults and MONTHLY selected this gives "&fWeekly &7| &e[Monthly] &7|
     * &fYearly".
     */
    public String periodLine(LeaderboardPeriod selected) {
        String weekly = formatPeriodLabel(LeaderboardPeriod.WEEKLY, selected);
        String monthly = formatPeriodLabel(LeaderboardPeriod.MONTHLY, selected);
        String yearly = formatPeriodLabel(LeaderboardPeriod.YEARLY, selected);
        return periodLineFormat
                .replace("%weekly%", weekly)
                .replace("%monthly%", monthly)
                .replace("%yearly%", yearly);
    }

    /**
     * Combines the rank prefix, the name in grey italics and the value in the type's colour; rows
     * without an entry show "--" both for the name and for the value. For example, KILLS rank 4
     * for Steve with 12.7 gives the rank-4 glyph then " &7&oSteve &f- &b⚔ 12".
     */
    public String formatEntry(LeaderboardType type, int rank, String name, double value, boolean hasEntry) {
        String theme = themeColor(type);
        String displayName = hasEntry ? name : "--";
        String valueText = valueText(type, value, hasEntry);
        return rankPrefix(rank) + " &7&o" + displayName + " &f- " + theme + valueText;
    }

    /**
     * Without a viewer, zero placeholders are shown for currencies. With a viewer, the viewer's
     * own live balance is shown, and 0 is used when no currency manager is enabled; all
     * non-currency types show "&f--".
     */
    public String viewerValueDisplay(LeaderboardType type, Player viewer) {
        if (viewer == null) {
            return switch (type) {
                case MONEY -> "&a$0";
                case COINS -> "&e⛃0";
                case SHARDS -> "&d✦0";
                default -> "&f--";
            };
        }
        if (type == LeaderboardType.MONEY) {
            CurrencyManager manager = resolveCurrencyManager();
            double balance = manager == null ? 0.0D : manager.get(viewer.getUniqueId(), CurrencyType.MONEY);
            return "&a$" + compactMoney(balance);
        }
        if (type == LeaderboardType.COINS) {
            CurrencyManager manager = resolveCurrencyManager();
            double balance = manager == null ? 0.0D : manager.get(viewer.getUniqueId(), CurrencyType.COINS);
            return "&e⛃" + compactMoney(balance);
        }
        if (type == LeaderboardType.SHARDS) {
            CurrencyManager manager = resolveCurrencyManager();
            double balance = manager == null ? 0.0D : manager.get(viewer.getUniqueId(), CurrencyType.SHARDS);
            return "&d✦" + compactMoney(balance);
        }
        return "&f--";
    }

    public String viewerFooterLine(LeaderboardType type, Player viewer) {
        return "";
    }

    private void tickSortAndRender() {
        tickCounter += 20L;
        // The counter reaches 20, 40, 60 and 80 and returns each time; at 100, 200 and so on the
        // pass goes ahead, so the work runs every five seconds.
        if (tickCounter % 100L != 0L) {
            return;
        }

        boolean anyChanged = false;
        for (LeaderboardType type : LeaderboardType.values()) {
            // A type missing from the map counts as dirty.
            if (cacheDirty.getOrDefault(type, true)) {
                recalcType(type);
                cacheDirty.put(type, false);
                anyChanged = true;
            }
        }

        // Entities are respawned only when at least one type was recomputed.
        if (anyChanged) {
            refreshAllSegmented();
        }
    }

    /**
     * Each period's list is built once and the same immutable list is given to every board of the
     * type.
     */
    private void recalcType(LeaderboardType type) {
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            List<SegmentedLeaderboardHologram.Entry> top = topFor(type, period);
            for (SegmentedLeaderboardHologram segmented : hologramsById.values()) {
                if (segmented.type() == type) {
                    segmented.updateCachedTop(period, top);
                }
            }
        }
    }

    /**
     * Currency types ignore the period, so all three periods get the same balance ranking. Null
     * and non-positive values are skipped, the rest are sorted from highest down and cut to ten.
     * Equal values keep HashMap iteration order, which is unspecified.
     */
    private List<SegmentedLeaderboardHologram.Entry> topFor(LeaderboardType type, LeaderboardPeriod period) {
        Map<UUID, Double> source = switch (type) {
            case MONEY -> snapshotCurrentCurrency(CurrencyType.MONEY);
            case COINS -> snapshotCurrentCurrency(CurrencyType.COINS);
            case SHARDS -> snapshotCurrentCurrency(CurrencyType.SHARDS);
            // The period map is copied so the loop below does not walk a live map that event
            // handlers may change.
            case KILLS, BOUNTY, KILL_STREAK -> new HashMap<>(data.map(type, period));
        };
        List<SegmentedLeaderboardHologram.Entry> sorted = new ArrayList<>();
        for (Map.Entry<UUID, Double> entry : source.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0.0D) {
                continue;
            }
            sorted.add(new SegmentedLeaderboardHologram.Entry(entry.getKey(), entry.getValue()));
        }
        sorted.sort(Comparator.comparingDouble(SegmentedLeaderboardHologram.Entry::value).reversed());
        if (sorted.size() > 10) {
            return List.copyOf(sorted.subList(0, 10));
        }
        return List.copyOf(sorted);
    }

    /**
     * Returns an empty map when no currency module is enabled; a player with no balance for this
     * currency gets 0, which topFor then drops.
     */
    private Map<UUID, Double> snapshotCurrentCurrency(CurrencyType currencyType) {
        CurrencyManager manager = resolveCurrencyManager();
        if (manager == null) {
            return Map.of();
        }

        Map<UUID, Double> result = new HashMap<>();
        for (Map.Entry<UUID, EnumMap<CurrencyType, Double>> entry : manager.snapshotBalances().entrySet()) {
            result.put(entry.getKey(), entry.getValue().getOrDefault(currencyType, 0.0D));
        }
        return result;
    }

    private void refreshAllSegmented() {
        for (SegmentedLeaderboardHologram segmented : hologramsById.values()) {
            spawnOrRefreshDisplay(segmented);
        }
    }

    /**
     * LocalDate.now uses the server's default time zone. The weekly reset fires when the last
     * reset was before this week's Monday; for example, with the last reset on a Sunday and the
     * check running on the Wednesday after it, the data is cleared and the marker becomes
     * Wednesday, which stays in place until the next Monday.
     */
    private void runResetChecks() {
        LocalDate now = LocalDate.now();
        boolean changed = false;

        if (data.getLastWeeklyReset().isBefore(now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))) {
            data.clear(LeaderboardPeriod.WEEKLY);
            data.setLastWeeklyReset(now);
            markAllDirty();
            changed = true;
            Bukkit.broadcast(ColorUtil.mm("<yellow>[Leaderboard] Weekly leaderboard has been reset."));
        }

        YearMonth ym = YearMonth.from(now);
        // Compared by equality, so any month other than the stored one, earlier or later, clears
        // the monthly data.
        if (!ym.equals(data.getLastMonthlyReset())) {
            data.clear(LeaderboardPeriod.MONTHLY);
            data.setLastMonthlyReset(ym);
            markAllDirty();
            changed = true;
            Bukkit.broadcast(ColorUtil.mm("<yellow>[Leaderboard] Monthly leaderboard has been reset."));
        }

        // Same as the monthly check, but compared on the year number.
        if (now.getYear() != data.getLastYearlyReset()) {
            data.clear(LeaderboardPeriod.YEARLY);
            data.setLastYearlyReset(now.getYear());
            markAllDirty();
            changed = true;
            Bukkit.broadcast(ColorUtil.mm("<yellow>[Leaderboard] Yearly leaderboard has been reset."));
        }

        // The entities are respawned now; the recomputed lists follow on the next 100-tick pass.
        if (changed) {
            dirty = true;
            refreshAllSegmented();
        }
    }

    /**
     * Loads the scores and then, for each type, finds an existing backing hologram or creates one
     * at the stored location. The board is registered, the hologram stripped and its actual
     * location written back. If the hologram manager is unavailable only the scores load, and the
     * boards are rebuilt later.
     */
    private void load() {
        FileConfiguration config = plugin.getDataManager().getDataFile(DATA_PATH);
        data.loadFrom(config);

        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }

        for (LeaderboardType type : LeaderboardType.values()) {
            Location storedLocation = loadLeaderboardLocation(type);
            String id = resolveExistingHologramId(type, hologramManager);
            if (id == null && storedLocation != null) {
                String canonicalId = idFor(type);
                // If create fails, the id is looked up again, since a hologram matching the type
                // may exist under another name.
                if (hologramManager.create(canonicalId, storedLocation, true, Set.of(), HologramType.STATIC, null)) {
                    id = canonicalId;
                } else {
                    id = resolveExistingHologramId(type, hologramManager);
                }
            }
            if (id != null) {
                // The stored location takes priority over the one the hologram module saved.
                if (storedLocation != null) {
                    hologramManager.move(id, storedLocation);
                }
                SegmentedLeaderboardHologram segmented = new SegmentedLeaderboardHologram(id, type);
                hologramsById.put(id, segmented);
                hologramManager.getHologram(id).ifPresent(this::prepareBackingHologram);
                hologramManager.getHologram(id).map(Hologram::getLocation).ifPresent(location -> saveLeaderboardLocation(type, location));
                markTypeDirty(type);
            }
        }

        hologramManager.saveAllAsync();
        hologramManager.refreshAllViewers();

        // All types are recomputed in one go and their flags cleared, so the first render does not
        // have to wait for the timer.
        for (LeaderboardType type : LeaderboardType.values()) {
            recalcType(type);
            cacheDirty.put(type, false);
        }
        refreshAllSegmented();
    }

    private void saveIfDirtyAsync() {
        if (!dirty) {
            return;
        }
        // Cleared before the snapshot, so changes made during the write set the flag again and are
        // saved next time.
        dirty = false;
        YamlConfiguration snapshot = new YamlConfiguration();
        data.writeTo(snapshot);

        // Mirror the snapshot into the in-memory data file before saving it
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_PATH);
        // The key set is copied because setting a key to null changes the configuration while it
        // is being looped over.
        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }

        plugin.getDataManager().saveAsync(DATA_PATH, snapshot);
    }

    /**
     * Same mirroring as saveIfDirtyAsync, but the file is written directly and blocks. A failed
     * write is logged as severe and not thrown, and board locations are saved afterwards in any
     * case.
     */
    private void saveSync() {
        YamlConfiguration snapshot = new YamlConfiguration();
        data.writeTo(snapshot);
        
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_PATH);
        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }

        try {
            snapshot.save(new File(plugin.getDataFolder(), DATA_PATH));
        } catch (Exception ex) {
            plugin.getLogger().severe("[Leaderboard] Failed to save data: " + ex.getMessage());
        }
        persistAllLeaderboardLocations();
    }

    /**
     * When no currency module is enabled nothing is attached, and currency boards then change only
     * when something else marks them.
     */
    private void attachCurrencyListener() {
        CurrencyManager currencyManager = resolveCurrencyManager();
        if (currencyManager == null) {
            return;
        }
        currencyManager.addBalanceChangeListener(currencyBalanceListener);
        attachedCurrencyManager = currencyManager;
    }

    /**
     * Detaching twice, or without having attached, does nothing.
     */
    private void detachCurrencyListener() {
        CurrencyManager manager = attachedCurrencyManager;
        if (manager == null) {
            return;
        }
        manager.removeBalanceChangeListener(currencyBalanceListener);
        attachedCurrencyManager = null;
    }

    private void markTypeDirty(LeaderboardType type) {
        cacheDirty.put(type, true);
    }

    private void markAllDirty() {
        for (LeaderboardType type : LeaderboardType.values()) {
            markTypeDirty(type);
        }
    }

    /**
     * Sets the value to zero rather than removing the entry; topFor skips values of zero or less,
     * so the player drops off the board.
     */
    private void clearKillStreak(UUID playerId) {
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            data.set(LeaderboardType.KILL_STREAK, period, playerId, 0.0D);
        }
    }

    /**
     * Each period is counted on its own, so after a weekly clear a player on a monthly streak of 7
     * goes to weekly 1 and monthly 8 on the next kill.
     */
    private void incrementKillStreak(UUID playerId) {
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            double current = data.map(LeaderboardType.KILL_STREAK, period).getOrDefault(playerId, 0.0D);
            data.set(LeaderboardType.KILL_STREAK, period, playerId, current + 1.0D);
        }
    }

    /**
     * For example, KILL_STREAK gives "leaderboard_kill_streak".
     */
    private String idFor(LeaderboardType type) {
        return "leaderboard_" + type.name().toLowerCase(Locale.ROOT);
    }

    private String resolveOrCanonicalHologramId(LeaderboardType type, HologramManager hologramManager) {
        String existing = resolveExistingHologramId(type, hologramManager);
        return existing == null ? idFor(type) : existing;
    }

    /**
     * Tries the preferred ids in order first, then any listed id whose text matches the type; the
     * result is lowercased, and null means no hologram was found.
     */
    private String resolveExistingHologramId(LeaderboardType type, HologramManager hologramManager) {
        for (String candidate : preferredIdsFor(type)) {
            if (hologramManager.getHologram(candidate).isPresent()) {
                return candidate.toLowerCase(Locale.ROOT);
            }
        }
        for (String id : hologramManager.listIds()) {
            if (matchesTypeById(type, id)) {
                return id.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * LinkedHashSet keeps the order of insertion and drops repeats; for MONEY the canonical id and
     * the "leaderboard_" plus key form are the same, and for KILL_STREAK the added
     * "leaderboard_killstreak" is already there.
     */
    private List<String> preferredIdsFor(LeaderboardType type) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        String canonical = idFor(type);
        String compact = canonical.replace("_", "");
        String typeKey = typeKey(type);

        ids.add(canonical);
        ids.add("leaderboard_" + typeKey);
        ids.add(compact);
        ids.add(type.name().toLowerCase(Locale.ROOT));
        ids.add(typeKey);

        switch (type) {
            case MONEY -> {
                ids.add("lb_money");
                ids.add("lb_economy");
                ids.add("money_leaderboard");
                ids.add("richest");
            }
            case COINS -> {
                ids.add("lb_coins");
                ids.add("coins_leaderboard");
            }
            case SHARDS -> {
                ids.add("lb_shards");
                ids.add("shards_leaderboard");
            }
            case KILLS -> {
                ids.add("lb_kills");
                ids.add("kills_leaderboard");
            }
            case BOUNTY -> {
                ids.add("lb_bounty");
                ids.add("lb_bounties");
                ids.add("bounty_leaderboard");
            }
            case KILL_STREAK -> {
                ids.add("leaderboard_killstreak");
                ids.add("lb_killstreak");
                ids.add("lb_kill_streak");
                ids.add("streak_leaderboard");
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Lowercases the id and removes hyphens and underscores before the substring tests; for
     * example, "Top-Kill_Streak" becomes "topkillstreak", which matches KILL_STREAK and is
     * excluded from KILLS.
     */
    private boolean matchesTypeById(LeaderboardType type, String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        String normalized = id.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        return switch (type) {
            case MONEY -> normalized.contains("money") || normalized.contains("rich") || normalized.contains("economy");
            case COINS -> normalized.contains("coin");
            case SHARDS -> normalized.contains("shard");
            case KILLS -> normalized.contains("kill") && !normalized.contains("streak");
            case BOUNTY -> normalized.contains("bounty") || normalized.contains("bounties");
            case KILL_STREAK -> normalized.contains("killstreak") || normalized.contains("streak");
        };
    }

    /**
     * Falls back to WEEKLY for null arguments or when there is no choice yet; the id is lowercased
     * as it is in setSelectedPeriod.
     */
    private LeaderboardPeriod selectedPeriod(UUID playerId, String hologramId) {
        if (playerId == null || hologramId == null) {
            return LeaderboardPeriod.WEEKLY;
        }
        Map<String, LeaderboardPeriod> byHologram = playerViewMode.get(playerId);
        if (byHologram == null) {
            return LeaderboardPeriod.WEEKLY;
        }
        return byHologram.getOrDefault(hologramId.toLowerCase(Locale.ROOT), LeaderboardPeriod.WEEKLY);
    }

    /**
     * Calls with any null argument are ignored, so nothing is stored for them.
     */
    private void setSelectedPeriod(UUID playerId, String hologramId, LeaderboardPeriod period) {
        if (playerId == null || hologramId == null || period == null) {
            return;
        }
        playerViewMode
                .computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(hologramId.toLowerCase(Locale.ROOT), period);
    }

    /**
     * The built-in type formats are restored first and then overlaid from hologram.yml. Separator
     * and period fields fall back to their current values, not to the built-in defaults, so a key
     * removed from the file keeps its last loaded value.
     */
    private void loadDisplayConfig() {
        FileConfiguration cfg = plugin.getConfigManager().get("hologram.yml");
        ConfigurationSection section = cfg.getConfigurationSection("leaderboards");
        displayConfigByType.clear();
        loadDefaultTypeDisplayConfig();
        if (section == null) {
            return;
        }
        separatorLine = section.getString("separator-line", separatorLine);
        ConfigurationSection periodSection = section.getConfigurationSection("period-selector");
        if (periodSection != null) {
            periodLineFormat = periodSection.getString("line-format", periodLineFormat);
            periodSelectedFormat = periodSection.getString("selected-format", periodSelectedFormat);
            periodUnselectedFormat = periodSection.getString("unselected-format", periodUnselectedFormat);
            ConfigurationSection labelSection = periodSection.getConfigurationSection("labels");
            if (labelSection != null) {
                weeklyLabel = labelSection.getString("weekly", weeklyLabel);
                monthlyLabel = labelSection.getString("monthly", monthlyLabel);
                yearlyLabel = labelSection.getString("yearly", yearlyLabel);
            }
        }

        ConfigurationSection typesSection = section.getConfigurationSection("types");
        if (typesSection == null) {
            return;
        }

        for (LeaderboardType type : LeaderboardType.values()) {
            ConfigurationSection typeSection = typesSection.getConfigurationSection(typeKey(type));
            if (typeSection == null) {
                continue;
            }
            // Use built-in as defaults if not present in file
            TypeDisplayConfig defaults = displayConfigByType.get(type);
            if (defaults != null) {
                TypeDisplayConfig loaded = new TypeDisplayConfig(
                        typeSection.getString("title", defaults.title()),
                        typeSection.getString("entry-format", defaults.entryFormat()),
                        typeSection.getString("first-entry-format", defaults.firstEntryFormat()),
                        typeSection.getString("empty-entry-format", defaults.emptyEntryFormat())
                );
                displayConfigByType.put(type, loaded);
            }
        }
    }

    private String formatPeriodLabel(LeaderboardPeriod period, LeaderboardPeriod selected) {
        String label = switch (period) {
            case WEEKLY -> weeklyLabel;
            case MONTHLY -> monthlyLabel;
            case YEARLY -> yearlyLabel;
        };
        // The selected period gets the selected template and the other two the unselected one.
        String template = period == selected ? periodSelectedFormat : periodUnselectedFormat;
        return template.replace("%label%", label);
    }

    /**
     * Ranks 1 to 3 get the first colour, 4 and 5 the second, and everything below gets white.
     */
    private String rankColor(LeaderboardType type, int rank) {
        return switch (type) {
            case MONEY, BOUNTY -> rank <= 3 ? "&6" : (rank <= 5 ? "&e" : "&f");
            case COINS -> rank <= 3 ? "&e" : (rank <= 5 ? "&6" : "&f");
            case SHARDS -> rank <= 3 ? "&b" : (rank <= 5 ? "&3" : "&f");
            case KILLS, KILL_STREAK -> rank <= 3 ? "&c" : (rank <= 5 ? "&e" : "&f");
        };
    }

    /**
     * One decimal with lowercase suffixes; for example, 1250 becomes 1.25, rounds to 1.3 and shows
     * as "1.3k".
     */
    private String compact(double value) {
        return formatCompact(value, new String[]{"", "k", "m", "b", "t"}, 1);
    }

    /**
     * Negative values are shown as zero. The currency manager's own money format is used when one
     * is enabled, otherwise two decimals with uppercase suffixes.
     */
    private String compactMoney(double value) {
        CurrencyManager manager = resolveCurrencyManager();
        if (manager != null) {
            return manager.format(CurrencyType.MONEY, Math.max(0.0D, value));
        }
        return formatCompact(Math.max(0.0D, value), new String[]{"", "K", "M", "B", "T"}, 2);
    }

    /**
     * Divides by 1000 while the value is at least 1000 and a larger suffix remains; values under
     * 1000 are printed as a rounded integer. Values past the last suffix stay in it, so 5e15 gives
     * "5000t".
     */
    private String formatCompact(double value, String[] suffixes, int decimals) {
        int unit = 0;
        double scaled = value;
        while (Math.abs(scaled) >= 1000.0D && unit < suffixes.length - 1) {
            scaled /= 1000.0D;
            unit++;
        }
        if (unit == 0) {
            return String.format(Locale.US, "%.0f", value);
        }
        double precision = Math.pow(10.0D, Math.max(0, decimals));
        scaled = Math.round(scaled * precision) / precision;
        // Rounding can push the value up to 1000; for example, 999,960 at one decimal becomes
        // 999.96, rounds to 1000.0 and moves on to "1.0" in the next unit.
        if (Math.abs(scaled) >= 1000.0D && unit < suffixes.length - 1) {
            scaled /= 1000.0D;
            unit++;
            scaled = Math.round(scaled * precision) / precision;
        }
        String formatted = String.format(Locale.US, "%." + Math.max(0, decimals) + "f", scaled);
        // Trailing zeros and a trailing point are removed, so "1.50" becomes "1.5" and "5000.0"
        // becomes "5000".
        while (formatted.contains(".") && (formatted.endsWith("0") || formatted.endsWith("."))) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted + suffixes[unit];
    }

    /**
     * Stored by the enum constant's name; null when there is no database or no stored row,
     * otherwise whatever the stored record resolves to.
     */
    private Location loadLeaderboardLocation(LeaderboardType type) {
        if (type == null || plugin.getPlayerDataDatabase() == null) {
            return null;
        }
        PlayerDataDatabase.StoredLocation stored = plugin.getPlayerDataDatabase().loadLeaderboardLocation(type.name());
        return stored == null ? null : stored.resolve();
    }

    private void saveLeaderboardLocation(LeaderboardType type, Location location) {
        // Nothing is written for a location without a world.
        if (type == null || location == null || location.getWorld() == null || plugin.getPlayerDataDatabase() == null) {
            return;
        }
        plugin.getPlayerDataDatabase().upsertLeaderboardLocation(type.name(), location);
    }

    /**
     * Saves the current location of every type's hologram that can be found, including ones found
     * only by their id text.
     */
    private void persistAllLeaderboardLocations() {
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }
        for (LeaderboardType type : LeaderboardType.values()) {
            String id = resolveExistingHologramId(type, hologramManager);
            if (id == null) {
                continue;
            }
            hologramManager.getHologram(id)
                    .map(Hologram::getLocation)
                    .ifPresent(location -> saveLeaderboardLocation(type, location));
        }
    }

    /**
     * For every type whose stored location is in a loaded world, the existing hologram is moved
     * back there, or a new one is created there, and types whose create fails are skipped.
     * computeIfAbsent keeps this safe to repeat, and the hologram module saves and refreshes only
     * if at least one board was handled.
     */
    private void restoreMissingLeaderboardsFromDatabase() {
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }
        boolean changed = false;
        for (LeaderboardType type : LeaderboardType.values()) {
            Location storedLocation = loadLeaderboardLocation(type);
            if (storedLocation == null || storedLocation.getWorld() == null) {
                continue;
            }
            String id = resolveExistingHologramId(type, hologramManager);
            if (id == null) {
                String canonicalId = idFor(type);
                if (!hologramManager.create(canonicalId, storedLocation, true, Set.of(), HologramType.STATIC, null)) {
                    continue;
                }
                id = canonicalId;
            } else {
                hologramManager.move(id, storedLocation);
            }
            // id is guaranteed non-null here because the earlier branches either
            // create or reuse a hologram id before reaching this lambda.
            String finalId = id;
            SegmentedLeaderboardHologram segmented = hologramsById.computeIfAbsent(
                    finalId,
                    ignored -> new SegmentedLeaderboardHologram(finalId, type)
            );
            hologramManager.getHologram(id).ifPresent(this::prepareBackingHologram);
            recalcType(type);
            cacheDirty.put(type, false);
            spawnOrRefreshDisplay(segmented);
            changed = true;
        }
        if (changed) {
            hologramManager.saveAllAsync();
            hologramManager.refreshAllViewers();
        }
    }

    /**
     * Makes the hologram static and non-global, clears its viewers, allowed worlds, permission and
     * team, and leaves a single blank line, so the board text comes only from the TextDisplay
     * column anchored at its location.
     */
    private void prepareBackingHologram(Hologram hologram) {
        if (hologram == null) {
            return;
        }
        hologram.setType(HologramType.STATIC);
        hologram.setGlobal(false);
        hologram.getViewers().clear();
        hologram.getAllowedWorlds().clear();
        hologram.setRequiredPermission("");
        hologram.setRequiredTeam("");
        hologram.getLines().clear();
        hologram.getLines().add(new HologramLine(" "));
    }

    /**
     * Old entities are always removed first, so refreshing never leaves duplicates; if the backing
     * hologram or its world is missing, the board simply has no entities. One entity is spawned
     * per line, going downward by the hologram's line spacing, or by 0.28 when that is not
     * positive; for example, 13 lines put the last one 3.36 blocks below the base.
     */
    private void spawnOrRefreshDisplay(SegmentedLeaderboardHologram segmented) {
        if (segmented == null) {
            return;
        }
        String id = segmented.hologramId();
        removeDisplay(id);

        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }

        Optional<Hologram> backing = hologramManager.getHologram(id);
        if (backing.isEmpty()) {
            return;
        }
        Hologram hologram = backing.get();
        Location base = hologram.getLocation();
        if (base == null || base.getWorld() == null) {
            return;
        }

        List<String> lines = displayLines(segmented);
        List<TextDisplay> displays = new ArrayList<>(lines.size());
        double spacing = hologram.getLineSpacing() <= 0.0D ? 0.28D : hologram.getLineSpacing();
        for (int i = 0; i < lines.size(); i++) {
            // An effectively final copy of the loop index, for use inside the spawn lambda.
            int lineIndex = i;
            Location lineLocation = base.clone().subtract(0.0D, lineIndex * spacing, 0.0D);
            // The consumer sets up the entity before it is added to the world, so it never shows
            // unstyled; setPersistent(false) keeps it from being saved with the chunk.
            TextDisplay display = base.getWorld().spawn(lineLocation, TextDisplay.class, entity -> {
                entity.text(ColorUtil.mm(lines.get(lineIndex)));
                entity.setBillboard(Display.Billboard.CENTER);
                entity.setSeeThrough(false);
                entity.setShadowed(true);
                entity.setGravity(false);
                entity.setInvulnerable(true);
                entity.setPersistent(false);
                entity.setDefaultBackground(false);
                entity.setLineWidth(240);
            });
            displays.add(display);
        }
        spawnedDisplaysById.put(id, displays);
    }

    /**
     * The shared world entities are rendered with no viewer and with WEEKLY selected.
     */
    private List<String> displayLines(SegmentedLeaderboardHologram segmented) {
        return segmented.linesFor(null, LeaderboardPeriod.WEEKLY, this);
    }

    /**
     * Blank or null ids are ignored; the key is lowercased to match how boards are stored.
     */
    private void removeDisplay(String hologramId) {
        if (hologramId == null || hologramId.isBlank()) {
            return;
        }
        List<TextDisplay> displays = spawnedDisplaysById.remove(hologramId.toLowerCase(Locale.ROOT));
        if (displays == null) {
            return;
        }
        for (TextDisplay display : displays) {
            if (display != null) {
                display.remove();
            }
        }
    }

    private void removeAllDisplays() {
        // Keys are copied because removeDisplay removes entries from the map being looped over.
        for (String hologramId : new ArrayList<>(spawnedDisplaysById.keySet())) {
            removeDisplay(hologramId);
        }
    }

    /**
     * If no boards are registered at all, a restore is tried first, which covers a start where the
     * hologram manager was unavailable. Only boards whose backing hologram lies in this chunk are
     * respawned.
     */
    private void refreshLeaderboardsInChunk(Chunk chunk) {
        if (chunk == null) {
            return;
        }
        if (hologramsById.isEmpty()) {
            restoreMissingLeaderboardsFromDatabase();
        }
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }
        for (SegmentedLeaderboardHologram segmented : hologramsById.values()) {
            if (segmented == null) {
                continue;
            }
            Optional<Hologram> backing = hologramManager.getHologram(segmented.hologramId());
            if (backing.isEmpty()) {
                continue;
            }
            Location location = backing.get().getLocation();
            if (isLocationInChunk(location, chunk)) {
                spawnOrRefreshDisplay(segmented);
            }
        }
    }

    /**
     * Only entities are removed here; the board stays registered so the next load of the chunk
     * spawns it again.
     */
    private void removeLeaderboardsInChunk(Chunk chunk) {
        if (chunk == null) {
            return;
        }
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return;
        }
        for (SegmentedLeaderboardHologram segmented : hologramsById.values()) {
            if (segmented == null) {
                continue;
            }
            Optional<Hologram> backing = hologramManager.getHologram(segmented.hologramId());
            if (backing.isEmpty()) {
                continue;
            }
            Location location = backing.get().getLocation();
            if (isLocationInChunk(location, chunk)) {
                removeDisplay(segmented.hologramId());
            }
        }
    }

    private boolean isLocationInChunk(Location location, Chunk chunk) {
        if (location == null || chunk == null || location.getWorld() == null || chunk.getWorld() == null) {
            return false;
        }
        if (!location.getWorld().equals(chunk.getWorld())) {
            return false;
        }
        // Shifting right by four gives the chunk coordinate and rounds down for negatives, so
        // block x -17 is in chunk -2 and block x -1 in chunk -1.
        return (location.getBlockX() >> 4) == chunk.getX() && (location.getBlockZ() >> 4) == chunk.getZ();
    }

    private String themedTitle(LeaderboardType type) {
        return switch (type) {
            case MONEY -> "&a&l$ TOP 10 BALANCES $";
            case COINS -> "&e&l☀ TOP 10 COINS ☀";
            case SHARDS -> "&d&l✦ TOP 10 SHARDS ✦";
            case KILLS -> "&b&l⚔ TOP 10 KILLS ⚔";
            case BOUNTY -> "&6&l$ TOP 10 BOUNTY $";
            case KILL_STREAK -> "&c&l🔥 TOP 10 KILLSTREAKS 🔥";
        };
    }

    private String themeColor(LeaderboardType type) {
        return switch (type) {
            case MONEY -> "&a";
            case COINS -> "&e";
            case SHARDS -> "&d";
            case KILLS -> "&b";
            case BOUNTY -> "&6";
            case KILL_STREAK -> "&c";
        };
    }

    /**
     * Without an entry only the symbol and dashes are shown. Money and bounty use compactMoney,
     * coins and shards the one-decimal compact form, and kills and streaks are rounded down to an
     * integer, so 12.9 shows as 12.
     */
    private String valueText(LeaderboardType type, double value, boolean hasEntry) {
        if (!hasEntry) {
            return switch (type) {
                case MONEY, BOUNTY -> "$ --";
                case COINS -> "☀ --";
                case SHARDS -> "✦ --";
                case KILLS -> "⚔ --";
                case KILL_STREAK -> "🔥 --";
            };
        }
        return switch (type) {
            case MONEY, BOUNTY -> "$ " + compactMoney(value);
            case COINS -> "☀ " + compact(value);
            case SHARDS -> "✦ " + compact(value);
            case KILLS -> "⚔ " + (int) Math.floor(value);
            case KILL_STREAK -> "🔥 " + (int) Math.floor(value);
        };
    }

    /**
     * Ranks 1 to 10 get their glyph and other ranks are printed as a number; only the top three
     * get their own colour.
     */
    private String rankPrefix(int rank) {
        String glyph = switch (rank) {
            case 1 -> "①";
            case 2 -> "②";
            case 3 -> "③";
            case 4 -> "④";
            case 5 -> "⑤";
            case 6 -> "⑥";
            case 7 -> "⑦";
            case 8 -> "⑧";
            case 9 -> "⑨";
            case 10 -> "⑩";
            default -> String.valueOf(rank);
        };
        String color = switch (rank) {
            case 1 -> "&e";
            case 2 -> "&7";
            case 3 -> "&6";
            default -> "&f";
        };
        return color + glyph;
    }

    /**
     * Built-in formats per type; only KILLS has a first-entry format, and the others leave it
     * empty.
     */
    private void loadDefaultTypeDisplayConfig() {
        displayConfigByType.put(LeaderboardType.KILLS, new TypeDisplayConfig(
                "&4⚔ &lTOP 10 KILLS &4⚔",
                "%rank_color%%rank%. &f%name% &8» &c%value_int% ⚔",
                "&6👑 &f%name% &8» &c%value_int% ⚔",
                "%rank_color%%rank%. &f-- &8» &c-- ⚔"
        ));
        displayConfigByType.put(LeaderboardType.KILL_STREAK, new TypeDisplayConfig(
                "&c&l🔥 TOP 10 KILL STREAKS 🔥",
                "%rank_color%%rank%. &f%name% &8» &e%value_int% 🔥",
                "",
                "%rank_color%%rank%. &f-- &8» &e-- 🔥"
        ));
        displayConfigByType.put(LeaderboardType.MONEY, new TypeDisplayConfig(
                "&6&l💰 TOP 10 RICHEST PLAYERS 💰",
                "%rank_color%%rank%. &f%name% &8» &a$%value%",
                "",
                "%rank_color%%rank%. &f-- &8» &a$--"
        ));
        displayConfigByType.put(LeaderboardType.COINS, new TypeDisplayConfig(
                "&e&l🪙 TOP 10 COINS 🪙",
                "%rank_color%%rank%. &f%name% &8» &6ᴄ %value%",
                "",
                "%rank_color%%rank%. &f-- &8» &6ᴄ --"
        ));
        displayConfigByType.put(LeaderboardType.SHARDS, new TypeDisplayConfig(
                "&b&l💎 TOP 10 SHARDS 💎",
                "%rank_color%%rank%. &f%name% &8» &3✦ %value%",
                "",
                "%rank_color%%rank%. &f-- &8» &3✦ --"
        ));
        displayConfigByType.put(LeaderboardType.BOUNTY, new TypeDisplayConfig(
                "&6&lTOP 10 BOUNTY",
                "%rank_color%%rank%. &f%name% &8» &a$%value%",
                "",
                "%rank_color%%rank%. &f-- &8» &a$--"
        ));
    }

    /**
     * Used as the config section name and as an alternate hologram id; it differs from the
     * lowercased enum name only for KILL_STREAK.
     */
    private String typeKey(LeaderboardType type) {
        return switch (type) {
            case MONEY -> "money";
            case COINS -> "coins";
            case SHARDS -> "shards";
            case KILLS -> "kills";
            case BOUNTY -> "bounty";
            case KILL_STREAK -> "killstreak";
        };
    }

    /**
     * One type's title and line templates, taken from the built-in defaults and overridden by
     * hologram.yml.
     */
    private record TypeDisplayConfig(
            String title,
            String entryFormat,
            String firstEntryFormat,
            String emptyEntryFormat
    ) {
    }

    /**
     * Returns the first hologram module's manager that is not null. If it is null, the module is
     * disabled and enabled again at most once per recovery interval, and a failed restart is
     * logged. Within the interval the module is passed over, so the result is null and callers
     * simply do nothing.
     */
    private HologramManager resolveHologramManager() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof HologramModule hologramModule) {
                HologramManager manager = hologramModule.getManager();
                if (manager != null) {
                    return manager;
                }

                long now = System.currentTimeMillis();
                if (now - lastHologramRecoveryAttemptMs < HOLOGRAM_RECOVERY_INTERVAL_MS) {
                    continue;
                }
                lastHologramRecoveryAttemptMs = now;
                plugin.getLogger().warning("[Leaderboard] Hologram manager unavailable. Attempting module recovery...");

                try {
                    hologramModule.disable();
                    hologramModule.enable();
                } catch (Exception ex) {
                    plugin.getLogger().warning("[Leaderboard] Hologram module recovery failed: " + ex.getMessage());
                    continue;
                }

                manager = hologramModule.getManager();
                if (manager != null) {
                    plugin.getLogger().info("[Leaderboard] Hologram module recovered.");
                    return manager;
                }
            }
        }
        return null;
    }

    /**
     * Only an enabled currency module counts; null leads callers to treat balances as zero or
     * empty.
     */
    private CurrencyManager resolveCurrencyManager() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof CurrencyModule currencyModule && currencyModule.isEnabled()) {
                return currencyModule.getCurrencyManager();
            }
        }
        return null;
    }
}
