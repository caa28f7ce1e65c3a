/*
 * Keeps at most one live chest session per team key in SESSIONS. The first open builds the session
 * from the team's chest map, and later opens reuse it while adding the viewer. Each close copies
 * the inventory back into that map and saves the manager; the last viewer to leave ends the
 * session. rename moves a session to a new key, and flushAll closes, stores and ends every session
 * that belongs to a given manager.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The team's shared chest. All members viewing it at once share one inventory (no copies to duplicate from);
 * its contents are written back to {@link Team#getSharedChest()} and saved whenever a viewer closes it.
 */
public final class TeamEnderChestGUI implements InventoryHolder, Listener {

    /**
     * Keyed by TeamManager.key of the team name. rename moves entries when that name changes.
     */
    private static final Map<String, TeamEnderChestGUI> SESSIONS = new ConcurrentHashMap<>();

    private final TeamManager teamManager;
    private final Map<Integer, ItemStack> chest;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private final Inventory inventory;
    /**
     * Not final because rename replaces it; end uses it to remove the right entry.
     */
    private String teamKey;

    private TeamEnderChestGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Team team, Player opener) {
        this.teamManager = teamManager;
        this.chest = team.getSharedChest();
        this.teamKey = TeamManager.key(team.getName());
        this.inventory = Bukkit.createInventory(this, teamManager.getEnderChestSize(), GuiTheme.title(opener, "Team EnderChest"));
        for (Map.Entry<Integer, ItemStack> entry : chest.entrySet()) {
            // Skips entries outside the current size. Since store only writes slots below the
            // size, such entries stay in the map untouched.
            if (entry.getKey() >= 0 && entry.getKey() < inventory.getSize()) {
                // Cloned so the inventory and the stored map never share the same ItemStack
                // objects.
                inventory.setItem(entry.getKey(), entry.getValue().clone());
            }
        }
        // Every session registers itself as a listener; end unregisters it.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public static void open(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player player) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            ColorUtil.send(player, "<red>You are not in a team.");
            return;
        }
        // computeIfAbsent makes every member opening the chest while a session exists get the same
        // inventory.
        TeamEnderChestGUI session = SESSIONS.computeIfAbsent(TeamManager.key(team.getName()),
                key -> new TeamEnderChestGUI(plugin, teamManager, team, player));
        session.viewers.add(player.getUniqueId());
        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(session.inventory);
        if (playOpenSound) GuiSound.shulkerOpen(player);
    }

    /** Closes the team chest for a player who is no longer in the team. */
    public static void closeFor(Player player) {
        // Matches any team chest by holder type, not a specific team's session.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof TeamEnderChestGUI) {
            player.closeInventory();
        }
    }

    public static void rename(String oldKey, String newKey) {
        TeamEnderChestGUI session = SESSIONS.remove(oldKey);
        if (session != null) {
            session.teamKey = newKey;
            SESSIONS.put(newKey, session);
        }
    }

    /** Closes every open team chest (storing it) before the manager saves and goes away. */
    public static void flushAll(TeamManager teamManager) {
        // Iterates over a copy because end removes sessions from SESSIONS.
        for (TeamEnderChestGUI session : new ArrayList<>(SESSIONS.values())) {
            if (session.teamManager != teamManager) continue;
            // Copies the viewers because each close fires onClose, which removes from that set.
            for (UUID viewer : new ArrayList<>(session.viewers)) {
                Player player = Bukkit.getPlayer(viewer);
                if (player != null) closeFor(player);
            }
            // Runs even when no viewer was online. If onClose already ended the session, end's
            // remove(key, this) changes nothing.
            session.store();
            session.end();
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Every session hears every close event, so only closes of this session's inventory count.
        if (event.getInventory().getHolder() != this) return;
        viewers.remove(event.getPlayer().getUniqueId());
        // Stores and saves on every close, not only the last one, so the team data follows each
        // viewer's changes.
        store();
        teamManager.save();
        if (viewers.isEmpty()) {
            end();
        }
    }

    private void store() {
        // Walks every slot. Empty or air slots remove their key, so the map holds only real items.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                chest.remove(slot);
            } else {
                chest.put(slot, item.clone());
            }
        }
    }

    private void end() {
        HandlerList.unregisterAll(this);
        // The two-argument remove drops the entry only while it still maps to this session, so a
        // newer session under the same key survives.
        SESSIONS.remove(teamKey, this);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
