/*
 * Reduces entity load by switching off AI on living entities that no active player is near or
 * looking at, and also awareness when the entity is a Mob, then restoring them when that changes.
 * A repeating task walks worlds and their living entities with persistent cursors. It handles at
 * most a set number of entities per run, so one full pass can span many runs. Each suspended
 * entity's prior AI and awareness flags are kept in optimizedEntities by UUID. Re-activation,
 * chunk or world unload, and module disable all restore from that map. Settings come from
 * performance.yml and are read once per enable.
 */
package com.fenvonix.lifestealessentials.performance;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class PerformanceModule extends AbstractModule implements Listener {

    private static final double DEFAULT_TPS = 20.0;

    /**
     * Holds only entities whose flags this module actually changed. An entry's presence makes
     * suspendEntity a no-op and makes restoreIfTracked act.
     */
    private final Map<UUID, SavedState> optimizedEntities = new ConcurrentHashMap<>();
    private final Set<EntityType> excludedTypes = EnumSet.noneOf(EntityType.class);

    private BukkitTask scanTask;

    private boolean enabledInConfig;
    private int scanIntervalTicks;
    private int maxEntitiesPerCycle;
    /**
     * Distances are kept squared so they compare directly with distanceSquared without square
     * roots.
     */
    private double activationDistanceSq;
    private double minimumActiveDistanceSq;
    /**
     * Cosine of half the configured cone angle, compared against the dot product of two unit
     * vectors.
     */
    private double viewConeCos;
    private boolean requireLineOfSight;
    private boolean onlyWhenServerLagging;
    private double laggingTpsThreshold;

    private boolean skipNamedMobs;
    private boolean skipTamedMobs;
    private boolean skipVillagers;
    private boolean skipBosses;
    private boolean skipArmorStands;

    /**
     * Persist between runs so the next run resumes where the last stopped; both index into lists
     * fetched anew each run.
     */
    private int worldCursor;
    private int entityCursor;

    public PerformanceModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "performance";
    }

    @Override
    protected void onEnable() {
        loadSettings();
        if (!enabledInConfig) return;

        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // runTaskTimer runs the scan on the main server thread, where the entity calls it makes
        // are done.
        scanTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::scanAndOptimize,
                Math.max(1L, scanIntervalTicks),
                Math.max(1L, scanIntervalTicks)
        );
    }

    @Override
    protected void onDisable() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }

        HandlerList.unregisterAll(this);
        // Restores before the map is cleared, so loaded entities get their flags back; tracked
        // entities that are not loaded are only forgotten.
        restoreLoadedTrackedEntities();

        optimizedEntities.clear();
        excludedTypes.clear();
        worldCursor = 0;
        entityCursor = 0;
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof LivingEntity livingEntity) {
                restoreIfTracked(livingEntity);
            }
        }
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        for (LivingEntity livingEntity : event.getWorld().getLivingEntities()) {
            restoreIfTracked(livingEntity);
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only drops the entry; a dead entity is not restored.
        optimizedEntities.remove(event.getEntity().getUniqueId());
    }

    private void loadSettings() {
        FileConfiguration cfg = configManager.get("performance.yml");

        enabledInConfig = cfg.getBoolean("enabled", true);
        scanIntervalTicks = Math.max(1, cfg.getInt("scan-interval-ticks", 20));
        // The per-run entity budget is floored at 25.
        maxEntitiesPerCycle = Math.max(25, cfg.getInt("max-entities-per-cycle", 300));

        double activationDistance = Math.max(8.0, cfg.getDouble("activation-distance", 40.0));
        activationDistanceSq = activationDistance * activationDistance;
        // Clamped to between 2 and the activation distance, which is itself at least 8; e.g.
        // activation 40 with a configured 50 gives 40.
        double minimumActiveDistance = Math.max(2.0, Math.min(activationDistance, cfg.getDouble("minimum-active-distance", 10.0)));
        minimumActiveDistanceSq = minimumActiveDistance * minimumActiveDistance;
        // Clamped to 30 through 180 degrees. The default 120 gives cos(60°) = 0.5, so an entity
        // counts as in view within 60° of the look direction.
        double viewConeDegrees = Math.max(30.0, Math.min(180.0, cfg.getDouble("view-cone-degrees", 120.0)));
        viewConeCos = Math.cos(Math.toRadians(viewConeDegrees / 2.0));
        requireLineOfSight = cfg.getBoolean("require-line-of-sight", true);

        onlyWhenServerLagging = cfg.getBoolean("only-when-server-lagging", false);
        laggingTpsThreshold = Math.max(5.0, Math.min(20.0, cfg.getDouble("lagging-tps-threshold", 18.0)));

        skipNamedMobs = cfg.getBoolean("skip.named-mobs", true);
        skipTamedMobs = cfg.getBoolean("skip.tamed-mobs", true);
        skipVillagers = cfg.getBoolean("skip.villagers", true);
        skipBosses = cfg.getBoolean("skip.bosses", true);
        skipArmorStands = cfg.getBoolean("skip.armor-stands", true);

        excludedTypes.clear();
        // Names are trimmed and upper-cased before EntityType.valueOf, so " zombie " matches
        // ZOMBIE; unknown names are ignored.
        List<String> excluded = new ArrayList<>(cfg.getStringList("skip.excluded-types"));
        for (String raw : excluded) {
            if (raw == null || raw.isBlank()) continue;
            try {
                excludedTypes.add(EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void scanAndOptimize() {
        // In lag-only mode on a healthy server, each run restores every tracked loaded entity and
        // scans nothing.
        if (onlyWhenServerLagging && currentTps() >= laggingTpsThreshold) {
            restoreLoadedTrackedEntities();
            return;
        }

        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return;

        int processed = 0;
        int worldsChecked = 0;

        // Stops when the budget is spent or when each world has been finished or found empty once
        // this run. E.g. budget 300 with worlds of 200 and 500 entities processes all 200 of the
        // first, then 100 of the second, leaving entityCursor at 100 for the next run.
        while (processed < maxEntitiesPerCycle && worldsChecked < worlds.size()) {
            // The world list may have shrunk since the cursor was last set.
            if (worldCursor >= worlds.size()) {
                worldCursor = 0;
                entityCursor = 0;
            }

            World world = worlds.get(worldCursor);
            List<LivingEntity> entities = world.getLivingEntities();
            if (entities.isEmpty()) {
                advanceWorldCursor(worlds.size());
                worldsChecked++;
                continue;
            }

            // The entity list is now shorter than the saved cursor, so this world is treated as
            // finished.
            if (entityCursor >= entities.size()) {
                advanceWorldCursor(worlds.size());
                worldsChecked++;
                continue;
            }

            // Fetched once per world and reused for every entity in this batch.
            List<Player> players = world.getPlayers();
            while (processed < maxEntitiesPerCycle && entityCursor < entities.size()) {
                LivingEntity entity = entities.get(entityCursor++);
                processed++;

                processEntity(entity, players);
            }

            if (entityCursor >= entities.size()) {
                advanceWorldCursor(worlds.size());
                worldsChecked++;
            }
        }
    }

    private void processEntity(LivingEntity entity, List<Player> players) {
        // Invalid or dead entities are dropped from tracking without any restore.
        if (entity == null || !entity.isValid() || entity.isDead()) {
            if (entity != null) {
                optimizedEntities.remove(entity.getUniqueId());
            }
            return;
        }

        // Skipped entities are restored if tracked, so a mob that is named or tamed while
        // suspended gets its flags back when the scan next reaches it.
        if (entity instanceof Player || shouldSkip(entity)) {
            restoreIfTracked(entity);
            return;
        }

        if (shouldSuspend(entity, players)) {
            suspendEntity(entity);
        } else {
            restoreIfTracked(entity);
        }
    }

    private boolean shouldSkip(LivingEntity entity) {
        if (excludedTypes.contains(entity.getType())) return true;
        if (skipArmorStands && entity instanceof ArmorStand) return true;
        if (skipVillagers && entity instanceof Villager) return true;
        if (skipBosses && entity instanceof Boss) return true;
        if (skipNamedMobs && entity.customName() != null) return true;
        return skipTamedMobs && entity instanceof Tameable tameable && tameable.isTamed();
    }

    private boolean shouldSuspend(LivingEntity entity, List<Player> players) {
        // With no players in the world, every candidate is suspended.
        if (players.isEmpty()) return true;

        Location entityLocation = entity.getLocation();
        // The entity stays active if any active viewer is within the minimum distance. It also
        // stays active if a viewer is within activation distance, has it inside the view cone and,
        // when required, in line of sight. E.g. with defaults 10 and 40, a player 5 blocks away
        // facing elsewhere keeps it active, but one 30 blocks away must be looking at it.
        for (Player player : players) {
            if (!isActiveViewer(player)) continue;

            double distanceSq = player.getLocation().distanceSquared(entityLocation);
            if (distanceSq <= minimumActiveDistanceSq) return false;
            if (distanceSq > activationDistanceSq) continue;
            // Aims at the entity's vertical midpoint rather than its feet.
            if (!isInsideViewCone(player, entityLocation, entity.getHeight() * 0.5)) continue;
            if (requireLineOfSight && !player.hasLineOfSight(entity)) continue;
            return false;
        }

        return true;
    }

    /**
     * Offline, dead and spectating players never keep an entity active.
     */
    private boolean isActiveViewer(Player player) {
        if (player == null || !player.isOnline() || player.isDead()) return false;
        return player.getGameMode() != GameMode.SPECTATOR;
    }

    private boolean isInsideViewCone(Player player, Location entityLocation, double heightOffset) {
        Location eye = player.getEyeLocation();
        Vector toEntity = entityLocation.toVector()
                .add(new Vector(0.0, Math.max(0.0, heightOffset), 0.0))
                .subtract(eye.toVector());
        // The eye is effectively at the target, so it counts as in view; this also avoids
        // normalizing a near-zero vector.
        if (toEntity.lengthSquared() < 1e-4) return true;

        Vector forward = eye.getDirection();
        // Both vectors are unit length, so the dot product is the cosine of the angle between the
        // look direction and the target.
        double dot = forward.normalize().dot(toEntity.normalize());
        return dot >= viewConeCos;
    }

    private void suspendEntity(LivingEntity entity) {
        UUID entityId = entity.getUniqueId();
        // Already suspended, so the saved state is kept instead of being overwritten with the
        // suspended flags.
        if (optimizedEntities.containsKey(entityId)) return;

        // If AI cannot be read it is assumed on, so a later restore turns it on.
        boolean previousAi = safeHasAI(entity);
        Boolean previousAware = null;
        boolean changed = false;

        if (previousAi) {
            changed |= safeSetAI(entity, false);
        }

        if (entity instanceof Mob mob) {
            previousAware = safeIsAware(mob);
            // Awareness is only changed when it was on. previousAware stays null for entities that
            // are not a Mob.
            if (Boolean.TRUE.equals(previousAware)) {
                changed |= safeSetAware(mob, false);
            }
        }

        // Recorded only when some setter succeeded, so an entity that already had AI off and
        // awareness off is never tracked or later touched.
        if (changed) {
            optimizedEntities.put(entityId, new SavedState(previousAi, previousAware));
        }
    }

    private void restoreIfTracked(LivingEntity entity) {
        // Removing first makes a second restore of the same entity a no-op.
        SavedState state = optimizedEntities.remove(entity.getUniqueId());
        if (state == null) return;
        restoreState(entity, state);
    }

    private void restoreLoadedTrackedEntities() {
        // Skips walking every world when nothing is tracked; in healthy lag-only mode this is
        // called on every run.
        if (optimizedEntities.isEmpty()) return;
        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity livingEntity : world.getLivingEntities()) {
                restoreIfTracked(livingEntity);
            }
        }
    }

    private void restoreState(LivingEntity entity, SavedState state) {
        // Entities that are no longer valid are only forgotten, because the caller has already
        // removed their map entry.
        if (entity == null || !entity.isValid() || entity.isDead()) {
            return;
        }

        // AI is always written back, even when it was off before; awareness is written only when a
        // value was recorded.
        safeSetAI(entity, state.previousAi());
        if (entity instanceof Mob mob && state.previousAware() != null) {
            safeSetAware(mob, state.previousAware());
        }
    }

    private void advanceWorldCursor(int worldCount) {
        // Wraps to 0 after the last world; Math.max avoids a modulo by zero.
        worldCursor = (worldCursor + 1) % Math.max(1, worldCount);
        entityCursor = 0;
    }

    /**
     * If reading or setting AI or awareness throws, these wrappers catch it so one entity cannot
     * abort the whole scan run.
     */
    private boolean safeHasAI(LivingEntity entity) {
        try {
            return entity.hasAI();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private Boolean safeIsAware(Mob mob) {
        try {
            return mob.isAware();
        } catch (Throwable ignored) {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns whether the call completed, which suspendEntity uses to decide whether anything
     * changed.
     */
    private boolean safeSetAI(LivingEntity entity, boolean value) {
        try {
            entity.setAI(value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean safeSetAware(Mob mob, boolean value) {
        try {
            mob.setAware(value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the first getTPS value, clamped to 0 through 20. Empty, NaN, infinite or failing
     * readings count as a healthy 20, so lag-only mode then does not suspend.
     */
    private double currentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            if (tps.length == 0 || Double.isNaN(tps[0]) || Double.isInfinite(tps[0])) {
                return DEFAULT_TPS;
            }
            return Math.max(0.0, Math.min(DEFAULT_TPS, tps[0]));
        } catch (Throwable ignored) {
            return DEFAULT_TPS;
        }
    }

    /**
     * previousAware is null for entities that are not a Mob, which tells restoreState to leave
     * awareness alone.
     */
    private record SavedState(boolean previousAi, Boolean previousAware) {
    }
}
