/*
 * Changeable model of one hologram: its place, text lines, spacing, display type and refresh
 * settings, plus the rules for who may see it. Single-value fields are volatile and the viewer and
 * world sets are concurrent sets. The lines list is a plain ArrayList returned directly, and the
 * updater classes edit it in place. isVisibleTo checks the visibility rules one after another, and
 * copy builds a separate snapshot.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Hologram {

    private final String id;
    private volatile Location location;
    /**
     * The hologram's own copy of the constructor's list; getLines returns this live list, which is
     * an ArrayList rather than a concurrent list like the sets.
     */
    private final List<HologramLine> lines;
    private volatile boolean global;
    /**
     * Players who may see a non-global hologram; the set is not checked when global is true.
     */
    private final Set<UUID> viewers;
    private volatile double lineSpacing;
    private volatile HologramType type;
    private volatile long updateIntervalTicks;
    private volatile String targetDate;
    /**
     * Entries must be stored lower case, because isVisibleTo lower-cases the player's world name
     * before looking it up. An empty set means every world.
     */
    private final Set<String> allowedWorlds;
    private volatile String requiredPermission;
    private volatile String requiredTeam;

    public Hologram(String id, Location location, List<HologramLine> lines, boolean global, Set<UUID> viewers, double lineSpacing) {
        this.id = id;
        this.location = location;
        this.lines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        this.global = global;
        // A null argument gives an empty concurrent set; otherwise the set is sized and filled
        // from the given viewers.
        this.viewers = viewers == null ? ConcurrentHashMap.newKeySet() : ConcurrentHashMap.newKeySet(viewers.size());
        if (viewers != null) {
            this.viewers.addAll(viewers);
        }
        // Zero or negative spacing becomes 0.25, the same rule setLineSpacing keeps.
        this.lineSpacing = lineSpacing <= 0D ? 0.25D : lineSpacing;
        // New holograms start STATIC, refresh every 20 ticks, and have no target date, no world
        // limit, and no permission or team requirement.
        this.type = HologramType.STATIC;
        this.updateIntervalTicks = 20L;
        this.targetDate = null;
        this.allowedWorlds = ConcurrentHashMap.newKeySet();
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<HologramLine> getLines() {
        return lines;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public Set<UUID> getViewers() {
        return viewers;
    }

    public double getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing <= 0D ? 0.25D : lineSpacing;
    }

    public HologramType getType() {
        return type;
    }

    public void setType(HologramType type) {
        this.type = type == null ? HologramType.STATIC : type;
    }

    public long getUpdateIntervalTicks() {
        return updateIntervalTicks;
    }

    public void setUpdateIntervalTicks(long updateIntervalTicks) {
        // Held at one tick or more: 0 or -5 becomes 1.
        this.updateIntervalTicks = Math.max(1L, updateIntervalTicks);
    }

    public String getTargetDate() {
        return targetDate;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    public Set<String> getAllowedWorlds() {
        return allowedWorlds;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }

    public void setRequiredPermission(String requiredPermission) {
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredTeam() {
        return requiredTeam;
    }

    public void setRequiredTeam(String requiredTeam) {
        this.requiredTeam = requiredTeam;
    }

    public boolean isVisibleTo(final Player player, final TeamManager teamManager) {
        // Any failed check returns false, tested in order: online, viewer list, permission, world,
        // then team.
        if (player == null || !player.isOnline()) return false;
        if (!global && !viewers.contains(player.getUniqueId())) return false;
        // A null or blank permission means no permission is needed.
        if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) return false;
        if (!allowedWorlds.isEmpty()) {
            String worldName = player.getWorld().getName().toLowerCase(Locale.ROOT);
            if (!allowedWorlds.contains(worldName)) return false;
        }
        if (requiredTeam != null && !requiredTeam.isBlank()) {
            // A team requirement can't be met without a TeamManager, so the hologram stays hidden.
            if (teamManager == null) return false;
            Team team = teamManager.getTeamByPlayer(player.getUniqueId());
            // Team names match ignoring case; a player with no team never passes.
            if (team == null || !team.getName().equalsIgnoreCase(requiredTeam)) return false;
        }
        return true;
    }

    public Hologram copy() {
        // The lines list and viewer set are copied, but the HologramLine objects are shared, so
        // setText on a line of the copy changes the original too.
        Hologram clone = new Hologram(
                id,
                location == null ? null : location.clone(),
                new ArrayList<>(lines),
                global,
                new HashSet<>(viewers),
                lineSpacing
        );
        // Fields the constructor sets to defaults are copied straight over, skipping the setters,
        // since the values already met their limits.
        clone.allowedWorlds.addAll(allowedWorlds);
        clone.requiredPermission = requiredPermission;
        clone.requiredTeam = requiredTeam;
        clone.type = type;
        clone.updateIntervalTicks = updateIntervalTicks;
        clone.targetDate = targetDate;
        return clone;
    }
}
