/*
 * Keeps hologram definitions loaded from storage and shows them to each online player as
 * packet-sent armor-stand lines, remembering per viewer what was sent so later refreshes resend
 * only changed text. start() loads the holograms, primes the dynamic types, spawns them for online
 * players and schedules a task that runs every tick; shutdown() cancels the task, despawns
 * everything and saves synchronously. Each tick advances a counter that drives the dynamic
 * updaters, line animations and a periodic placeholder refresh. Per-player line providers and
 * click handlers can replace a hologram's lines and react to look-ray clicks.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.hologram.animation.AnimationManager;
import com.fenvonix.lifestealessentials.hologram.animation.TextAnimation;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.team.TeamModule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class HologramManager {

    /**
     * Leaderboard-like holograms stay visible out to 85 blocks even when the configured render
     * distance is smaller; the squared form lets distances be compared without taking a square
     * root.
     */
    private static final double LEADERBOARD_RENDER_DISTANCE = 85.0D;
    private static final double LEADERBOARD_RENDER_DISTANCE_SQUARED = LEADERBOARD_RENDER_DISTANCE * LEADERBOARD_RENDER_DISTANCE;

    private final LifestealEssentialsPlugin plugin;
    private final HologramStorage storage;
    private final AnimationManager animationManager;
    private final PacketArmorStandAdapter packetAdapter;

    /**
     * Hologram definitions keyed by their lowercase id; every other per-hologram map in this class
     * uses the same key.
     */
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();
    /**
     * Per viewer UUID, the holograms currently spawned for that player, with their line handles
     * and last sent text; an entry means spawn packets went out, so removeLines must be sent
     * before the entry is dropped.
     */
    private final Map<UUID, Map<String, RenderedHologram>> renderedByViewer = new ConcurrentHashMap<>();
    /**
     * The tick at or after which each dynamic hologram is next updated; processDynamicHolograms
     * moves it forward by the hologram's interval.
     */
    private final Map<String, Long> nextDynamicUpdateTick = new ConcurrentHashMap<>();
    /**
     * Hooks registered by other code: a provider replaces a hologram's lines for each viewer, and
     * a handler is told which line a player clicked.
     */
    private final Map<String, PerPlayerLineProvider> externalLineProviders = new ConcurrentHashMap<>();
    private final Map<String, HologramClickHandler> externalClickHandlers = new ConcurrentHashMap<>();
    /**
     * One updater per hologram id for each dynamic type, created in setupDynamicState or lazily in
     * applyDynamicUpdate, and dropped on delete or shutdown.
     */
    private final Map<String, LeaderboardHologram> bountyUpdaters = new ConcurrentHashMap<>();
    private final Map<String, KillsLeaderboardHologram> killsUpdaters = new ConcurrentHashMap<>();
    private final Map<String, CoinsLeaderboardHologram> coinsUpdaters = new ConcurrentHashMap<>();
    private final Map<String, EconomyStatsHologram> economyUpdaters = new ConcurrentHashMap<>();
    private final Map<String, CountdownHologram> countdownUpdaters = new ConcurrentHashMap<>();
    /**
     * Data read by the leaderboard updaters; the setters keep only positive values, so a zero or
     * negative amount removes the player.
     */
    private final Map<UUID, Double> activeBounties = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerKills = new ConcurrentHashMap<>();
    /**
     * Names found by resolvePlayerName; nothing in this class removes entries, so a name stays as
     * it was first resolved.
     */
    private final Map<UUID, String> playerNameCache = new ConcurrentHashMap<>();
    /**
     * Incremented once per scheduled run; it sets update due-times, animation frames and the
     * placeholder refresh cadence.
     */
    private final AtomicLong runtimeTick = new AtomicLong();

    private final double defaultLineSpacing;
    private final double renderDistanceSquared;
    private final long placeholderUpdateInterval;
    private final boolean papiHook;

    /**
     * Null before start() schedules it and again after shutdown().
     */
    private BukkitTask runtimeTask;
    /**
     * Filled by resolveCurrencyManager and resolveTeamManager on the first successful lookup;
     * volatile makes a write from one thread visible to others.
     */
    private volatile CurrencyManager currencyManager;
    private volatile TeamManager teamManager;

    /**
     * The currency manager the balance listener is registered on; it keeps the listener from being
     * added twice and tells shutdown where to remove it.
     */
    private volatile CurrencyManager attachedCurrencyManager;

    /**
     * Only MONEY changes matter: each one marks every economy stats updater dirty so it recomputes
     * on its next due tick, and other currency types are ignored.
     */
    private final CurrencyManager.BalanceChangeListener currencyBalanceListener = (uuid, currencyType, oldAmount, newAmount) -> {
        if (currencyType != CurrencyType.MONEY) {
            return;
        }
        for (EconomyStatsHologram updater : economyUpdaters.values()) {
            updater.markDirty();
        }
    };

    public HologramManager(LifestealEssentialsPlugin plugin,
                           HologramStorage storage,
                           AnimationManager animationManager,
                           double defaultLineSpacing,
                           double renderDistance,
                           long placeholderUpdateInterval) {
        this.plugin = plugin;
        this.storage = storage;
        this.animationManager = animationManager;
        this.packetAdapter = new PacketArmorStandAdapter();
        // Examples of the clamping: a spacing of 0 or -1 becomes 0.25; a render distance of 48
        // gives 2304, while 1 gives 1 and is raised to 4 (a 2-block minimum); an update interval
        // of 0 becomes 1.
        this.defaultLineSpacing = defaultLineSpacing <= 0.0D ? 0.25D : defaultLineSpacing;
        this.renderDistanceSquared = Math.max(4.0D, renderDistance * renderDistance);
        this.placeholderUpdateInterval = Math.max(1L, placeholderUpdateInterval);
        // PlaceholderAPI is checked only here; if it is enabled later, text is not passed to it
        // until a new manager is built.
        this.papiHook = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    public void start() {
        // Replaces any previously loaded set with what storage holds now, so a second start() does
        // not keep stale entries.
        holograms.clear();
        holograms.putAll(storage.loadAll(defaultLineSpacing));

        // Without the adapter the holograms stay loaded and can still be edited and saved, but
        // nothing is rendered and no runtime task is scheduled.
        if (!packetAdapter.isAvailable()) {
            plugin.getLogger().warning("[Hologram] NMS packet adapter could not initialize; holograms are disabled for this runtime.");
            return;
        }

        for (Hologram hologram : holograms.values()) {
            // setupDynamicState fixes a missing type or interval and registers the updater; the
            // update at tick 0 then fills the dynamic lines so the spawns below show real data
            // instead of the template.
            setupDynamicState(hologram);
            if (hologram.getType() != HologramType.STATIC) {
                applyDynamicUpdate(hologram, 0L);
            }
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshViewer(player);
        }

        // Runs on the main server thread every tick, beginning one tick from now.
        runtimeTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickRuntime, 1L, 1L);
    }

    public void shutdown() {
        // Cancelling first keeps tickRuntime from running while the state below is torn down.
        if (runtimeTask != null) {
            runtimeTask.cancel();
            runtimeTask = null;
        }

        // Detach the currency balance listener
        if (attachedCurrencyManager != null) {
            attachedCurrencyManager.removeBalanceChangeListener(currencyBalanceListener);
            attachedCurrencyManager = null;
        }

        // Removal packets go to every online player; despawnAll also drops their render maps.
        for (Player player : Bukkit.getOnlinePlayers()) {
            despawnAll(player);
        }

        // The holograms map itself is kept so it can be saved right after; runtimeTick and the
        // cached managers are not reset.
        nextDynamicUpdateTick.clear();
        bountyUpdaters.clear();
        killsUpdaters.clear();
        coinsUpdaters.clear();
        economyUpdaters.clear();
        countdownUpdaters.clear();
        externalLineProviders.clear();
        externalClickHandlers.clear();
        // Written synchronously here, whereas every mutation method uses saveAsync.
        storage.saveSync(holograms.values());
    }

    /**
     * The id is lowercased with Locale.ROOT, so "Top" and "top" find the same hologram; a null id
     * gives an empty result.
     */
    public Optional<Hologram> getHologram(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(holograms.get(id.toLowerCase(Locale.ROOT)));
    }

    public boolean isPacketAdapterAvailable() {
        return packetAdapter.isAvailable();
    }

    public List<String> listIds() {
        List<String> ids = new ArrayList<>(holograms.keySet());
        // A new list sorted without regard to case; changing it does not touch the map.
        ids.sort(String::compareToIgnoreCase);
        return ids;
    }

    /**
     * Shorthand for a STATIC hologram with no target date.
     */
    public boolean create(String id, Location location, boolean global, Set<UUID> viewers) {
        return create(id, location, global, viewers, HologramType.STATIC, null);
    }

    public boolean create(String id,
                          Location location,
                          boolean global,
                          Set<UUID> viewers,
                          HologramType type,
                          String targetDate) {
        // Bad input is reported by returning false rather than by throwing.
        if (id == null || id.isBlank() || location == null || location.getWorld() == null) {
            return false;
        }

        // Ids are stored lowercase, so after "Spawn" exists, creating "spawn" returns false.
        String key = id.toLowerCase(Locale.ROOT);
        if (holograms.containsKey(key)) {
            return false;
        }

        // The location is cloned, so later changes to the caller's Location object do not move the
        // hologram.
        Hologram hologram = new Hologram(
                key,
                location.clone(),
                new ArrayList<>(),
                global,
                viewers,
                defaultLineSpacing
        );
        hologram.setType(type == null ? HologramType.STATIC : type);
        // defaultIntervalFor gets the raw type, so a null type still gets 20 ticks, the same as
        // STATIC.
        hologram.setUpdateIntervalTicks(defaultIntervalFor(type));
        hologram.setTargetDate(targetDate);
        // This must follow setType because the template is chosen by type; dynamic types have any
        // lines replaced by their template.
        initializeDefaultLines(hologram);

        holograms.put(key, hologram);
        setupDynamicState(hologram);
        if (hologram.getType() != HologramType.STATIC) {
            // The first update runs now, at the current tick, so the lines are filled before the
            // spawns below.
            applyDynamicUpdate(hologram, runtimeTick.get());
        }
        storage.saveAsync(holograms.values());

        // Without the adapter the hologram is still created and saved, just not shown.
        if (packetAdapter.isAvailable()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                refreshViewer(player);
            }
        }
        return true;
    }

    public boolean delete(String id) {
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT);
        // A miss returns false and leaves every map untouched.
        Hologram removed = holograms.remove(key);
        if (removed == null) {
            return false;
        }

        // Every piece of per-id state is dropped, including hooks registered for this id, so
        // re-creating the same id starts without providers or click handlers.
        nextDynamicUpdateTick.remove(key);
        bountyUpdaters.remove(key);
        killsUpdaters.remove(key);
        coinsUpdaters.remove(key);
        economyUpdaters.remove(key);
        countdownUpdaters.remove(key);
        externalLineProviders.remove(key);
        externalClickHandlers.remove(key);

        // For each online player who had it spawned, the entry is removed from their render map
        // and removal packets are sent, so no later refresh touches the old entities.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
            if (rendered == null) {
                continue;
            }
            RenderedHologram state = rendered.remove(key);
            if (state != null) {
                packetAdapter.removeLines(player, packetAdapter.toEntityIds(state.lines));
            }
        }

        storage.saveAsync(holograms.values());
        return true;
    }

    public boolean move(String id, Location location) {
        Hologram hologram = holograms.get(id.toLowerCase(Locale.ROOT));
        if (hologram == null || location == null || location.getWorld() == null) {
            return false;
        }

        // Respawning for everyone is needed because refreshViewer only notices a move that crosses
        // a block border, and this move may be smaller.
        hologram.setLocation(location.clone());
        respawnForAllViewers(hologram);
        storage.saveAsync(holograms.values());
        return true;
    }

    public boolean addLine(String id, String text) {
        Hologram hologram = holograms.get(id.toLowerCase(Locale.ROOT));
        if (hologram == null) {
            return false;
        }
        // Dynamic holograms get their lines from the updaters, so line edits return false for any
        // type but STATIC.
        if (hologram.getType() != HologramType.STATIC) {
            return false;
        }

        hologram.getLines().add(new HologramLine(text));
        // Adding a line changes the line count, so the armor stands are respawned rather than just
        // retexted.
        respawnForAllViewers(hologram);
        storage.saveAsync(holograms.values());
        return true;
    }

    public boolean removeLine(String id, int lineIndex) {
        Hologram hologram = holograms.get(id.toLowerCase(Locale.ROOT));
        if (hologram == null) {
            return false;
        }
        if (hologram.getType() != HologramType.STATIC) {
            return false;
        }
        // The index is zero-based; for a 3-line hologram the valid values are 0 to 2.
        if (lineIndex < 0 || lineIndex >= hologram.getLines().size()) {
            return false;
        }

        hologram.getLines().remove(lineIndex);
        // A hologram is never left without lines: removing the last one leaves a line holding a
        // single space.
        if (hologram.getLines().isEmpty()) {
            hologram.getLines().add(new HologramLine(" "));
        }
        respawnForAllViewers(hologram);
        storage.saveAsync(holograms.values());
        return true;
    }

    public boolean editLine(String id, int lineIndex, String rawText) {
        Hologram hologram = holograms.get(id.toLowerCase(Locale.ROOT));
        if (hologram == null) {
            return false;
        }
        if (hologram.getType() != HologramType.STATIC) {
            return false;
        }
        if (lineIndex < 0 || lineIndex >= hologram.getLines().size()) {
            return false;
        }

        hologram.getLines().get(lineIndex).setText(rawText);
        // The line count is unchanged, so only the text is resent and the entities stay where they
        // are.
        updateHologramTextForVisibleViewers(hologram);
        storage.saveAsync(holograms.values());
        return true;
    }

    /**
     * Brings one player's spawned holograms in line with what they should see: it hides ones that
     * fail shouldRenderTo, spawns newly visible ones, respawns when the line count changed or the
     * base moved to another block, and otherwise resends only changed text.
     */
    public void refreshViewer(Player player) {
        if (player == null || !player.isOnline() || !packetAdapter.isAvailable()) {
            return;
        }

        Map<String, RenderedHologram> rendered = renderedByViewer.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        // Walks a copy of the ids, so the loop sees a fixed set even if holograms changes while it
        // runs.
        Set<String> keys = Set.copyOf(holograms.keySet());

        for (String key : keys) {
            // An id in the copy may have been removed since the copy was made; it is skipped.
            Hologram hologram = holograms.get(key);
            if (hologram == null) {
                continue;
            }

            boolean shouldBeVisible = shouldRenderTo(player, hologram);
            RenderedHologram current = rendered.get(key);

            if (!shouldBeVisible) {
                if (current != null) {
                    packetAdapter.removeLines(player, packetAdapter.toEntityIds(current.lines));
                    rendered.remove(key);
                }
                continue;
            }

            if (current == null) {
                spawnForViewer(player, hologram, rendered);
                continue;
            }

            List<String> externalLines = resolveExternalLines(player, hologram);
            // A provider's list sets the count when one is registered; otherwise the hologram's
            // own lines do.
            int expectedLineCount = externalLines == null ? hologram.getLines().size() : externalLines.size();
            // Example: stands spawned with the base at y 64.2 and the hologram now at 64.9 share
            // block 64, so only text is updated; at 65.1 the stands are removed and spawned again.
            if (current.lineCount != expectedLineCount || !sameBlock(current.baseLocation, hologram.getLocation())) {
                packetAdapter.removeLines(player, packetAdapter.toEntityIds(current.lines));
                spawnForViewer(player, hologram, rendered);
                continue;
            }

            updateRenderedText(player, hologram, current);
        }

        // Drops render entries whose hologram is no longer in the holograms map.
        rendered.keySet().removeIf(key -> !holograms.containsKey(key));
    }

    /**
     * Removes the player's whole render map along with the packets, so nothing remains keyed by
     * their UUID.
     */
    public void despawnViewer(Player player) {
        if (player == null) {
            return;
        }
        despawnAll(player);
    }

    /**
     * Finds the line the player is looking at. For each spawned hologram that still passes
     * shouldRenderTo, it measures how far each line centre lies from the look ray, keeps lines
     * inside that line's hit threshold and within 6 blocks of the eyes, and picks the best by ray
     * distance, then by eye distance.
     */
    public void handlePotentialClick(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
        if (rendered == null || rendered.isEmpty()) {
            return;
        }

        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        // The cross product of world up with the look direction gives a horizontal vector across
        // the view; a hit's signed offset along it is passed to click handlers.
        Vector right = new Vector(0, 1, 0).crossProduct(direction).normalize();
        // Falls back to the X axis when that vector has almost no length.
        if (right.lengthSquared() < 0.0001D) {
            right = new Vector(1, 0, 0);
        }

        double bestRayDistance = Double.MAX_VALUE;
        double bestEyeDistanceSquared = Double.MAX_VALUE;
        double bestHorizontalOffset = 0.0D;
        int bestLineIndex = -1;
        Hologram bestHologram = null;

        for (Map.Entry<String, RenderedHologram> entry : rendered.entrySet()) {
            Hologram hologram = holograms.get(entry.getKey());
            if (hologram == null || !shouldRenderTo(player, hologram)) {
                continue;
            }

            List<HologramLine> baseLines = hologram.getLines();
            List<String> externalLines = resolveExternalLines(player, hologram);
            // The line count and text follow the provider's lines when one is registered, so
            // clicks match what this player actually sees.
            int lineCount = externalLines == null ? baseLines.size() : externalLines.size();

            for (int i = 0; i < lineCount; i++) {
                Location lineLoc = lineLocation(hologram, i);
                if (!lineLoc.getWorld().equals(eye.getWorld())) {
                    continue;
                }

                // An index past the base lines gets empty text, which takes the normal hit
                // threshold.
                String lineText = externalLines == null
                        ? (i < baseLines.size() ? baseLines.get(i).getText() : "")
                        : externalLines.get(i);
                double hitThreshold = lineHitThreshold(lineText);

                RayHit rayHit = rayHit(eye.toVector(), direction, lineLoc.toVector());
                if (rayHit.distance() > hitThreshold) {
                    continue;
                }

                double eyeDistanceSquared = eye.distanceSquared(lineLoc);
                // 36 is 6 squared, so only lines within 6 blocks of the eyes count, however close
                // the ray passes.
                if (eyeDistanceSquared <= 36.0D && isBetterHit(rayHit.distance(), eyeDistanceSquared, bestRayDistance, bestEyeDistanceSquared)) {
                    bestRayDistance = rayHit.distance();
                    bestEyeDistanceSquared = eyeDistanceSquared;
                    // Projects the vector from the line centre to the ray's closest point onto
                    // right, giving how far to one side of the centre the look ray passed.
                    bestHorizontalOffset = rayHit.closestPoint().subtract(lineLoc.toVector()).dot(right);
                    bestLineIndex = i;
                    bestHologram = hologram;
                }
            }
        }

        if (bestLineIndex >= 0 && bestHologram != null) {
            // The registered handler and the line's own click action can both run for one click;
            // the handler gets any index, while executeClick runs only for indexes that exist
            // among the hologram's own lines.
            HologramClickHandler clickHandler = externalClickHandlers.get(bestHologram.getId());
            if (clickHandler != null) {
                clickHandler.onClick(player, bestHologram, bestLineIndex, bestHorizontalOffset);
            }

            if (bestLineIndex < bestHologram.getLines().size()) {
                executeClick(player, bestHologram, bestHologram.getLines().get(bestLineIndex));
            }
        }
    }

    /**
     * The id is lowercased to match the holograms map; a later registration for the same id
     * replaces the earlier provider, and a null id or provider is ignored.
     */
    public void registerPerPlayerLineProvider(String hologramId, PerPlayerLineProvider provider) {
        if (hologramId == null || provider == null) {
            return;
        }
        externalLineProviders.put(hologramId.toLowerCase(Locale.ROOT), provider);
    }

    public void unregisterPerPlayerLineProvider(String hologramId) {
        if (hologramId == null) {
            return;
        }
        externalLineProviders.remove(hologramId.toLowerCase(Locale.ROOT));
    }

    /**
     * Keying and replacement follow the same rules as line providers.
     */
    public void registerClickHandler(String hologramId, HologramClickHandler handler) {
        if (hologramId == null || handler == null) {
            return;
        }
        externalClickHandlers.put(hologramId.toLowerCase(Locale.ROOT), handler);
    }

    public void unregisterClickHandler(String hologramId) {
        if (hologramId == null) {
            return;
        }
        externalClickHandlers.remove(hologramId.toLowerCase(Locale.ROOT));
    }

    /**
     * Resends only changed text to one player; if nothing is rendered yet for them or for this
     * hologram, it falls back to a full refreshViewer, which may spawn it.
     */
    public void refreshHologramForPlayer(String hologramId, Player player) {
        if (hologramId == null || player == null || !player.isOnline()) {
            return;
        }

        Hologram hologram = holograms.get(hologramId.toLowerCase(Locale.ROOT));
        if (hologram == null) {
            return;
        }

        Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
        if (rendered == null) {
            refreshViewer(player);
            return;
        }

        RenderedHologram state = rendered.get(hologram.getId());
        if (state == null) {
            refreshViewer(player);
            return;
        }

        updateRenderedText(player, hologram, state);
    }

    /**
     * Updates text for every online player who currently has the hologram spawned; it neither
     * spawns nor hides.
     */
    public void refreshHologramForAll(String hologramId) {
        if (hologramId == null) {
            return;
        }

        Hologram hologram = holograms.get(hologramId.toLowerCase(Locale.ROOT));
        if (hologram == null) {
            return;
        }

        updateHologramTextForVisibleViewers(hologram);
    }

    /**
     * Runs the full visibility pass for every online player; it does nothing without the packet
     * adapter.
     */
    public void refreshAllViewers() {
        if (!packetAdapter.isAvailable()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshViewer(player);
        }
    }

    public void saveAllAsync() {
        storage.saveAsync(holograms.values());
    }

    /**
     * A reward of 0 or less removes the target, so the map only ever holds positive bounties; a
     * null UUID is ignored.
     */
    public void setActiveBounty(UUID targetUuid, double reward) {
        if (targetUuid == null) {
            return;
        }

        if (reward <= 0.0D) {
            activeBounties.remove(targetUuid);
            return;
        }

        activeBounties.put(targetUuid, reward);
    }

    /**
     * Same rules as bounties: 0 or fewer kills removes the player.
     */
    public void setPlayerKills(UUID playerUuid, int kills) {
        if (playerUuid == null) {
            return;
        }
        if (kills <= 0) {
            playerKills.remove(playerUuid);
            return;
        }
        playerKills.put(playerUuid, kills);
    }

    /**
     * Replaces every bounty. Entries pass through setActiveBounty, so null keys and null or
     * non-positive rewards are dropped; a null map just clears.
     */
    public void setAllActiveBounties(Map<UUID, Double> bounties) {
        activeBounties.clear();
        if (bounties == null) {
            return;
        }
        for (Map.Entry<UUID, Double> entry : bounties.entrySet()) {
            setActiveBounty(entry.getKey(), entry.getValue() == null ? 0.0D : entry.getValue());
        }
    }

    public void setAllPlayerKills(Map<UUID, Integer> kills) {
        playerKills.clear();
        if (kills == null) {
            return;
        }
        for (Map.Entry<UUID, Integer> entry : kills.entrySet()) {
            setPlayerKills(entry.getKey(), entry.getValue() == null ? 0 : entry.getValue());
        }
    }

    /**
     * Returns new maps, so the updaters can sort and iterate them while the live maps change.
     */
    public Map<UUID, Double> snapshotActiveBounties() {
        return new HashMap<>(activeBounties);
    }

    public Map<UUID, Integer> snapshotPlayerKills() {
        return new HashMap<>(playerKills);
    }

    public Map<UUID, Double> snapshotMoneyBalances() {
        return snapshotBalancesByType(CurrencyType.MONEY);
    }

    public Map<UUID, Double> snapshotCoinBalances() {
        return snapshotBalancesByType(CurrencyType.COINS);
    }

    /**
     * Takes one currency out of each player's balance set; a player without that type counts as 0,
     * and with no enabled currency module the result is an empty immutable map.
     */
    private Map<UUID, Double> snapshotBalancesByType(CurrencyType type) {
        CurrencyManager currency = resolveCurrencyManager();
        if (currency == null) {
            return Map.of();
        }
        Map<UUID, EnumMap<CurrencyType, Double>> snapshot = currency.snapshotBalances();
        Map<UUID, Double> balances = new HashMap<>(snapshot.size());
        for (Map.Entry<UUID, EnumMap<CurrencyType, Double>> entry : snapshot.entrySet()) {
            balances.put(entry.getKey(), entry.getValue().getOrDefault(type, 0.0D));
        }
        return balances;
    }

    /**
     * Tries the cache, then an online player, then the offline player record, then the first 8
     * characters of the UUID string (for a UUID starting "123e4567-" that is "123e4567"). Whatever
     * is found, including that fallback, is cached.
     */
    public String resolvePlayerName(UUID uuid) {
        if (uuid == null) {
            return "Unknown";
        }

        String cached = playerNameCache.get(uuid);
        if (cached != null) {
            return cached;
        }

        Player online = Bukkit.getPlayer(uuid);
        if (online != null && online.getName() != null) {
            playerNameCache.put(uuid, online.getName());
            return online.getName();
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String resolved = offlinePlayer.getName();
        if (resolved == null || resolved.isBlank()) {
            resolved = uuid.toString().substring(0, 8);
        }
        playerNameCache.put(uuid, resolved);
        return resolved;
    }

    /**
     * Without a currency module it falls back to US-style grouping with no decimals, so 1234567.8
     * becomes "1,234,568".
     */
    public String formatMoney(double amount) {
        CurrencyManager currency = resolveCurrencyManager();
        if (currency != null) {
            return currency.format(CurrencyType.MONEY, amount);
        }
        return String.format(Locale.US, "%,.0f", amount);
    }

    public String formatCoins(double amount) {
        CurrencyManager currency = resolveCurrencyManager();
        if (currency != null) {
            return currency.format(CurrencyType.COINS, amount);
        }
        return String.format(Locale.US, "%,.0f", amount);
    }

    /**
     * Per tick, dynamic updates run first so changed boards go out, then animations, then a
     * placeholder refresh every placeholderUpdateInterval ticks (with 20, on ticks 20, 40, 60 and
     * so on).
     */
    private void tickRuntime() {
        long tick = runtimeTick.incrementAndGet();
        processDynamicHolograms(tick);
        processLineAnimations(tick);

        if (tick % placeholderUpdateInterval == 0L) {
            refreshVisibleContent();
        }
    }

    private void processDynamicHolograms(long tick) {
        for (Hologram hologram : holograms.values()) {
            if (hologram.getType() == HologramType.STATIC) {
                continue;
            }

            // An id with no due tick counts as due at 0 and updates at once.
            long dueTick = nextDynamicUpdateTick.getOrDefault(hologram.getId(), 0L);
            if (tick < dueTick) {
                continue;
            }

            boolean changed = applyDynamicUpdate(hologram, tick);
            long interval = Math.max(1L, hologram.getUpdateIntervalTicks());
            // Example: processed at tick 105 with an interval of 10, the next due tick is 115; an
            // interval of 0 or less is treated as 1, so it updates every tick.
            nextDynamicUpdateTick.put(hologram.getId(), tick + interval);

            // Viewers get packets only when the updater reports that its lines changed.
            if (changed) {
                updateHologramTextForVisibleViewers(hologram);
            }
        }
    }

    /**
     * Returns whether the updater changed the hologram's lines. The updater is created here if
     * setupDynamicState did not create it, and it gets this manager so it can read bounties,
     * kills, balances and names.
     */
    private boolean applyDynamicUpdate(Hologram hologram, long tick) {
        return switch (hologram.getType()) {
            case BOUNTY_LEADERBOARD -> bountyUpdaters
                    .computeIfAbsent(hologram.getId(), ignored -> new LeaderboardHologram())
                    .update(hologram, this, tick);
            case KILLS_LEADERBOARD -> killsUpdaters
                    .computeIfAbsent(hologram.getId(), ignored -> new KillsLeaderboardHologram())
                    .update(hologram, this, tick);
            case COINS_LEADERBOARD -> coinsUpdaters
                    .computeIfAbsent(hologram.getId(), ignored -> new CoinsLeaderboardHologram())
                    .update(hologram, this, tick);
            case ECONOMY_STATS -> economyUpdaters
                    .computeIfAbsent(hologram.getId(), ignored -> new EconomyStatsHologram())
                    .update(hologram, this, tick);
            case COUNTDOWN_TIMER -> countdownUpdaters
                    .computeIfAbsent(hologram.getId(), ignored -> new CountdownHologram())
                    .update(hologram, this, tick);
            case STATIC -> false;
        };
    }

    /**
     * For each viewer, a spawned hologram is retexted when any of its animated lines hits its
     * animation interval this tick; with intervals 4 and 6 that is ticks 4, 6, 8, 12 and so on.
     * Unknown animation ids are skipped.
     */
    private void processLineAnimations(long tick) {
        if (!animationManager.hasAnimations()) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
            if (rendered == null || rendered.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, RenderedHologram> entry : rendered.entrySet()) {
                Hologram hologram = holograms.get(entry.getKey());
                if (hologram == null) {
                    continue;
                }

                boolean needsUpdate = false;
                for (HologramLine line : hologram.getLines()) {
                    if (!line.isAnimated()) {
                        continue;
                    }

                    Optional<TextAnimation> animation = animationManager.get(line.getAnimationId());
                    if (animation.isEmpty()) {
                        continue;
                    }

                    if (tick % animation.get().getIntervalTicks() == 0L) {
                        needsUpdate = true;
                        break;
                    }
                }

                if (needsUpdate) {
                    // The whole hologram goes through updateRenderedText, but only lines whose
                    // text differs are sent.
                    updateRenderedText(player, hologram, entry.getValue());
                }
            }
        }
    }

    /**
     * Re-evaluates the text of every spawned hologram for every viewer, so placeholders such as
     * %online% or balances keep up even on STATIC holograms.
     */
    private void refreshVisibleContent() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
            if (rendered == null || rendered.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, RenderedHologram> entry : rendered.entrySet()) {
                Hologram hologram = holograms.get(entry.getKey());
                if (hologram == null) {
                    continue;
                }
                updateRenderedText(player, hologram, entry.getValue());
            }
        }
    }

    /**
     * Only viewers that already have the hologram spawned are updated.
     */
    private void updateHologramTextForVisibleViewers(Hologram hologram) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
            if (rendered == null) {
                continue;
            }
            RenderedHologram state = rendered.get(hologram.getId());
            if (state == null) {
                continue;
            }
            updateRenderedText(player, hologram, state);
        }
    }

    /**
     * Each viewer loses the old stands first, then refreshViewer decides afresh whether to spawn
     * from the new state; players with no render map are skipped.
     */
    private void respawnForAllViewers(Hologram hologram) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, RenderedHologram> rendered = renderedByViewer.get(player.getUniqueId());
            if (rendered == null) {
                continue;
            }

            RenderedHologram current = rendered.remove(hologram.getId());
            if (current != null) {
                packetAdapter.removeLines(player, packetAdapter.toEntityIds(current.lines));
            }
            refreshViewer(player);
        }
    }

    /**
     * Spawns one armor stand per line at lineLocation and records the handles and sent text at
     * matching positions. A line whose spawn returns null is left out of both lists, so the
     * recorded count can be lower than the number of lines.
     */
    private void spawnForViewer(Player player, Hologram hologram, Map<String, RenderedHologram> rendered) {
        List<PacketArmorStandAdapter.LineHandle> lineHandles = new ArrayList<>();
        List<String> renderedText = new ArrayList<>();

        List<String> externalLines = resolveExternalLines(player, hologram);
        int lineCount = externalLines == null ? hologram.getLines().size() : externalLines.size();

        for (int i = 0; i < lineCount; i++) {
            String text = externalLines == null ? renderLineText(player, hologram, i) : externalLines.get(i);
            Location location = lineLocation(hologram, i);
            PacketArmorStandAdapter.LineHandle handle = packetAdapter.spawnLine(player, location, text);
            if (handle == null) {
                continue;
            }
            lineHandles.add(handle);
            renderedText.add(text);
        }

        // The base location is cloned, so the later sameBlock check compares against where it was
        // spawned, not where the hologram is now.
        rendered.put(hologram.getId(), new RenderedHologram(hologram.getLocation().clone(), lineHandles.size(), lineHandles, renderedText));
    }

    /**
     * Compares the new text with the last sent text and updates only the lines that differ; if the
     * line count no longer matches what was spawned, it hands over to refreshViewer, which
     * respawns.
     */
    private void updateRenderedText(Player player, Hologram hologram, RenderedHologram rendered) {
        List<String> externalLines = resolveExternalLines(player, hologram);
        int expected = externalLines == null ? hologram.getLines().size() : externalLines.size();
        if (rendered.lines.size() != expected) {
            refreshViewer(player);
            return;
        }

        for (int i = 0; i < expected; i++) {
            String nextText = externalLines == null ? renderLineText(player, hologram, i) : externalLines.get(i);
            String previous = rendered.lastText.get(i);
            if (nextText.equals(previous)) {
                continue;
            }

            packetAdapter.updateLine(player, rendered.lines.get(i), nextText);
            // Recording the new text keeps the next comparison from sending it again.
            rendered.lastText.set(i, nextText);
        }
    }

    /**
     * Checks in order: a valid world, the same world as the player, within distance (longer for
     * leaderboards), not hidden behind blocks (leaderboards only), and then the hologram's own
     * viewer rules, which may use the team manager.
     */
    private boolean shouldRenderTo(Player player, Hologram hologram) {
        if (hologram.getLocation() == null || hologram.getLocation().getWorld() == null) {
            return false;
        }
        if (!hologram.getLocation().getWorld().equals(player.getWorld())) {
            return false;
        }
        double visibilityDistanceSquared = leaderboardVisibilityDistanceSquared(hologram);
        if (hologram.getLocation().distanceSquared(player.getLocation()) > visibilityDistanceSquared) {
            return false;
        }
        if (isLeaderboardHologram(hologram) && isOccluded(player, hologram.getLocation())) {
            return false;
        }
        return hologram.isVisibleTo(player, resolveTeamManager());
    }

    /**
     * Traces blocks from the eyes to the hologram base, ignoring fluids and passable blocks; any
     * block hit counts as occluded. A different world also counts as occluded, and a target within
     * 0.01 blocks does not.
     */
    private boolean isOccluded(Player player, Location target) {
        if (player == null || target == null || target.getWorld() == null) {
            return false;
        }

        Location eye = player.getEyeLocation();
        if (eye.getWorld() == null || !eye.getWorld().equals(target.getWorld())) {
            return true;
        }

        Vector direction = target.toVector().subtract(eye.toVector());
        double distance = direction.length();
        if (distance <= 0.01D) {
            return false;
        }
        direction.normalize();

        RayTraceResult hit = eye.getWorld().rayTraceBlocks(eye, direction, distance, FluidCollisionMode.NEVER, true);
        return hit != null && hit.getHitBlock() != null;
    }

    /**
     * Example: a render distance of 48 gives 2304, below 7225, so leaderboards use 85 blocks; with
     * 100 both kinds use 100.
     */
    private double leaderboardVisibilityDistanceSquared(Hologram hologram) {
        if (!isLeaderboardHologram(hologram)) {
            return renderDistanceSquared;
        }
        return Math.max(renderDistanceSquared, LEADERBOARD_RENDER_DISTANCE_SQUARED);
    }

    /**
     * A hologram counts as a leaderboard by its type, by having a per-player line provider, or by
     * its lowercased id containing "leaderboard" or starting with "lb_" (so "lb_weekly" counts).
     * ECONOMY_STATS and COUNTDOWN_TIMER qualify only by provider or id.
     */
    private boolean isLeaderboardHologram(Hologram hologram) {
        if (hologram == null) {
            return false;
        }

        HologramType type = hologram.getType();
        if (type == HologramType.BOUNTY_LEADERBOARD
                || type == HologramType.KILLS_LEADERBOARD
                || type == HologramType.COINS_LEADERBOARD) {
            return true;
        }

        String id = hologram.getId();
        if (id == null || id.isBlank()) {
            return false;
        }

        String key = id.toLowerCase(Locale.ROOT);
        if (externalLineProviders.containsKey(key)) {
            return true;
        }

        return key.contains("leaderboard") || key.startsWith("lb_");
    }

    /**
     * An animated line takes the frame for the current runtime tick and falls back to its stored
     * text if the animation id is unknown; placeholders are then applied to whichever text was
     * chosen.
     */
    private String renderLineText(Player player, Hologram hologram, int lineIndex) {
        HologramLine line = hologram.getLines().get(lineIndex);

        String baseText = line.getText();
        if (line.isAnimated()) {
            baseText = animationManager.get(line.getAnimationId())
                    .map(animation -> animation.frameAt(runtimeTick.get()))
                    .orElse(baseText);
        }

        return applyPlaceholders(player, baseText);
    }

    /**
     * Null means no provider, so the hologram's own lines are used; a provider that returns null
     * is treated as an empty list, which renders no lines for that viewer.
     */
    private List<String> resolveExternalLines(Player player, Hologram hologram) {
        PerPlayerLineProvider provider = externalLineProviders.get(hologram.getId());
        if (provider == null) {
            return null;
        }
        List<String> lines = provider.linesFor(player, hologram);
        return lines == null ? List.of() : lines;
    }

    /**
     * Built-in tokens go first: %online% becomes the online player count, and %money%, %coins% and
     * %shards% become the viewer's formatted balances when a currency manager is found. The result
     * then goes through PlaceholderAPI if it was enabled at construction. Null text is treated as
     * empty.
     */
    private String applyPlaceholders(Player player, String text) {
        String value = text == null ? "" : text;

        CurrencyManager currency = resolveCurrencyManager();

        if (value.contains("%online%")) {
            value = value.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        }

        if (currency != null) {
            UUID id = player.getUniqueId();
            value = value.replace("%money%", currency.format(CurrencyType.MONEY, currency.get(id, CurrencyType.MONEY)));
            value = value.replace("%coins%", currency.format(CurrencyType.COINS, currency.get(id, CurrencyType.COINS)));
            value = value.replace("%shards%", currency.format(CurrencyType.SHARDS, currency.get(id, CurrencyType.SHARDS)));
        }

        if (papiHook) {
            try {
                value = PlaceholderAPI.setPlaceholders(player, value);
            } catch (Throwable ignored) {
                // On a PlaceholderAPI failure the text is kept as it was.
            }
        }

        return value;
    }

    /**
     * The render map is removed before the packets are sent, so nothing else sees entries that are
     * being despawned.
     */
    private void despawnAll(Player player) {
        Map<String, RenderedHologram> rendered = renderedByViewer.remove(player.getUniqueId());
        if (rendered == null || rendered.isEmpty()) {
            return;
        }

        for (RenderedHologram state : rendered.values()) {
            packetAdapter.removeLines(player, packetAdapter.toEntityIds(state.lines));
        }
    }

    /**
     * Placeholders are applied to the action value before use; a blank result does nothing.
     */
    private void executeClick(Player player, Hologram hologram, HologramLine line) {
        HologramLine.ClickAction action = line.getClickAction();
        if (action == null || action.getType() == HologramLine.ClickType.NONE) {
            return;
        }

        String value = applyPlaceholders(player, action.getValue());
        if (value.isBlank()) {
            return;
        }

        switch (action.getType()) {
            case RUN_COMMAND, OPEN_GUI -> {
                // Example: "/spawn" and "spawn" both dispatch "spawn" as the player; RUN_COMMAND
                // and OPEN_GUI take the same path.
                String command = value.startsWith("/") ? value.substring(1) : value;
                if (!command.isBlank()) {
                    Bukkit.dispatchCommand(player, command);
                }
            }
            case SUGGEST_COMMAND -> {
                // Nothing is run here; the player gets a chat line that, when clicked, puts the
                // value into their chat input.
                Component message = Component.text("Click to run: ", NamedTextColor.YELLOW)
                        .append(Component.text(value, NamedTextColor.GOLD)
                                .clickEvent(ClickEvent.suggestCommand(value)));
                player.sendMessage(message);
            }
            default -> {
            }
        }
    }

    /**
     * Compares the world and the integer block coordinates, so Y values of 64.2 and 64.9 match
     * while 64.9 and 65.0 do not; a missing world on either side gives false.
     */
    private boolean sameBlock(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) {
            return false;
        }
        return a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    private Location lineLocation(Hologram hologram, int index) {
        Location base = hologram.getLocation().clone();
        base.setY(base.getY() - (index * hologram.getLineSpacing()));
        return base;
    }

    /**
     * Measures how close the ray passes to a point. t is the projection of the point onto the
     * direction, which with a unit direction, as handlePotentialClick passes, is the distance
     * along the ray. A point behind the eye (t < 0) gets Double.MAX_VALUE, so it never falls
     * inside a threshold.
     */
    private RayHit rayHit(Vector rayOrigin, Vector rayDirection, Vector point) {
        Vector toPoint = point.clone().subtract(rayOrigin);
        double t = toPoint.dot(rayDirection);
        if (t < 0.0D) {
            return new RayHit(Double.MAX_VALUE, rayOrigin);
        }

        Vector closest = rayOrigin.clone().add(rayDirection.clone().multiply(t));
        return new RayHit(point.distance(closest), closest);
    }

    /**
     * Ray distances within 0.01 of each other are a tie, broken by the smaller eye distance. With
     * a best of 0.25, a candidate at 0.20 wins outright, while 0.255 is a tie and wins only if it
     * is nearer the eye.
     */
    private boolean isBetterHit(double candidateRayDistance,
                                double candidateEyeDistanceSquared,
                                double bestRayDistance,
                                double bestEyeDistanceSquared) {
        if (candidateRayDistance + 0.01D < bestRayDistance) {
            return true;
        }
        return Math.abs(candidateRayDistance - bestRayDistance) <= 0.01D
                && candidateEyeDistanceSquared < bestEyeDistanceSquared;
    }

    /**
     * The largest distance, in blocks, between the look ray and a line centre that still counts as
     * a hit.
     */
    private double lineHitThreshold(String lineText) {
        String raw = lineText == null ? "" : lineText;
        if (raw.contains("Weekly") && raw.contains("Monthly") && raw.contains("Yearly")) {
            // Lines holding the Weekly/Monthly/Yearly tabs get a wider hit area.
            return 1.35D;
        }
        return 0.35D;
    }

    /**
     * Returns the cached manager or searches the modules for an enabled currency module. The
     * balance listener is attached the first time a manager is obtained, and
     * attachedCurrencyManager stops it from being added twice. While none is found, each call
     * searches again.
     */
    private CurrencyManager resolveCurrencyManager() {
        CurrencyManager cached = currencyManager;
        if (cached != null) {
            if (attachedCurrencyManager == null) {
                cached.addBalanceChangeListener(currencyBalanceListener);
                attachedCurrencyManager = cached;
            }
            return cached;
        }

        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof CurrencyModule currencyModule && currencyModule.isEnabled()) {
                currencyManager = currencyModule.getCurrencyManager();
                if (currencyManager != null && attachedCurrencyManager == null) {
                    // Mark economy stats dirty when money balances change.
                    currencyManager.addBalanceChangeListener(currencyBalanceListener);
                    attachedCurrencyManager = currencyManager;
                }
                return currencyManager;
            }
        }
        return null;
    }

    /**
     * Cached the same way as the currency manager; until one is found, each call scans the
     * modules, and null is passed to the visibility check.
     */
    private TeamManager resolveTeamManager() {
        TeamManager cached = teamManager;
        if (cached != null) {
            return cached;
        }

        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof TeamModule teamModule && teamModule.isEnabled()) {
                TeamManager manager = teamModule.getTeamManager();
                if (manager != null) {
                    teamManager = manager;
                    return manager;
                }
            }
        }

        return null;
    }

    /**
     * Defaults a missing type to STATIC and a non-positive interval to the type's default, makes
     * the hologram due at the current tick, and registers its updater unless one already exists.
     */
    private void setupDynamicState(Hologram hologram) {
        if (hologram.getType() == null) {
            hologram.setType(HologramType.STATIC);
        }
        if (hologram.getUpdateIntervalTicks() <= 0L) {
            hologram.setUpdateIntervalTicks(defaultIntervalFor(hologram.getType()));
        }
        nextDynamicUpdateTick.put(hologram.getId(), runtimeTick.get());

        switch (hologram.getType()) {
            case BOUNTY_LEADERBOARD -> bountyUpdaters.putIfAbsent(hologram.getId(), new LeaderboardHologram());
            case KILLS_LEADERBOARD -> killsUpdaters.putIfAbsent(hologram.getId(), new KillsLeaderboardHologram());
            case COINS_LEADERBOARD -> coinsUpdaters.putIfAbsent(hologram.getId(), new CoinsLeaderboardHologram());
            case ECONOMY_STATS -> economyUpdaters.putIfAbsent(hologram.getId(), new EconomyStatsHologram());
            case COUNTDOWN_TIMER -> countdownUpdaters.putIfAbsent(hologram.getId(), new CountdownHologram());
            default -> {
            }
        }
    }

    /**
     * Dynamic types get a template that their updater fills later: 11 lines (a header plus rows 1
     * to 10) for leaderboards, 9 for economy stats and 3 for countdowns. A STATIC hologram keeps
     * any lines it has and gets one only if it is empty. The type must not be null.
     */
    private void initializeDefaultLines(Hologram hologram) {
        switch (hologram.getType()) {
            case BOUNTY_LEADERBOARD -> {
                hologram.getLines().clear();
                hologram.getLines().add(new HologramLine("&6&lTOP BOUNTIES"));
                for (int i = 0; i < 10; i++) {
                    hologram.getLines().add(new HologramLine("&7" + (i + 1) + ". &8-"));
                }
            }
            case KILLS_LEADERBOARD -> {
                hologram.getLines().clear();
                hologram.getLines().add(new HologramLine("&c&lTOP KILLS"));
                for (int i = 0; i < 10; i++) {
                    hologram.getLines().add(new HologramLine("&7" + (i + 1) + ". &8-"));
                }
            }
            case COINS_LEADERBOARD -> {
                hologram.getLines().clear();
                hologram.getLines().add(new HologramLine("&6&lTOP COINS"));
                for (int i = 0; i < 10; i++) {
                    hologram.getLines().add(new HologramLine("&7" + (i + 1) + ". &8-"));
                }
            }
            case ECONOMY_STATS -> {
                hologram.getLines().clear();
                hologram.getLines().add(new HologramLine("&a&lECONOMY STATS"));
                hologram.getLines().add(new HologramLine("&fRichest: &7-"));
                hologram.getLines().add(new HologramLine("&fBalance: &7$0"));
                hologram.getLines().add(new HologramLine("&e"));
                hologram.getLines().add(new HologramLine("&fTotal Server Money:"));
                hologram.getLines().add(new HologramLine("&a$0"));
                hologram.getLines().add(new HologramLine("&f#1 &8-"));
                hologram.getLines().add(new HologramLine("&f#2 &8-"));
                hologram.getLines().add(new HologramLine("&f#3 &8-"));
            }
            case COUNTDOWN_TIMER -> {
                hologram.getLines().clear();
                hologram.getLines().add(new HologramLine("&d&lSEASON RESET"));
                hologram.getLines().add(new HologramLine("&fStarts In:"));
                hologram.getLines().add(new HologramLine("&c00d 00h 00m 00s"));
            }
            case STATIC -> {
                if (hologram.getLines().isEmpty()) {
                    hologram.getLines().add(new HologramLine("&eNew hologram"));
                }
            }
        }
    }

    /**
     * Intervals in ticks; at the normal 20 ticks per second, bounty boards update twice a second,
     * kills every 10 seconds, coins every 5 seconds and the rest once a second. A null type gets
     * 20.
     */
    private long defaultIntervalFor(HologramType type) {
        if (type == null) {
            return 20L;
        }
        return switch (type) {
            case BOUNTY_LEADERBOARD -> 10L;
            case KILLS_LEADERBOARD -> 200L;
            case COINS_LEADERBOARD -> 100L;
            case ECONOMY_STATS, COUNTDOWN_TIMER, STATIC -> 20L;
        };
    }

    /**
     * The returned lines replace the hologram's stored lines for that viewer; their count may
     * differ, and they are placed using the hologram's line spacing. Called on spawn, on every
     * text refresh and on clicks.
     */
    @FunctionalInterface
    public interface PerPlayerLineProvider {
        List<String> linesFor(Player player, Hologram hologram);
    }

    /**
     * Gets the index of the clicked line within the lines the player saw, and the signed sideways
     * distance from the line centre to where the look ray passed, measured along
     * handlePotentialClick's right vector.
     */
    @FunctionalInterface
    public interface HologramClickHandler {
        void onClick(Player player, Hologram hologram, int lineIndex, double horizontalOffset);
    }

    /**
     * How far a line centre lies from the look ray, and the point on the ray nearest to it.
     */
    private record RayHit(double distance, Vector closestPoint) {
    }

    /**
     * What has been sent to one viewer for one hologram, used to tell a text update from a
     * respawn.
     */
    private static final class RenderedHologram {
        private final Location baseLocation;
        private final int lineCount;
        private final List<PacketArmorStandAdapter.LineHandle> lines;
        /**
         * The text last sent for each line, parallel to lines and updated in place by
         * updateRenderedText.
         */
        private final List<String> lastText;

        private RenderedHologram(Location baseLocation,
                                 int lineCount,
                                 List<PacketArmorStandAdapter.LineHandle> lines,
                                 List<String> lastText) {
            this.baseLocation = baseLocation;
            this.lineCount = lineCount;
            this.lines = lines;
            this.lastText = lastText;
        }
    }
}
