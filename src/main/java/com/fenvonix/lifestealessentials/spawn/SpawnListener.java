/*
 * Guards a spawn region by listening to player, block and entity events and passing every region
 * test and per-player state change to a SpawnManager. Move and teleport events first go through
 * the combat-exit check, which cancels them and shows a wall; otherwise the manager refreshes the
 * player's time and title. Block, explosion, piston, mob-spawn and interaction events at locations
 * inside the spawn area are cancelled or trimmed; only breaking and placing exempt ops. In the
 * part of spawn outside the pvp area, player damage, hooking, pushes and force-move items are
 * suppressed, and damage that survives to MONITOR combat-tags both players.
 */
package com.fenvonix.lifestealessentials.spawn;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;

public class SpawnListener implements Listener {

    /**
     * Material names matched through Material.name(), so a listed name with no matching constant
     * simply never matches; used in onInteract to stop these items in the pvp-disabled part of
     * spawn.
     */
    private static final Set<String> FORCE_MOVE_ITEM_TYPES = Set.of(
            "FISHING_ROD",
            "FIRE_CHARGE",
            "WIND_CHARGE",
            "BOW",
            "CROSSBOW",
            "TRIDENT",
            "SNOWBALL",
            "EGG"
    );

    /**
     * Entity type names matched through getType().name(); a launch of any of these from the
     * pvp-disabled part of spawn is cancelled in onProjectileLaunch.
     */
    private static final Set<String> FORCE_MOVE_PROJECTILE_TYPES = Set.of(
            "ARROW",
            "SPECTRAL_ARROW",
            "TRIDENT",
            "SNOWBALL",
            "EGG",
            "SMALL_FIREBALL",
            "FIREBALL",
            "WIND_CHARGE",
            "FISHING_HOOK"
    );

    private final SpawnManager spawnManager;

    public SpawnListener(SpawnManager spawnManager) {
        this.spawnManager = spawnManager;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // The combat-exit check comes first and returns, so a blocked move never updates teleport,
        // time or title state.
        if (event.getTo() != null && spawnManager.shouldBlockPvpExit(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            spawnManager.showCombatWall(event.getPlayer(), event.getFrom(), event.getTo());
            return;
        }

        // Reached only for allowed moves; cancelOnMove gets both ends of the move.
        spawnManager.cancelOnMove(event.getPlayer(), event.getFrom(), event.getTo());
        spawnManager.syncSpawnAreaTime(event.getPlayer(), event.getTo());
        spawnManager.syncPvpTitle(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        spawnManager.syncSpawnAreaTime(player, player.getLocation());
        spawnManager.syncPvpTitle(player, player.getLocation());
        // First-time players are sent to spawn one tick later through the scheduler rather than
        // inside the join event itself.
        if (!player.hasPlayedBefore() && spawnManager.hasSpawnLocation()) {
            Bukkit.getScheduler().runTask(
                    spawnManager.getPlugin(),
                    () -> spawnManager.teleportToSpawn(player, PlayerTeleportEvent.TeleportCause.PLUGIN)
            );
            return;
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Same combat-exit rule as onMove, applied to every teleport cause.
        if (event.getTo() != null && spawnManager.shouldBlockPvpExit(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            spawnManager.showCombatWall(event.getPlayer(), event.getFrom(), event.getTo());
            return;
        }
        spawnManager.syncSpawnAreaTime(event.getPlayer(), event.getTo());
        spawnManager.syncPvpTitle(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // With no spawn configured the respawn point chosen by the server is left as is.
        if (!spawnManager.hasSpawnLocation()) return;
        event.setRespawnLocation(spawnManager.getSpawnLocation());
        Player player = event.getPlayer();
        // Besides setting the respawn point, the player is also routed through teleportToSpawn one
        // tick after the respawn has completed.
        Bukkit.getScheduler().runTask(
                spawnManager.getPlugin(),
                () -> spawnManager.teleportToSpawn(player, PlayerTeleportEvent.TeleportCause.PLUGIN)
        );
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        spawnManager.handleQuit(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Ops bypass the protection for breaking and placing only; no other handler here checks op
        // status.
        if (event.getPlayer().isOp()) return;
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event.getPlayer().isOp()) return;
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Both the source and the destination are checked, so liquid can't flow into, out of, or
     * within the spawn area.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getToBlock().getLocation())
                || spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * This and the natural-change handlers below judge only the event's own block location.
     */
    @EventHandler(ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // A source inside spawn cancels the whole blast.
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
        // Still runs after a cancel; for a source outside spawn it removes only the protected
        // blocks, so e.g. a blast at the edge still breaks the blocks beyond the boundary.
        event.blockList().removeIf(block -> spawnManager.isInsideSpawnArea(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Uses the event location rather than a block, since the exploding entity has none.
        if (spawnManager.isInsideSpawnArea(event.getLocation())) {
            event.setCancelled(true);
        }
        event.blockList().removeIf(block -> spawnManager.isInsideSpawnArea(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Covers entities changing blocks, such as endermen or falling blocks, by the changed
        // block's location.
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        // Judged by where the hanging entity is, whoever breaks it.
        if (spawnManager.isInsideSpawnArea(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }
        // Each pushed block is checked both where it is and in the cell it moves into, so a piston
        // outside spawn can't shove blocks across the boundary.
        for (Block block : event.getBlocks()) {
            if (spawnManager.isInsideSpawnArea(block.getLocation())
                    || spawnManager.isInsideSpawnArea(block.getRelative(event.getDirection()).getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (spawnManager.isInsideSpawnArea(event.getBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }
        // Only the pulled blocks' current positions are checked here, not the cells they move
        // into.
        for (Block block : event.getBlocks()) {
            if (spawnManager.isInsideSpawnArea(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Both zone flags come from where the player stands, not from the clicked block.
        boolean insideSpawnPvpDisabled = isInsideSpawnPvpDisabled(player.getLocation());
        boolean insideSpawnPvpEnabled = isInsideSpawnPvpEnabled(player.getLocation());
        Material usedMaterial = event.getMaterial();

        // Force-move items are stopped in the pvp-disabled part before any block check, so they
        // are blocked even when clicking air; edible items and experience bottles are exempt.
        if (insideSpawnPvpDisabled && isForceMoveItem(usedMaterial) && !isAlwaysAllowedInSpawnPvpDisabled(usedMaterial)) {
            event.setCancelled(true);
            return;
        }

        Block clicked = event.getClickedBlock();
        // Clicks on air, or on blocks outside spawn, are not restricted further.
        if (clicked == null) return;
        if (!spawnManager.isInsideSpawnArea(clicked.getLocation())) return;

        Material material = clicked.getType();
        // Blocks the manager allows at this location go through untouched.
        if (spawnManager.canInteractInSpawn(clicked.getLocation(), material)) return;

        // In the pvp part of spawn the block does nothing but the held item still works, e.g.
        // clicking a protected block while holding a bow still lets the bow draw.
        if (insideSpawnPvpEnabled) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.ALLOW);
            return;
        }

        // Food and experience bottles keep working against protected blocks in the pvp-disabled
        // part.
        if (insideSpawnPvpDisabled && isAlwaysAllowedInSpawnPvpDisabled(usedMaterial)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.ALLOW);
            return;
        }

        // Every other case, e.g. a pvp-disabled player clicking a protected block with a block in
        // hand, cancels both block and item use.
        event.setCancelled(true);
    }

    /**
     * HIGHEST lets this run after lower-priority handlers; onDamageCombatTag then sees only what
     * this leaves uncancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;

        boolean attackerInSpawnPvpDisabled = isInsideSpawnPvpDisabled(attacker.getLocation());
        boolean victimInSpawnPvpDisabled = isInsideSpawnPvpDisabled(victim.getLocation());

        // Either player standing in the pvp-disabled part is enough, e.g. an archer outside
        // shooting a victim inside is still cancelled.
        if (!attackerInSpawnPvpDisabled && !victimInSpawnPvpDisabled) return;

        event.setCancelled(true);
        victim.setVelocity(new Vector(0, 0, 0));
    }

    /**
     * MONITOR with ignoreCancelled means only hits that survived onDamage and every other handler
     * tag anyone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageCombatTag(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // Hits whose final damage is zero or less, such as one fully blocked, tag no one.
        if (event.getFinalDamage() <= 0.0) return;
        spawnManager.tagCombat(attacker);
        spawnManager.tagCombat(victim);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Only hooking another player is restricted; either side in the pvp-disabled part cancels
        // it.
        if (!(event.getCaught() instanceof Player caught)) return;
        Player fisher = event.getPlayer();
        if (!isInsideSpawnPvpDisabled(fisher.getLocation()) && !isInsideSpawnPvpDisabled(caught.getLocation())) return;
        event.setCancelled(true);
        caught.setVelocity(new Vector(0, 0, 0));
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only player shooters count, and only the shooter's position is judged.
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;
        if (!isInsideSpawnPvpDisabled(shooter.getLocation())) return;
        if (!isForceMoveProjectile(event.getEntity())) return;
        event.setCancelled(true);
    }

    /**
     * No ignoreCancelled, so this also runs for velocity changes other handlers already cancelled.
     */
    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        if (!isInsideSpawnPvpDisabled(event.getPlayer().getLocation())) return;
        Vector velocity = event.getVelocity();
        // The zero vector set below passes this check, so if setting it fires another velocity
        // event that event is not cancelled again.
        if (velocity == null || velocity.lengthSquared() <= 0.0) return;
        event.setCancelled(true);
        event.getPlayer().setVelocity(new Vector(0, 0, 0));
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Only Mob entities are blocked; other creature spawns inside spawn go ahead.
        if (!(event.getEntity() instanceof Mob)) return;
        if (spawnManager.isInsideSpawnArea(event.getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * A direct player hit or a player-shot projectile yields that player; any other damager yields
     * null and the callers ignore the event.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * Spawn area minus its pvp part; a location outside spawn is neither enabled nor disabled.
     */
    private boolean isInsideSpawnPvpDisabled(Location location) {
        return spawnManager.isInsideSpawnArea(location) && !isInsideSpawnPvpEnabled(location);
    }

    /**
     * Passing either pvp-area test is enough for the location to count as pvp-enabled.
     */
    private boolean isInsideSpawnPvpEnabled(Location location) {
        return spawnManager.isInsideSpawnArea(location)
                && (spawnManager.isInsidePvpArea(location) || spawnManager.isInsidePvpAreaHorizontally(location));
    }

    private boolean isAlwaysAllowedInSpawnPvpDisabled(Material material) {
        // Null yields false, so no exemption applies.
        if (material == null) return false;
        return material == Material.EXPERIENCE_BOTTLE || material.isEdible();
    }

    private boolean isForceMoveItem(Material material) {
        if (material == null) return false;
        return FORCE_MOVE_ITEM_TYPES.contains(material.name());
    }

    private boolean isForceMoveProjectile(Projectile projectile) {
        return projectile != null && FORCE_MOVE_PROJECTILE_TYPES.contains(projectile.getType().name());
    }
}
