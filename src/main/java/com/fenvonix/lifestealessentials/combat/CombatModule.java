/*
 * Tracks player-versus-player combat by keeping, for each player UUID, the wall-clock millisecond
 * at which their combat tag expires. A hit between two different players tags or re-tags both of
 * them. A once-per-second timer sweeps out expired entries and tells online players they are free.
 * While a tag is live, listed teleport and menu commands are cancelled. Quitting with a live tag
 * clears the entry and, when configured, kills the player with a server-wide broadcast. onEnable
 * reads settings, registers the listener and starts the timer; onDisable undoes all three, so a
 * later enable starts from an empty map.
 */
package com.fenvonix.lifestealessentials.combat;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class CombatModule extends AbstractModule implements Listener {

    /**
     * Each value is an absolute expiry in milliseconds since the epoch, not a duration. Entries
     * stay until the sweep removes them, so readers must also compare the value against the clock.
     */
    private final Map<UUID, Long> combatTags = new HashMap<>();
    private int tagDurationSeconds;
    private boolean killOnLogout;
    private String combatMessage;
    private String tagMessage;
    private String untagMessage;
    private BukkitTask task;

    public CombatModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "combat";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("config.yml");
        tagDurationSeconds = cfg.getInt("combat.tag-duration", 15);
        killOnLogout = cfg.getBoolean("combat.kill-on-logout", true);
        tagMessage = cfg.getString("combat.messages.tagged", "<red>⚔ You are now in combat! Do not log out.");
        untagMessage = cfg.getString("combat.messages.untagged", "<green>🛡 You are no longer in combat.");
        combatMessage = cfg.getString("combat.messages.in-combat", "<red>You cannot use this command while in combat!");

        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Runs on the main thread every 20 ticks, about once a second, after a first 20-tick
        // delay. Removing through the entry set lets the map be pruned while it is being walked.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            combatTags.entrySet().removeIf(entry -> {
                // An entry counts as expired only once its expiry is strictly before now. A tag
                // can outlive isInCombat by up to one sweep period, which only delays the untag
                // message.
                if (entry.getValue() < now) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    if (player != null && player.isOnline()) {
                        ColorUtil.send(player, untagMessage);
                    }
                    return true;
                }
                return false;
            });
        }, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        // Unregistering before clearing stops new hits from filling the map again during shutdown.
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
        }
        combatTags.clear();
    }

    /**
     * MONITOR with ignoreCancelled tags players only for damage that got through every other
     * plugin's handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || !(event.getDamager() instanceof Player attacker)) {
            return;
        }
        // Damage a player deals to themselves does not start combat.
        if (victim.equals(attacker)) {
            return;
        }

        tag(victim);
        tag(attacker);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The entry is removed before the kill-on-logout check, so the player leaves no tag behind
        // whether or not the kill applies.
        if (isInCombat(player.getUniqueId())) {
            combatTags.remove(player.getUniqueId());
            if (killOnLogout) {
                player.setHealth(0);
                Bukkit.broadcast(ColorUtil.mm("<red>☠ <white>" + player.getName() + " <gray>logged out while in combat and was slain!"));
            }
        }
    }

    /**
     * LOWEST lets this block run before other listeners. It also sees events that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (isInCombat(event.getPlayer().getUniqueId())) {
            // Only the first word, lowercased, is checked, so "/HOME base" becomes "/home".
            String cmd = event.getMessage().toLowerCase().split(" ")[0];
            if (isBlockedCommand(cmd)) {
                event.setCancelled(true);
                ColorUtil.send(event.getPlayer(), combatMessage);
            }
        }
    }

    private void tag(Player player) {
        boolean alreadyTagged = isInCombat(player.getUniqueId());
        // Each hit resets the expiry to now plus the full duration, and the 1000L makes the
        // multiplication long. With the default 15 seconds, the tag ends 15000 ms after the latest
        // hit.
        combatTags.put(player.getUniqueId(), System.currentTimeMillis() + tagDurationSeconds * 1000L);
        // alreadyTagged was read before the put, so the tagged message appears only when a player
        // enters combat, not on every hit.
        if (!alreadyTagged) {
            ColorUtil.send(player, tagMessage);
        }
    }

    public boolean isInCombat(UUID uuid) {
        // True only when an entry exists and its expiry is still in the future.
        return combatTags.containsKey(uuid) && combatTags.get(uuid) > System.currentTimeMillis();
    }

    public long getRemainingMillis(UUID uuid) {
        // An untagged UUID gives 0 minus now, which the max clamps to zero. An expired entry is
        // clamped the same way.
        return Math.max(0L, combatTags.getOrDefault(uuid, 0L) - System.currentTimeMillis());
    }

    /**
     * Matching is by prefix, so longer commands that share a start also count: "/tpaccept" matches
     * "/tpa", "/homes" matches "/home" and "/pvp" matches "/pv".
     */
    private boolean isBlockedCommand(String cmd) {
        return cmd.startsWith("/tpa")
                || cmd.startsWith("/spawn")
                || cmd.startsWith("/home")
                || cmd.startsWith("/warp")
                || cmd.startsWith("/ah")
                || cmd.startsWith("/shop")
                || cmd.startsWith("/vault")
                || cmd.startsWith("/pv");
    }
}
