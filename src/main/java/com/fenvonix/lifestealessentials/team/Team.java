/*
 * Holds the state of one team: its name and colour tag, leader, co-leaders, members, pending
 * invites, an integer-keyed chest map, home location, friendly-fire flag, kill, death and power
 * counters, creation time and size cap. The constructor fills in defaults. Null collections become
 * concurrent ones, a null or blank colour becomes "<white>", and the size cap is raised to at
 * least 2. The collection getters return the stored objects themselves, so callers add and remove
 * members, invites and chest items directly through them. Scalar fields are replaced through the
 * setters.
 */
package com.fenvonix.lifestealessentials.team;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Team model.
 *
 * - collections default to concurrent implementations when none are supplied
 * - mutable scalar fields are volatile for cross-thread visibility
 */
public class Team {

    private final String name;
    private volatile String nameColor;
    private volatile UUID leader;
    private final Set<UUID> coLeaders;
    private final Set<UUID> members;
    private final Set<UUID> invited;
    private final Map<Integer, ItemStack> sharedChest;

    private volatile Location teamHome;
    private volatile boolean friendlyFire;

    private volatile int kills;
    private volatile int deaths;
    private volatile int power;

    private final long createdAt;

    private volatile int maxSize;

    public Team(String name,
                UUID leader,
                Set<UUID> coLeaders,
                Set<UUID> members,
                Set<UUID> invited,
                Map<Integer, ItemStack> sharedChest,
                Location teamHome,
                boolean friendlyFire,
                int kills,
                int deaths,
                int power,
                long createdAt,
                String nameColor,
                int maxSize) {
        this.name = name;
        // Null or blank falls back to "<white>", the same rule setNameColor applies, so
        // getDisplayName never gets a null prefix.
        this.nameColor = nameColor == null || nameColor.isBlank() ? "<white>" : nameColor;
        this.leader = leader;
        // A supplied set is stored as passed, so later changes made through it and through
        // getCoLeaders act on one object. Only a missing set gets a fresh concurrent key set.
        this.coLeaders = coLeaders == null ? ConcurrentHashMap.newKeySet() : coLeaders;
        this.members = members == null ? ConcurrentHashMap.newKeySet() : members;
        this.invited = invited == null ? ConcurrentHashMap.newKeySet() : invited;
        // The same rule applies to the chest map: a map passed in is kept as given, and null gets
        // an empty ConcurrentHashMap.
        this.sharedChest = sharedChest == null ? new ConcurrentHashMap<>() : sharedChest;
        this.teamHome = teamHome;
        this.friendlyFire = friendlyFire;
        this.kills = kills;
        this.deaths = deaths;
        this.power = power;
        this.createdAt = createdAt;
        // The cap is clamped to a floor of 2: for example 0 or -5 become 2, while 10 stays 10.
        this.maxSize = Math.max(2, maxSize);
    }

    public String getName() {
        return name;
    }

    public String getNameColor() {
        return nameColor;
    }

    public void setNameColor(String nameColor) {
        this.nameColor = nameColor == null || nameColor.isBlank() ? "<white>" : nameColor;
    }

    /**
     * The colour tag is put directly in front of the raw name, for example "<white>" + "Wolves"
     * gives "<white>Wolves".
     */
    public String getDisplayName() {
        return getNameColor() + name;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    /**
     * Returns the live set, not a copy, so edits through it change this team's co-leaders.
     */
    public Set<UUID> getCoLeaders() {
        return coLeaders;
    }

    /**
     * Live set; membership changes elsewhere are made by editing this set.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    /**
     * Live set of pending invitees; adding or removing here changes the team's invites directly.
     */
    public Set<UUID> getInvited() {
        return invited;
    }

    /**
     * Live map; the team's stored chest contents are changed by writing into it.
     */
    public Map<Integer, ItemStack> getSharedChest() {
        return sharedChest;
    }

    public Location getTeamHome() {
        return teamHome;
    }

    public void setTeamHome(Location teamHome) {
        this.teamHome = teamHome;
    }

    public boolean isFriendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    public int getKills() {
        return kills;
    }

    public void addKill() {
        kills++;
    }

    public int getDeaths() {
        return deaths;
    }

    public void addDeath() {
        deaths++;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Counts only the members set; the leader and co-leaders are not added in separately.
     */
    public int getSize() {
        return members.size();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        // Uses the same floor of 2 as the constructor, so the cap can never drop below 2.
        this.maxSize = Math.max(2, maxSize);
    }
}
