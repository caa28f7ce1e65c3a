/*
 * Keeps every team in memory under its lower-cased name, alongside a reverse index from player to
 * team key, and runs creation, invites, membership, settings prompts, team-home teleports and
 * kill/death stats on top of those two maps. Each player action checks its preconditions in a
 * fixed order and returns the first failing ActionResult; otherwise it changes the maps and calls
 * save. save builds a YAML snapshot, copies it into the cached data file and writes it in the
 * background. Invites, chat prompts and pending teleports are held per player in their own maps,
 * only in memory, and are pruned by cleanupExpiredInvites and the quit and move hooks. loadAll
 * rebuilds the team maps from the data file; until it or createTeam fills them, every lookup finds
 * nothing.
 */
package com.fenvonix.lifestealessentials.team;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.combat.CombatModule;
import com.fenvonix.lifestealessentials.core.Module;
import com.fenvonix.lifestealessentials.team.gui.TeamEnderChestGUI;
import com.fenvonix.lifestealessentials.team.gui.TeamGuiUtil;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.CooldownUtil;
import com.fenvonix.lifestealessentials.util.ItemSerializer;
import com.fenvonix.lifestealessentials.util.LocationSerializer;
import com.fenvonix.lifestealessentials.util.TeleportSoundUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class TeamManager {

    private static final String DATA_FILE = "data/teams.yml";
    /**
     * One or more letters, digits, underscores or hyphens; the length limits are checked
     * separately in isValidName.
     */
    private static final Pattern NAME_CHARS = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * Exactly a '#' and six hex digits; parseColor lower-cases the input before matching, so
     * "#00FFAA" also passes.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * The index of a code character here is the index of its name in LEGACY_NAMES, so both must
     * keep the same order and length: 'c' is at index 12, which maps to "red".
     */
    private static final String LEGACY_CODES = "0123456789abcdef";
    private static final String[] LEGACY_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    /**
     * isSafe rejects a home if the block below, at the feet or at the head is one of these.
     */
    private static final Set<Material> UNSAFE_BLOCKS = Set.of(Material.LAVA, Material.FIRE);

    /**
     * Outcome of each player action: OK means the change was made, and any other value names the
     * first check that failed.
     */
    public enum ActionResult {
        OK, NO_PERMISSION, INVALID_NAME, ALREADY_IN_TEAM, NAME_TAKEN, SELF_TARGET, NOT_IN_TEAM, NOT_LEADER,
        TARGET_ALREADY_IN_TEAM, TEAM_FULL, TARGET_ALREADY_INVITED, NO_INVITE, INVITE_EXPIRED, TEAM_NOT_FOUND,
        TARGET_NOT_IN_TEAM, CANNOT_TARGET_LEADER, TEAM_HOME_DISABLED, TEAM_HOME_NOT_SET, UNSAFE_LOCATION,
        IN_COMBAT, ON_COOLDOWN, INVALID_INPUT
    }

    /**
     * Inventory indexes for the main team menu; slot() keeps each one in 0–26 and falls back to
     * its default otherwise.
     */
    public record TeamMainGuiSlots(int overview, int stats, int members, int enderChest, int home, int invites,
                                   int settings, int leaveOrDisband) {
    }

    /**
     * Stored in invites under the target's UUID, so a player holds at most one invite at a time;
     * teamKey is rewritten when the team is renamed.
     */
    private record Invite(String teamKey, UUID inviter, long expiresAt) {
        /**
         * True once the clock reaches expiresAt; expired invites stay in the map until a caller or
         * the clean-up task removes them.
         */
        boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    private enum PromptType { RENAME, COLOR, MAX_SIZE }

    /**
     * Records which setting the player's next chat line answers and which team it was opened for;
     * handlePromptInput refuses the answer if the player's team key no longer matches.
     */
    private record Prompt(PromptType type, String teamKey, long expiresAt) {
    }

    private final LifestealEssentialsPlugin plugin;
    /**
     * Keyed by key(name), so two names that differ only in case count as the same team.
     */
    private final Map<String, Team> teams = new ConcurrentHashMap<>();
    /**
     * Reverse index of team membership; every change to a team's member set also updates this map.
     */
    private final Map<UUID, String> teamByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();
    // Targets whose invite the clean-up task removed, so /team accept can still say it expired
    private final Set<UUID> expiredInvites = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    /**
     * One repeating countdown task per player; removing the entry and cancelling the task always
     * happen together in cancelPendingTeleport.
     */
    private final Map<UUID, BukkitTask> pendingTeleports = new ConcurrentHashMap<>();
    private final CooldownUtil homeCooldown = new CooldownUtil();
    // Stored homes whose world is not loaded: kept as written so a save does not drop them
    private final Map<String, String> unresolvedHomes = new ConcurrentHashMap<>();

    private final int nameMinLength;
    private final int nameMaxLength;
    private final int maxTeamSize;
    private final int defaultTeamSize;
    private final long inviteExpiryMillis;
    private final long promptTimeoutMillis;
    private final boolean defaultFriendlyFire;
    private final String createPermission;
    private final String invitePermission;
    private final boolean teamHomeEnabled;
    private final int homeWarmupSeconds;
    private final long homeCooldownMillis;
    private final boolean cancelHomeOnMove;
    private final int enderChestRows;
    private final TeamMainGuiSlots mainGuiSlots;

    public TeamManager(LifestealEssentialsPlugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        // Each setting is clamped when read: a min-length of 0 becomes 1, and a max-length of 2
        // with the default min of 3 becomes 3.
        this.nameMinLength = Math.max(1, cfg.getInt("name.min-length", 3));
        this.nameMaxLength = Math.max(nameMinLength, cfg.getInt("name.max-length", 16));
        this.maxTeamSize = Math.max(2, cfg.getInt("max-team-size", 8));
        // The default size is kept between 2 and the maximum: with max-team-size 8, a
        // default-team-size of 20 gives min(8, max(2, 20)) = 8.
        this.defaultTeamSize = Math.min(maxTeamSize, Math.max(2, cfg.getInt("default-team-size", maxTeamSize)));
        // At least one second, stored in milliseconds: the default 60 gives 60000.
        this.inviteExpiryMillis = Math.max(1L, cfg.getLong("invite-expiry-seconds", 60L)) * 1000L;
        // Prompts last at least five seconds, whatever the config says.
        this.promptTimeoutMillis = Math.max(5L, cfg.getLong("chat-prompt-timeout-seconds", 60L)) * 1000L;
        this.defaultFriendlyFire = cfg.getBoolean("friendly-fire-default", false);
        this.createPermission = cfg.getString("permissions.create", "");
        this.invitePermission = cfg.getString("permissions.invite", "");
        this.teamHomeEnabled = cfg.getBoolean("team-home.enabled", true);
        this.homeWarmupSeconds = Math.max(0, cfg.getInt("team-home.warmup-seconds", 5));
        this.homeCooldownMillis = Math.max(0L, cfg.getLong("team-home.cooldown-seconds", 30L)) * 1000L;
        this.cancelHomeOnMove = cfg.getBoolean("team-home.cancel-on-move", true);
        // Rows are clamped to 1–6; getEnderChestSize multiplies by 9.
        this.enderChestRows = Math.min(6, Math.max(1, cfg.getInt("ender-chest-rows", 3)));
        this.mainGuiSlots = new TeamMainGuiSlots(
                slot(cfg, "overview", 10), slot(cfg, "stats", 11), slot(cfg, "members", 12),
                slot(cfg, "ender-chest", 13), slot(cfg, "home", 14), slot(cfg, "invites", 15),
                slot(cfg, "settings", 16), slot(cfg, "leave-or-disband", 22));
    }

    /**
     * Reads gui.main-slots.<key> and replaces any value outside 0–26 with the default, so a value
     * of 40 for "home" gives 14.
     */
    private static int slot(FileConfiguration cfg, String key, int def) {
        int value = cfg.getInt("gui.main-slots." + key, def);
        return value < 0 || value > 26 ? def : value;
    }

    // ---- lookups ----

    public Team getTeamByPlayer(UUID playerId) {
        // A null id, or a player without a team, yields null rather than an exception.
        String key = playerId == null ? null : teamByPlayer.get(playerId);
        return key == null ? null : teams.get(key);
    }

    /**
     * Leader or any co-leader counts; several actions use this, while disband and toggleCoLeader
     * insist on the leader alone.
     */
    public boolean canManageTeam(Player player, Team team) {
        if (player == null || team == null) return false;
        UUID id = player.getUniqueId();
        return id.equals(team.getLeader()) || team.getCoLeaders().contains(id);
    }

    public boolean isLeader(UUID playerId, Team team) {
        return team != null && playerId != null && playerId.equals(team.getLeader());
    }

    public int getPendingInviteCount(UUID playerId) {
        // Counts the live invites sent by the player's team, not the invites the player has
        // received.
        return getPendingInvites(getTeamByPlayer(playerId)).size();
    }

    /** Players the team has invited whose invite has not expired, oldest first. */
    public List<UUID> getPendingInvites(Team team) {
        if (team == null) return List.of();
        String key = key(team.getName());
        // Scans every invite and keeps the unexpired ones for this team's key. Every invite gets
        // the same expiry duration, so sorting by expiresAt ascending puts the one sent earliest
        // first.
        return invites.entrySet().stream()
                .filter(e -> e.getValue().teamKey().equals(key) && !e.getValue().expired())
                .sorted(Map.Entry.comparingByValue((a, b) -> Long.compare(a.expiresAt(), b.expiresAt())))
                .map(Map.Entry::getKey)
                .toList();
    }

    public long getInviteRemainingMillis(UUID target) {
        Invite invite = invites.get(target);
        // Returns 0 when there is no invite, and also for an expired one that has not yet been
        // removed.
        return invite == null ? 0L : Math.max(0L, invite.expiresAt() - System.currentTimeMillis());
    }

    public int getMaxTeamSize() {
        return maxTeamSize;
    }

    public boolean isTeamHomeEnabled() {
        return teamHomeEnabled;
    }

    public TeamMainGuiSlots teamMainGuiSlots() {
        return mainGuiSlots;
    }

    public int getEnderChestSize() {
        return enderChestRows * 9;
    }

    public long getTeamHomeCooldownMillis(UUID playerId) {
        return homeCooldown.getRemainingMillis(playerId);
    }

    public LifestealEssentialsPlugin getPlugin() {
        return plugin;
    }

    // ---- create / invites / membership ----

    public ActionResult createTeam(Player player, String name) {
        // Checks run in this order: permission, name format, whether the creator is already in a
        // team, then a case-insensitive name clash.
        if (!hasPermission(player, createPermission)) return ActionResult.NO_PERMISSION;
        if (!isValidName(name)) return ActionResult.INVALID_NAME;
        UUID id = player.getUniqueId();
        if (getTeamByPlayer(id) != null) return ActionResult.ALREADY_IN_TEAM;
        // Case-insensitive clash: "Wolves" is NAME_TAKEN when "wolves" exists.
        if (teams.containsKey(key(name))) return ActionResult.NAME_TAKEN;

        // The creator becomes the sole member and the leader; the size limit starts at
        // defaultTeamSize.
        Set<UUID> members = ConcurrentHashMap.newKeySet();
        members.add(id);
        Team team = new Team(name, id, null, members, null, null, null, defaultFriendlyFire,
                0, 0, 0, System.currentTimeMillis(), null, defaultTeamSize);
        teams.put(key(name), team);
        teamByPlayer.put(id, key(name));
        // Drops any invite the creator was holding, together with its expired marker, because they
        // now belong to a team.
        clearInvite(id);
        save();
        return ActionResult.OK;
    }

    public ActionResult invite(Player inviter, Player target) {
        if (!hasPermission(inviter, invitePermission)) return ActionResult.NO_PERMISSION;
        if (inviter.getUniqueId().equals(target.getUniqueId())) return ActionResult.SELF_TARGET;
        Team team = getTeamByPlayer(inviter.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!canManageTeam(inviter, team)) return ActionResult.NOT_LEADER;
        if (getTeamByPlayer(target.getUniqueId()) != null) return ActionResult.TARGET_ALREADY_IN_TEAM;
        // Unexpired invites reserve places: 5 members plus 3 live invites against a limit of 8
        // gives 8 >= 8, so TEAM_FULL.
        if (team.getSize() + getPendingInvites(team).size() >= team.getMaxSize()) return ActionResult.TEAM_FULL;
        Invite existing = invites.get(target.getUniqueId());
        // A live invite from any team blocks a new one; an expired invite that has not been
        // cleaned up is simply replaced.
        if (existing != null && !existing.expired()) return ActionResult.TARGET_ALREADY_INVITED;

        // Also drops the expired marker, so a later /team accept does not report an old expiry.
        clearInvite(target.getUniqueId());
        invites.put(target.getUniqueId(),
                new Invite(key(team.getName()), inviter.getUniqueId(), System.currentTimeMillis() + inviteExpiryMillis));
        // Whole seconds, using integer division.
        long seconds = inviteExpiryMillis / 1000L;
        ColorUtil.send(inviter, "<green>Invited <white>" + target.getName() + "</white> to your team. <gray>(expires in " + seconds + "s)");
        // The click tags give the target clickable buttons that run /team accept and /team deny.
        ColorUtil.send(target, "<gold>" + inviter.getName() + " <yellow>invited you to team " + team.getDisplayName()
                + "<yellow>. <click:run_command:'/team accept'><green>[Accept]</green></click> "
                + "<click:run_command:'/team deny'><red>[Deny]</red></click> <gray>(expires in " + seconds + "s)");
        return ActionResult.OK;
    }

    public ActionResult acceptInvite(Player player) {
        UUID id = player.getUniqueId();
        if (getTeamByPlayer(id) != null) return ActionResult.ALREADY_IN_TEAM;
        Invite invite = invites.get(id);
        // With the invite gone, the marker set by cleanupExpiredInvites decides the answer.
        // Removing the marker consumes it, so INVITE_EXPIRED is reported once and NO_INVITE after
        // that.
        if (invite == null) return expiredInvites.remove(id) ? ActionResult.INVITE_EXPIRED : ActionResult.NO_INVITE;
        if (invite.expired()) {
            clearInvite(id);
            return ActionResult.INVITE_EXPIRED;
        }
        Team team = teams.get(invite.teamKey());
        // The stored key matches no team, so the invite is discarded.
        if (team == null) {
            clearInvite(id);
            return ActionResult.TEAM_NOT_FOUND;
        }
        // Only the current member count is checked here. The invite stays in place on TEAM_FULL,
        // so the player can try again before it expires.
        if (team.getSize() >= team.getMaxSize()) return ActionResult.TEAM_FULL;

        clearInvite(id);
        team.getMembers().add(id);
        // Membership and the reverse index are updated together, keeping teamByPlayer in step with
        // the member set.
        teamByPlayer.put(id, key(team.getName()));
        save();
        // The joining player is excluded from the announcement.
        broadcast(team, "<green>" + player.getName() + " joined the team.", id);
        return ActionResult.OK;
    }

    public ActionResult denyInvite(Player player) {
        Invite invite = invites.get(player.getUniqueId());
        // An invite that the clean-up task already removed also gives NO_INVITE here.
        if (invite == null) return ActionResult.NO_INVITE;
        clearInvite(player.getUniqueId());
        Player inviter = Bukkit.getPlayer(invite.inviter());
        // The inviter is told only if the invite was still live when it was denied.
        if (inviter != null && inviter.isOnline() && !invite.expired()) {
            ColorUtil.send(inviter, "<yellow>" + player.getName() + " denied your team invite.");
        }
        return ActionResult.OK;
    }

    /** Withdraws a pending invite the actor's team sent. */
    public ActionResult revokeInvite(Player actor, UUID target) {
        Team team = getTeamByPlayer(actor.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!canManageTeam(actor, team)) return ActionResult.NOT_LEADER;
        Invite invite = invites.get(target);
        // Only an invite that points at the actor's own team can be withdrawn.
        if (invite == null || !invite.teamKey().equals(key(team.getName()))) return ActionResult.NO_INVITE;
        clearInvite(target);
        return ActionResult.OK;
    }

    public void cleanupExpiredInvites() {
        long now = System.currentTimeMillis();
        // Iterates over a copy because clearInvite removes entries from the map during the loop.
        for (Map.Entry<UUID, Invite> entry : new ArrayList<>(invites.entrySet())) {
            if (!entry.getValue().expired()) continue;
            clearInvite(entry.getKey());
            // The marker lets acceptInvite report INVITE_EXPIRED instead of NO_INVITE after the
            // entry is gone.
            expiredInvites.add(entry.getKey());
            Player target = Bukkit.getPlayer(entry.getKey());
            if (target != null && target.isOnline()) {
                ColorUtil.send(target, "<gray>Your team invite has expired.");
            }
        }
        // Timed-out chat prompts are pruned on the same pass, measured against the time taken at
        // the start of the sweep.
        prompts.values().removeIf(prompt -> prompt.expiresAt() <= now);
    }

    public void cancelAllInvites() {
        // Unlike the clean-up sweep, this sets no expired markers, so a later accept reports
        // NO_INVITE.
        for (UUID target : new ArrayList<>(invites.keySet())) {
            clearInvite(target);
        }
    }

    private void clearInvite(UUID target) {
        expiredInvites.remove(target);
        invites.remove(target);
    }

    public ActionResult kick(Player actor, Player target) {
        return kick(actor, target.getUniqueId());
    }

    /**
     * Checks run in this order: actor in a team, actor may manage, target is a member, target is
     * not the leader, co-leader protection. The member is removed and saved before any message is
     * sent.
     */
    public ActionResult kick(Player actor, UUID target) {
        Team team = getTeamByPlayer(actor.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!canManageTeam(actor, team)) return ActionResult.NOT_LEADER;
        if (!team.getMembers().contains(target)) return ActionResult.TARGET_NOT_IN_TEAM;
        if (target.equals(team.getLeader())) return ActionResult.CANNOT_TARGET_LEADER;
        // A co-leader may not remove another co-leader; only the leader can
        if (team.getCoLeaders().contains(target) && !isLeader(actor.getUniqueId(), team)) return ActionResult.NOT_LEADER;
        if (target.equals(actor.getUniqueId())) return ActionResult.SELF_TARGET;

        removeMember(team, target);
        save();
        Player kicked = Bukkit.getPlayer(target);
        if (kicked != null && kicked.isOnline()) {
            ColorUtil.send(kicked, "<red>You were kicked from team " + team.getDisplayName() + "<red>.");
        }
        // Sent after removal, so the kicked player is not among the recipients;
        // TeamGuiUtil.playerName gives a name even for an offline UUID.
        broadcast(team, "<yellow>" + TeamGuiUtil.playerName(target) + " was kicked from the team.", null);
        return ActionResult.OK;
    }

    public ActionResult leaveTeam(Player player) {
        UUID id = player.getUniqueId();
        Team team = getTeamByPlayer(id);
        if (team == null) return ActionResult.NOT_IN_TEAM;
        // The last member leaving disbands the team instead of leaving it empty.
        if (team.getSize() <= 1) {
            disbandTeam(team);
            return ActionResult.OK;
        }
        // Removing the leaver first means they can't be chosen as the new leader; the team had at
        // least two members, so at least one remains for iterator().next().
        removeMember(team, id);
        if (id.equals(team.getLeader())) {
            // Leadership passes to a co-leader first, otherwise to any remaining member
            UUID next = team.getCoLeaders().stream().findFirst().orElse(team.getMembers().iterator().next());
            // The new leader leaves the co-leader set, so the leader is never also listed as a
            // co-leader.
            team.getCoLeaders().remove(next);
            team.setLeader(next);
            broadcast(team, "<gold>" + TeamGuiUtil.playerName(next) + " is now the team leader.", null);
        }
        save();
        // Sent after removal, so the player who left does not receive it.
        broadcast(team, "<yellow>" + player.getName() + " left the team.", null);
        return ActionResult.OK;
    }

    public ActionResult disband(Player player) {
        Team team = getTeamByPlayer(player.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!isLeader(player.getUniqueId(), team)) return ActionResult.NOT_LEADER;
        // Must run before disbandTeam, which empties the member set that broadcast walks; the
        // disbanding leader is excluded.
        broadcast(team, "<red>Your team " + team.getDisplayName() + "<red> was disbanded by " + player.getName() + ".", player.getUniqueId());
        disbandTeam(team);
        return ActionResult.OK;
    }

    /** Leader only: makes a member co-leader, or a co-leader a plain member again. */
    public ActionResult toggleCoLeader(Player actor, UUID target) {
        Team team = getTeamByPlayer(actor.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!isLeader(actor.getUniqueId(), team)) return ActionResult.NOT_LEADER;
        if (!team.getMembers().contains(target)) return ActionResult.TARGET_NOT_IN_TEAM;
        if (target.equals(team.getLeader())) return ActionResult.CANNOT_TARGET_LEADER;
        // Set.remove returns false when the target was not a co-leader, and in that case the
        // target is added instead, so one call flips the role.
        if (!team.getCoLeaders().remove(target)) {
            team.getCoLeaders().add(target);
        }
        save();
        return ActionResult.OK;
    }

    /**
     * Shared by kick, leave and disband: it clears the member from both role sets, cancels any
     * countdown silently, drops any open prompt and closes their team ender chest view if they are
     * online.
     */
    private void removeMember(Team team, UUID member) {
        team.getMembers().remove(member);
        team.getCoLeaders().remove(member);
        // The two-argument remove only deletes the mapping if it still points at this team's key.
        teamByPlayer.remove(member, key(team.getName()));
        cancelPendingTeleport(member, null);
        prompts.remove(member);
        Player online = Bukkit.getPlayer(member);
        if (online != null) {
            TeamEnderChestGUI.closeFor(online);
        }
    }

    private void disbandTeam(Team team) {
        String key = key(team.getName());
        // Iterates over a copy because removeMember shrinks the member set.
        for (UUID member : new ArrayList<>(team.getMembers())) {
            removeMember(team, member);
        }
        // Invites to the team are dropped without expired markers; the team's unresolved home
        // string is dropped too, so the next save leaves the team out entirely.
        invites.values().removeIf(invite -> invite.teamKey().equals(key));
        teams.remove(key);
        unresolvedHomes.remove(key);
        save();
    }

    // ---- settings ----

    public ActionResult toggleFriendlyFire(Player player) {
        Team team = getTeamByPlayer(player.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!canManageTeam(player, team)) return ActionResult.NOT_LEADER;
        team.setFriendlyFire(!team.isFriendlyFire());
        save();
        return ActionResult.OK;
    }

    public ActionResult requestRenamePrompt(Player player) {
        return startPrompt(player, PromptType.RENAME);
    }

    public ActionResult requestColorPrompt(Player player) {
        return startPrompt(player, PromptType.COLOR);
    }

    public ActionResult requestMaxSizePrompt(Player player) {
        return startPrompt(player, PromptType.MAX_SIZE);
    }

    /**
     * A player has at most one prompt, so asking for a new one replaces the previous prompt,
     * whatever its type.
     */
    private ActionResult startPrompt(Player player, PromptType type) {
        Team team = getTeamByPlayer(player.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!canManageTeam(player, team)) return ActionResult.NOT_LEADER;
        prompts.put(player.getUniqueId(), new Prompt(type, key(team.getName()), System.currentTimeMillis() + promptTimeoutMillis));
        return ActionResult.OK;
    }

    /**
     * Expired prompts are removed lazily here. The two-argument remove leaves alone a newer prompt
     * stored under the same id in the meantime.
     */
    public boolean hasPendingPrompt(UUID playerId) {
        Prompt prompt = prompts.get(playerId);
        if (prompt != null && prompt.expiresAt() <= System.currentTimeMillis()) {
            prompts.remove(playerId, prompt);
            return false;
        }
        return prompt != null;
    }

    /** Applies a chat answer to the player's open rename / colour / size prompt (main thread). */
    public void handlePromptInput(Player player, String input) {
        // Removing the prompt first makes it single-use: any answer, even an invalid one, closes
        // it.
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) return;
        String text = input == null ? "" : input.trim();
        // "cancel" in any case ends the prompt without changes.
        if (text.equalsIgnoreCase("cancel")) {
            ColorUtil.send(player, "<yellow>Cancelled.");
            return;
        }
        Team team = getTeamByPlayer(player.getUniqueId());
        // Re-checked because the team may have been renamed, the player may have left, or they may
        // have lost the co-leader role since the prompt opened.
        if (team == null || !key(team.getName()).equals(prompt.teamKey()) || !canManageTeam(player, team)) {
            ColorUtil.send(player, "<red>You can no longer change this team.");
            return;
        }
        switch (prompt.type()) {
            case RENAME -> {
                ActionResult result = rename(team, text);
                switch (result) {
                    case OK -> ColorUtil.send(player, "<green>Team renamed to <white>" + text + "<green>.");
                    case NAME_TAKEN -> ColorUtil.send(player, "<red>That team name is already taken.");
                    // INVALID_NAME falls through to here, with the configured length limits in the
                    // message.
                    default -> ColorUtil.send(player, "<red>Invalid team name. Use " + nameMinLength + "-" + nameMaxLength
                            + " letters, numbers, _ or -.");
                }
            }
            case COLOR -> {
                String color = parseColor(text);
                if (color == null) {
                    ColorUtil.send(player, "<red>Unknown color. Examples: <white>red</white>, <white>&a</white>, <white>#00ffaa</white>");
                    return;
                }
                team.setNameColor(color);
                save();
                ColorUtil.send(player, "<green>Team color updated: " + team.getDisplayName());
            }
            case MAX_SIZE -> {
                int size;
                try {
                    // Non-numeric input becomes -1, so the range check below rejects it.
                    size = Integer.parseInt(text);
                } catch (NumberFormatException ex) {
                    size = -1;
                }
                // With maxTeamSize 8, "10" and "1" are rejected, and so is "abc".
                if (size < 2 || size > maxTeamSize) {
                    ColorUtil.send(player, "<red>Enter a number from <white>2</white> to <white>" + maxTeamSize + "</white>.");
                    return;
                }
                // The limit can't drop below the current member count: a team of 6 can't set 5.
                if (size < team.getSize()) {
                    ColorUtil.send(player, "<red>Your team already has <white>" + team.getSize() + "</white> members.");
                    return;
                }
                team.setMaxSize(size);
                save();
                ColorUtil.send(player, "<green>Team size limit set to <white>" + size + "</white>.");
            }
        }
    }

    /**
     * A change only in case, such as "wolves" to "Wolves", keeps the same key and so is never
     * NAME_TAKEN.
     */
    private ActionResult rename(Team team, String newName) {
        if (!isValidName(newName)) return ActionResult.INVALID_NAME;
        String oldKey = key(team.getName());
        String newKey = key(newName);
        if (!newKey.equals(oldKey) && teams.containsKey(newKey)) return ActionResult.NAME_TAKEN;
        // The name is final on Team: carry every field (and the same collections) over to a new instance
        Team renamed = new Team(newName, team.getLeader(), team.getCoLeaders(), team.getMembers(), team.getInvited(),
                team.getSharedChest(), team.getTeamHome(), team.isFriendlyFire(), team.getKills(), team.getDeaths(),
                team.getPower(), team.getCreatedAt(), team.getNameColor(), team.getMaxSize());
        // Remove before put, so a rename that keeps the key still stores the new instance.
        teams.remove(oldKey);
        teams.put(newKey, renamed);
        // A home string for an unloaded world moves to the new key, so it is still written on
        // save.
        String unresolvedHome = unresolvedHomes.remove(oldKey);
        if (unresolvedHome != null) unresolvedHomes.put(newKey, unresolvedHome);
        // Every member's index entry and every pending invite are pointed at the new key;
        // otherwise lookups and acceptInvite would miss the renamed team.
        for (UUID member : renamed.getMembers()) {
            teamByPlayer.put(member, newKey);
        }
        invites.replaceAll((target, invite) -> invite.teamKey().equals(oldKey)
                ? new Invite(newKey, invite.inviter(), invite.expiresAt()) : invite);
        // Moves the open ender chest state over to the new key as well.
        TeamEnderChestGUI.rename(oldKey, newKey);
        save();
        return ActionResult.OK;
    }

    /**
     * Returns a tag such as "<red>" or "<#00ffaa>", or null. Input "#00FFAA" gives "<#00ffaa>",
     * "&c" gives "<red>", "&z" gives null, and "Dark Red" and "<dark_red>" both give "<dark_red>".
     * Only the sixteen names and hex with '#' are accepted.
     */
    private static String parseColor(String input) {
        String text = input.toLowerCase(Locale.ROOT);
        if (HEX_COLOR.matcher(text).matches()) return "<" + text + ">";
        // Two-character legacy codes starting with '&' or '§'; the second character is looked up
        // in LEGACY_CODES.
        if (text.length() == 2 && (text.charAt(0) == '&' || text.charAt(0) == '§')) {
            int index = LEGACY_CODES.indexOf(text.charAt(1));
            return index < 0 ? null : "<" + LEGACY_NAMES[index] + ">";
        }
        String name = text.replace(' ', '_');
        if (name.startsWith("<") && name.endsWith(">")) name = name.substring(1, name.length() - 1);
        for (String known : LEGACY_NAMES) {
            if (known.equals(name)) return "<" + known + ">";
        }
        return null;
    }

    // ---- team home ----

    public ActionResult setTeamHome(Player player) {
        Team team = getTeamByPlayer(player.getUniqueId());
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!teamHomeEnabled) return ActionResult.TEAM_HOME_DISABLED;
        if (!canManageTeam(player, team)) return ActionResult.NOT_LEADER;
        team.setTeamHome(player.getLocation().clone());
        // A new home replaces any unresolved stored string for the team.
        unresolvedHomes.remove(key(team.getName()));
        save();
        return ActionResult.OK;
    }

    public ActionResult requestTeamHome(Player player) {
        UUID id = player.getUniqueId();
        Team team = getTeamByPlayer(id);
        if (team == null) return ActionResult.NOT_IN_TEAM;
        if (!teamHomeEnabled) return ActionResult.TEAM_HOME_DISABLED;
        // Home, world and combat checks come before the cooldown check, and all are run again by
        // completeTeamHome when the countdown ends.
        ActionResult blocked = checkTeamHome(id, team);
        if (blocked != ActionResult.OK) return blocked;
        if (homeCooldown.isOnCooldown(id)) return ActionResult.ON_COOLDOWN;

        // Starting a new request replaces any countdown already running for this player.
        cancelPendingTeleport(id, null);
        Location start = player.getLocation().clone();
        // A one-element array, so the repeating lambda can decrement the counter.
        int[] secondsLeft = {homeWarmupSeconds};
        // Runs every 20 ticks from the first tick. With a 5-second warm-up it shows 5, 4, 3, 2, 1
        // on its first five runs and teleports on the sixth, once the counter reaches 0; with a
        // warm-up of 0 the first run teleports.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelPendingTeleport(id, null);
                return;
            }
            // Movement is measured against the starting block, in addition to the checks in
            // handleMove.
            if (cancelHomeOnMove && movedBlock(start, player.getLocation())) {
                cancelPendingTeleport(id, "<red>Team home teleport cancelled because you moved.");
                return;
            }
            if (secondsLeft[0] <= 0) {
                // The repeating task is cancelled before teleporting so it can't fire again.
                cancelPendingTeleport(id, null);
                completeTeamHome(player);
                return;
            }
            player.sendActionBar(ColorUtil.mm("<yellow>Teleporting to team home in <white>" + secondsLeft[0] + "s<yellow>..."));
            TeleportSoundUtil.playCountdownTick(player);
            secondsLeft[0]--;
        }, 0L, 20L);
        // Registered so that cancelPendingTeleport, handleMove and handleQuit can find and stop
        // this countdown.
        pendingTeleports.put(id, task);
        return ActionResult.OK;
    }

    /** Checked when the warm-up starts and again when it ends: OK, or why the home cannot be reached now. */
    private ActionResult checkTeamHome(UUID id, Team team) {
        Location home = team == null ? null : team.getTeamHome();
        if (home == null) {
            // A stored home in a world that is not loaded cannot be reached
            return team != null && unresolvedHomes.containsKey(key(team.getName()))
                    ? ActionResult.UNSAFE_LOCATION : ActionResult.TEAM_HOME_NOT_SET;
        }
        if (!isSafe(home)) return ActionResult.UNSAFE_LOCATION;
        if (isInCombat(id)) return ActionResult.IN_COMBAT;
        return ActionResult.OK;
    }

    private void completeTeamHome(Player player) {
        // The team is looked up again, because the player may have left during the warm-up; in
        // that case the null team gives TEAM_HOME_NOT_SET.
        Team team = getTeamByPlayer(player.getUniqueId());
        ActionResult blocked = checkTeamHome(player.getUniqueId(), team);
        if (blocked != ActionResult.OK) {
            TeamGuiUtil.sendTeamHomeResult(player, this, blocked);
            return;
        }
        // Bukkit's teleport returns false when the teleport is cancelled or fails. The cooldown
        // starts only after a successful teleport.
        if (!player.teleport(team.getTeamHome().clone(), PlayerTeleportEvent.TeleportCause.COMMAND)) {
            ColorUtil.send(player, "<red>Teleport failed.");
            return;
        }
        homeCooldown.set(player.getUniqueId(), homeCooldownMillis);
        ColorUtil.send(player, "<green>Teleported to team home.");
        TeleportSoundUtil.playTeleportSuccess(player);
    }

    public void handleMove(Player player, Location from, Location to) {
        // Does nothing when move cancellation is off, or for players without a running countdown.
        if (!cancelHomeOnMove || from == null || to == null) return;
        // Only a change of block or world counts, so turning the head does not cancel the
        // teleport.
        if (pendingTeleports.containsKey(player.getUniqueId()) && movedBlock(from, to)) {
            cancelPendingTeleport(player.getUniqueId(), "<red>Team home teleport cancelled because you moved.");
        }
    }

    /**
     * Pending invites survive a quit, but the one-off expired marker is dropped.
     */
    public void handleQuit(Player player) {
        UUID id = player.getUniqueId();
        cancelPendingTeleport(id, null);
        prompts.remove(id);
        expiredInvites.remove(id);
    }

    public void cancelAllPendingTeleports(String reason) {
        for (UUID id : new ArrayList<>(pendingTeleports.keySet())) {
            cancelPendingTeleport(id, reason);
        }
    }

    /**
     * With a null or blank message the cancellation is silent.
     */
    private void cancelPendingTeleport(UUID id, String message) {
        BukkitTask task = pendingTeleports.remove(id);
        if (task == null) return;
        task.cancel();
        Player player = Bukkit.getPlayer(id);
        if (player != null && player.isOnline() && message != null && !message.isBlank()) {
            ColorUtil.send(player, message);
        }
    }

    /** Unsafe: world not loaded, above the build height, feet and head inside blocks, or lava/fire at the spot. */
    private boolean isSafe(Location location) {
        if (location == null || location.getWorld() == null) return false;
        if (location.getBlockY() >= location.getWorld().getMaxHeight()) return false;
        Material below = location.clone().add(0, -1, 0).getBlock().getType();
        Material feet = location.getBlock().getType();
        Material head = location.clone().add(0, 1, 0).getBlock().getType();
        if (UNSAFE_BLOCKS.contains(below) || UNSAFE_BLOCKS.contains(feet) || UNSAFE_BLOCKS.contains(head)) return false;
        return feet.isAir() || head.isAir();
    }

    private boolean isInCombat(UUID id) {
        // The first CombatModule that is enabled decides. A disabled one is skipped, and with none
        // enabled the player counts as out of combat.
        for (Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof CombatModule combat && combat.isEnabled()) {
                return combat.isInCombat(id);
            }
        }
        return false;
    }

    /**
     * Worlds are compared by reference and positions by block coordinates, so moves within one
     * block don't count.
     */
    private static boolean movedBlock(Location a, Location b) {
        return a.getWorld() != b.getWorld()
                || a.getBlockX() != b.getBlockX()
                || a.getBlockY() != b.getBlockY()
                || a.getBlockZ() != b.getBlockZ();
    }

    // ---- stats ----

    /** Counts a death for the victim's team and, for a kill by a player of another team, a kill for the killer's. */
    public void recordDeath(UUID victim, UUID killer) {
        Team victimTeam = getTeamByPlayer(victim);
        Team killerTeam = killer == null ? null : getTeamByPlayer(killer);
        if (victimTeam != null) victimTeam.addDeath();
        if (killerTeam != null && killerTeam != victimTeam) killerTeam.addKill();
        if (victimTeam != null || killerTeam != null) save();
    }

    // ---- persistence ----

    public void loadAll() {
        teams.clear();
        teamByPlayer.clear();
        unresolvedHomes.clear();
        FileConfiguration data = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection root = data.getConfigurationSection("teams");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;
            try {
                Team team = readTeam(id, sec);
                if (team == null) continue;
                // Teams are stored under key(name), not under their section id. If two sections
                // share a name, the one read later replaces the earlier, and a player listed in
                // several teams ends up indexed to the last one read.
                teams.put(key(team.getName()), team);
                for (UUID member : team.getMembers()) {
                    teamByPlayer.put(member, key(team.getName()));
                }
            } catch (IllegalArgumentException ex) {
                // A missing or malformed leader UUID throws IllegalArgumentException in readTeam,
                // so that team is skipped.
                plugin.getLogger().warning("[AIOLS] Skipping invalid team '" + id + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds one team: the leader is added to the members, and co-leaders are limited to members
     * other than the leader. Chest entries with a non-numeric slot or data that fails to decode
     * are skipped one by one.
     */
    private Team readTeam(String id, ConfigurationSection sec) {
        String name = sec.getString("name", id);
        UUID leader = UUID.fromString(sec.getString("leader", ""));
        Set<UUID> members = uuidSet(sec.getStringList("members"));
        members.add(leader);
        Set<UUID> coLeaders = uuidSet(sec.getStringList("co-leaders"));
        coLeaders.retainAll(members);
        coLeaders.remove(leader);
        Map<Integer, ItemStack> chest = new ConcurrentHashMap<>();
        ConfigurationSection chestSec = sec.getConfigurationSection("chest");
        if (chestSec != null) {
            for (String slotKey : chestSec.getKeys(false)) {
                try {
                    ItemStack item = ItemSerializer.fromBase64(chestSec.getString(slotKey, ""));
                    if (item != null) chest.put(Integer.parseInt(slotKey), item);
                } catch (Exception ex) {
                    plugin.getLogger().warning("[AIOLS] Skipping corrupted team chest item " + name + "." + slotKey + ": " + ex.getMessage());
                }
            }
        }
        String home = sec.getString("home", "");
        // A home string that doesn't deserialize, for example because its world is not loaded, is
        // kept raw in unresolvedHomes so the next save writes it back unchanged.
        Location homeLocation = home == null || home.isBlank() ? null : LocationSerializer.deserialize(home);
        if (homeLocation == null && home != null && !home.isBlank()) {
            unresolvedHomes.put(key(name), home);
        }
        return new Team(name, leader, coLeaders, members, null, chest, homeLocation,
                sec.getBoolean("friendly-fire", defaultFriendlyFire),
                sec.getInt("kills", 0), sec.getInt("deaths", 0), sec.getInt("power", 0),
                sec.getLong("created-at", System.currentTimeMillis()),
                sec.getString("color", "<white>"),
                Math.min(maxTeamSize, sec.getInt("max-size", defaultTeamSize)));
    }

    /**
     * Malformed UUID strings are dropped without a warning.
     */
    private static Set<UUID> uuidSet(List<String> raw) {
        Set<UUID> out = ConcurrentHashMap.newKeySet();
        for (String value : raw) {
            try {
                out.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Builds a fresh configuration from the in-memory teams, one section per team key.
     */
    private YamlConfiguration snapshot() {
        YamlConfiguration snapshot = new YamlConfiguration();
        for (Map.Entry<String, Team> entry : teams.entrySet()) {
            Team team = entry.getValue();
            String base = "teams." + entry.getKey();
            snapshot.set(base + ".name", team.getName());
            snapshot.set(base + ".leader", team.getLeader().toString());
            snapshot.set(base + ".co-leaders", team.getCoLeaders().stream().map(UUID::toString).toList());
            snapshot.set(base + ".members", team.getMembers().stream().map(UUID::toString).toList());
            // With no loaded home, the raw unresolved string is written; if there is none either,
            // the value is null and no home key is written.
            snapshot.set(base + ".home", team.getTeamHome() == null
                    ? unresolvedHomes.get(entry.getKey()) : LocationSerializer.serialize(team.getTeamHome()));
            snapshot.set(base + ".friendly-fire", team.isFriendlyFire());
            snapshot.set(base + ".kills", team.getKills());
            snapshot.set(base + ".deaths", team.getDeaths());
            snapshot.set(base + ".power", team.getPower());
            snapshot.set(base + ".created-at", team.getCreatedAt());
            snapshot.set(base + ".color", team.getNameColor());
            snapshot.set(base + ".max-size", team.getMaxSize());
            for (Map.Entry<Integer, ItemStack> item : team.getSharedChest().entrySet()) {
                // Empty or air slots are not written, so only filled chest slots appear under
                // chest.
                if (item.getValue() == null || item.getValue().getType().isAir()) continue;
                snapshot.set(base + ".chest." + item.getKey(), ItemSerializer.toBase64(item.getValue()));
            }
        }
        return snapshot;
    }

    /**
     * Every top-level key is cleared before the copy, so teams that were removed also disappear
     * from the cached file.
     */
    private void copyToLive(YamlConfiguration snapshot) {
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }
    }

    /** Saves all teams in the background (the cached copy is updated at once). */
    public void save() {
        YamlConfiguration snapshot = snapshot();
        copyToLive(snapshot);
        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }

    public void saveAllSync() {
        // Open team ender chests are flushed into their teams first, so their contents are
        // included in this snapshot.
        TeamEnderChestGUI.flushAll(this);
        YamlConfiguration snapshot = snapshot();
        copyToLive(snapshot);
        try {
            // Written on the calling thread; a failure is only logged.
            snapshot.save(new java.io.File(plugin.getDataFolder(), DATA_FILE));
        } catch (Exception ex) {
            plugin.getLogger().severe("[AIOLS] Failed to save teams: " + ex.getMessage());
        }
    }

    // ---- helpers ----

    private boolean isValidName(String name) {
        return name != null && name.length() >= nameMinLength && name.length() <= nameMaxLength
                && NAME_CHARS.matcher(name).matches();
    }

    /**
     * A null or blank permission lets every player through.
     */
    private static boolean hasPermission(Player player, String permission) {
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale.
     */
    public static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * except may be null, in which case equals never matches and every online member receives the
     * message.
     */
    private void broadcast(Team team, String message, UUID except) {
        for (UUID member : team.getMembers()) {
            if (member.equals(except)) continue;
            Player online = Bukkit.getPlayer(member);
            if (online != null && online.isOnline()) {
                ColorUtil.send(online, message);
            }
        }
    }
}
