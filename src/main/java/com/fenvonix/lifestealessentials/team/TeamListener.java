/*
 * Bukkit listener that passes team events to TeamManager. It cancels damage between members of one
 * team unless that team allows friendly fire. It records each player death with the killer's UUID,
 * or null. It intercepts chat from players with a pending team prompt and hands the text to the
 * manager on the main thread. Moves and quits are forwarded unchanged.
 */
package com.fenvonix.lifestealessentials.team;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class TeamListener implements Listener {

    private final TeamManager teamManager;

    public TeamListener(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event.getDamager());
        // Hurting yourself, including with your own projectile, is never blocked.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;
        Team team = teamManager.getTeamByPlayer(attacker.getUniqueId());
        // Only the attacker's team is consulted, and the victim must be among its members.
        if (team == null || team.isFriendlyFire() || !team.getMembers().contains(victim.getUniqueId())) return;
        event.setCancelled(true);
        attacker.sendActionBar(ColorUtil.mm("<red>You cannot hurt your team mate."));
    }

    /**
     * MONITOR priority records the death after other handlers have acted on the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        teamManager.recordDeath(victim.getUniqueId(), killer == null ? null : killer.getUniqueId());
    }

    /**
     * LOWEST priority lets the cancel happen before other handlers see the message, so prompt
     * answers are not broadcast.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!teamManager.hasPendingPrompt(player.getUniqueId())) return;
        event.setCancelled(true);
        // The plain text is read on the async chat thread, and handlePromptInput is scheduled on
        // the main thread, where Bukkit API calls belong.
        String input = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getScheduler().runTask(teamManager.getPlugin(), () -> teamManager.handlePromptInput(player, input));
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        teamManager.handleMove(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        teamManager.handleQuit(event.getPlayer());
    }

    private static Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        // Projectiles count as their shooting player; any other damager, such as a mob, yields
        // null and is ignored.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }
}
