/*
 * Implements the /holo command and its tab completion, passing hologram changes to the shared
 * HologramManager and item icons to an enabled DisplayModule. onCommand checks permissions first,
 * then switches on the lower-cased first argument. Each subcommand checks its own argument count
 * and sender type, and turns the manager's boolean result into a chat message. Creation picks a
 * hologram type from words in the id, and countdown holograms also need an ISO datetime.
 * placeLeaderboardPresets lays out one hologram per preset in a row in front of a player, adds a
 * glowing icon display to each when a display manager exists, and reports counts through
 * sendSummary.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.display.DisplayManager;
import com.fenvonix.lifestealessentials.display.DisplayModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class HologramCommand implements CommandExecutor, TabCompleter {

    /**
     * Holding the admin node opens every subcommand; the use node alone only allows "create" (and
     * the usage text when no arguments are given).
     */
    private static final String ADMIN_PERMISSION = "aiols.holo.admin";
    private static final String USE_PERMISSION = "aiols.holo.use";
    /**
     * Preset hologram ids are this prefix plus the preset key, for example "lb_kills"; icon
     * display ids add LEADERBOARD_DISPLAY_SUFFIX, giving "lb_kills_icon".
     */
    private static final String LEADERBOARD_PRESET_PREFIX = "lb_";
    private static final String LEADERBOARD_DISPLAY_SUFFIX = "_icon";

    /**
     * The last value is each preset's sideways offset in blocks along the player's right-hand
     * axis, so the row runs kills at -4, coins at 0, bounties at 4 and economy at 8.
     */
    private static final List<LeaderboardPreset> LEADERBOARD_PRESETS = List.of(
        new LeaderboardPreset("coins", HologramType.COINS_LEADERBOARD, Material.RAW_GOLD, 0.0D),
        new LeaderboardPreset("kills", HologramType.KILLS_LEADERBOARD, Material.DIAMOND_SWORD, -4.0D),
        new LeaderboardPreset("bounties", HologramType.BOUNTY_LEADERBOARD, Material.NETHER_STAR, 4.0D),
        new LeaderboardPreset("economy", HologramType.ECONOMY_STATS, Material.EMERALD, 8.0D)
    );

    private final LifestealEssentialsPlugin plugin;
    private final HologramManager manager;

    public HologramCommand(LifestealEssentialsPlugin plugin, HologramManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (!(sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(USE_PERMISSION))) {
                ColorUtil.send(sender, "<red>You do not have permission.");
                return true;
            }
            sendUsage(sender);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Without admin, only "create" gets through, and only with the use node; every other
        // subcommand, including "list" and unknown words, is refused before the switch.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        boolean canCreate = admin || sender.hasPermission(USE_PERMISSION);
        if (!admin) {
            if (!(sub.equals("create") && canCreate)) {
                ColorUtil.send(sender, "<red>You do not have permission.");
                return true;
            }
        }

        switch (sub) {
            case "create" -> {
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can create holograms.");
                    return true;
                }
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo create <id> [yyyy-mm-ddTHH:mm:ss]");
                    return true;
                }
                String id = args[1];
                if (id.isBlank()) {
                    ColorUtil.send(sender, "<red>Hologram id cannot be blank.");
                    return true;
                }
                // Existing ids are rejected here so the manager's create call is never used to
                // overwrite a hologram.
                if (manager.getHologram(id).isPresent()) {
                    ColorUtil.send(sender, "<red>Hologram id <white>" + id + "<red> already exists. Use /holo move " + id + " or /holo delete " + id + ".");
                    return true;
                }
                if (!manager.isPacketAdapterAvailable()) {
                    ColorUtil.send(sender, "<red>Holograms are unavailable on this server build (packet adapter failed to initialize).");
                    return true;
                }
                // The id is checked for keywords in a fixed order, so "bounty_kills" becomes a
                // bounty leaderboard and any id without a keyword becomes STATIC.
                HologramType type = inferType(id);
                String targetDate = null;
                if (type == HologramType.COUNTDOWN_TIMER) {
                    if (args.length >= 3) {
                        targetDate = args[2];
                    } else {
                        // With no datetime argument, the target becomes midnight seven days from
                        // now. Since seconds and nanos are zero, LocalDateTime.toString leaves out
                        // the seconds ("yyyy-MM-ddTHH:mm"), which LocalDateTime.parse still
                        // accepts.
                        targetDate = LocalDateTime.now().plusDays(7).withHour(0).withMinute(0).withSecond(0).withNano(0).toString();
                    }
                    if (!validDateTime(targetDate)) {
                        ColorUtil.send(sender, "<red>Invalid datetime. Example: 2026-04-01T18:00:00");
                        return true;
                    }
                }
                // The hologram is placed at the player's current location; the empty set and true
                // are passed unchanged for every hologram made through this command.
                boolean ok = manager.create(id, player.getLocation(), true, Set.of(), type, targetDate);
                ColorUtil.send(sender, ok
                    ? "<green>Hologram created."
                    : "<red>Could not create hologram. Try another id and run <white>/holo list<red> to verify existing ids.");
            }
            case "delete" -> {
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo delete <id>");
                    return true;
                }
                boolean ok = manager.delete(args[1]);
                ColorUtil.send(sender, ok ? "<green>Hologram deleted." : "<red>Hologram not found.");
            }
            case "move" -> {
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can move holograms.");
                    return true;
                }
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo move <id>");
                    return true;
                }
                boolean ok = manager.move(args[1], player.getLocation());
                ColorUtil.send(sender, ok ? "<green>Hologram moved." : "<red>Hologram not found.");
            }
            case "movehere" -> {
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can move holograms.");
                    return true;
                }
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo movehere <id>");
                    return true;
                }
                boolean ok = manager.move(args[1], player.getLocation());
                ColorUtil.send(sender, ok ? "<green>Hologram moved to your location." : "<red>Hologram not found.");
            }
            case "addline" -> {
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo addline <id> <text>");
                    return true;
                }
                // Every argument after the id is joined with single spaces, so "/holo addline
                // spawn Hello world" stores "Hello world".
                String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                boolean ok = manager.addLine(args[1], text);
                ColorUtil.send(sender, ok ? "<green>Line added." : "<red>Cannot edit dynamic hologram lines.");
            }
            case "removeline" -> {
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo removeline <id> <line>");
                    return true;
                }
                int line;
                try {
                    // Players count lines from 1 and the manager counts from 0, so "1" becomes
                    // index 0 and "0" becomes -1; whether an index is valid is decided by the
                    // manager's returned boolean.
                    line = Integer.parseInt(args[2]) - 1;
                } catch (NumberFormatException ex) {
                    ColorUtil.send(sender, "<red>Line must be a number.");
                    return true;
                }
                boolean ok = manager.removeLine(args[1], line);
                ColorUtil.send(sender, ok ? "<green>Line removed." : "<red>Invalid line or dynamic hologram.");
            }
            case "edit" -> {
                if (args.length < 4) {
                    ColorUtil.send(sender, "<yellow>Usage: /holo edit <id> <line> <text>");
                    return true;
                }
                int line;
                try {
                    line = Integer.parseInt(args[2]) - 1;
                } catch (NumberFormatException ex) {
                    ColorUtil.send(sender, "<red>Line must be a number.");
                    return true;
                }
                String text = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                boolean ok = manager.editLine(args[1], line, text);
                ColorUtil.send(sender, ok ? "<green>Line updated." : "<red>Invalid line or dynamic hologram.");
            }
            case "list" -> {
                List<String> ids = manager.listIds();
                if (ids.isEmpty()) {
                    ColorUtil.send(sender, "<yellow>No holograms created.");
                } else {
                    ColorUtil.send(sender, "<green>Holograms: <white>" + String.join(", ", ids));
                }
            }
            case "attachitem" -> {
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can attach items.");
                    return true;
                }
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>/holo attachitem <id> <material>");
                    return true;
                }
                // The hologram must exist before anything is created, so a bad id leaves no
                // display behind.
                if (manager.getHologram(args[1]).isEmpty()) {
                    ColorUtil.send(sender, "<red>Hologram not found.");
                    return true;
                }
                // Material.matchMaterial matches names case-insensitively and returns null for
                // unknown names; air is also rejected because it cannot be shown as an item.
                Material material = Material.matchMaterial(args[2]);
                if (material == null || material.isAir()) ColorUtil.send(sender, "<red>Invalid material."); else {
                    DisplayModule displayModule = displayModule();
                    if (displayModule == null || displayModule.getManager() == null) ColorUtil.send(sender, "<red>Display module is not available."); else {
                        // The display id comes from the lower-cased hologram id plus "_item". The
                        // result of create is ignored, so only the attach result decides the
                        // message.
                        String displayId = args[1].toLowerCase(Locale.ROOT) + "_item";
                        displayModule.getManager().create(displayId, player.getLocation(), material);
                        boolean ok = displayModule.getManager().attach(displayId, args[1]);
                        ColorUtil.send(sender, ok ? "<green>Item attached to hologram." : "<red>Failed to attach item.");
                    }
                }
            }
            default -> sendUsage(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(USE_PERMISSION))) return List.of();
        if (args.length == 1) {
            List<String> options = sender.hasPermission(ADMIN_PERMISSION)
                ? List.of("create", "delete", "move", "movehere", "addline", "removeline", "edit", "list", "attachitem")
                : List.of("create");
            return options.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // For the listed subcommands, the second argument suggests existing ids starting with the
        // lower-cased prefix, followed by the preset ids and fixed leaderboard names. These are
        // added even when no such hologram exists, and duplicates are skipped.
        if (args.length == 2 && List.of("delete", "move", "movehere", "addline", "removeline", "edit").contains(args[0].toLowerCase(Locale.ROOT))) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String id : manager.listIds()) {
                if (id.startsWith(prefix)) {
                    result.add(id);
                }
            }
            for (LeaderboardPreset preset : LEADERBOARD_PRESETS) {
                String id = LEADERBOARD_PRESET_PREFIX + preset.key();
                if (id.startsWith(prefix) && !result.contains(id)) {
                    result.add(id);
                }
            }
            for (String id : List.of("leaderboard_kills", "leaderboard_kill_streak", "leaderboard_money", "leaderboard_coins", "leaderboard_shards")) {
                if (id.startsWith(prefix) && !result.contains(id)) {
                    result.add(id);
                }
            }
            return result;
        }
        return List.of();
    }

    private void sendUsage(CommandSender sender) {
        ColorUtil.send(sender, "<yellow>/holo create <id> [yyyy-mm-ddTHH:mm:ss]");
        ColorUtil.send(sender, "<gray>Auto types: bounty, kills, coins, economy, countdown");
        ColorUtil.send(sender, "<yellow>/holo delete <id>");
        ColorUtil.send(sender, "<yellow>/holo move <id>");
        ColorUtil.send(sender, "<yellow>/holo movehere <id>");
        ColorUtil.send(sender, "<yellow>/holo addline <id> <text>");
        ColorUtil.send(sender, "<yellow>/holo removeline <id> <line>");
        ColorUtil.send(sender, "<yellow>/holo edit <id> <line> <text>");
        ColorUtil.send(sender, "<yellow>/holo list");
        ColorUtil.send(sender, "<yellow>/holo attachitem <id> <material>");
    }

    private HologramType inferType(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("bounty")) return HologramType.BOUNTY_LEADERBOARD;
        if (lower.contains("kill")) return HologramType.KILLS_LEADERBOARD;
        if (lower.contains("coin")) return HologramType.COINS_LEADERBOARD;
        if (lower.contains("economy")) return HologramType.ECONOMY_STATS;
        if (lower.contains("countdown") || lower.contains("timer")) return HologramType.COUNTDOWN_TIMER;
        return HologramType.STATIC;
    }

    /**
     * Returns true only when LocalDateTime.parse accepts the string as an ISO local datetime, for
     * example "yyyy-MM-ddTHH:mm:ss" or the same without seconds.
     */
    private boolean validDateTime(String raw) {
        try {
            LocalDateTime.parse(raw);
            return true;
        } catch (DateTimeParseException ex) {
            return false;
        }
    }

    /**
     * Returns the first enabled DisplayModule in the module manager's list, or null when none is
     * enabled; callers must handle null.
     */
    private DisplayModule displayModule() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof DisplayModule displayModule && displayModule.isEnabled()) return displayModule;
        }
        return null;
    }

    /**
     * Places the preset holograms in a row three blocks in front of the player. Presets that are
     * missing are created, and every preset is then moved to its slot, so running it again
     * repositions existing ones.
     */
    private void placeLeaderboardPresets(Player player) {
        Location anchor = player.getLocation().clone();
        Vector forward = anchor.getDirection().clone().setY(0);
        // The vertical part of the look direction is removed first. If the player looks straight
        // up or down, almost nothing is left (squared length under 0.0001), so the code falls back
        // to +Z instead of normalizing a zero vector.
        if (forward.lengthSquared() < 0.0001D) forward = new Vector(0, 0, 1); else forward.normalize();
        // Horizontal vector perpendicular to the facing direction
        Vector right = new Vector(-forward.getZ(), 0.0D, forward.getX());
        // multiply changes forward itself, which does no harm because forward is not used after
        // this line.
        Location front = anchor.clone().add(forward.multiply(3.0D));
        DisplayModule displayModule = displayModule();
        DisplayManager displayManager = displayModule == null ? null : displayModule.getManager();
        int moved = 0;
        int created = 0;
        int displayAttached = 0;
        int displayCreated = 0;
        for (LeaderboardPreset preset : LEADERBOARD_PRESETS) {
            String hologramId = LEADERBOARD_PRESET_PREFIX + preset.key();
            // Each slot is front plus right times the preset offset. For example, when facing +Z,
            // right is (-1, 0, 0), so the bounties preset at offset 4 lands 4 blocks toward -X
            // from the centre.
            Location target = front.clone().add(right.clone().multiply(preset.sideOffset()));
            // "moved" counts every preset that move accepts, including ones just created, so it
            // can equal or exceed "created".
            if (manager.getHologram(hologramId).isEmpty()) {
                boolean made = manager.create(hologramId, target, true, Set.of(), preset.type(), null);
                if (made) {
                    created++;
                }
            }
            if (manager.move(hologramId, target)) {
                moved++;
            }
            if (displayManager != null) {
                String displayId = hologramId + LEADERBOARD_DISPLAY_SUFFIX;
                // The icon is only created when no display with that id exists. Attach, scale,
                // rotation and glow are applied on every run, so existing icons are brought back
                // to the preset styling.
                if (displayManager.get(displayId).isEmpty() && displayManager.create(displayId, target, preset.iconMaterial())) {
                    displayCreated++;
                }
                if (displayManager.attach(displayId, hologramId)) {
                    displayAttached++;
                }
                displayManager.scale(displayId, 1.35F);
                displayManager.rotate(displayId, 3.5D);
                displayManager.glow(displayId, true);
            }
        }
        sendSummary(player, created, moved, displayCreated, displayAttached, displayManager != null);
    }

    /**
     * The icon lines are shown only when a display manager was found. The ID line is fixed text
     * naming the four preset ids.
     */
    private void sendSummary(Player player, int created, int moved, int displayCreated, int displayAttached, boolean displayAvailable) {
        ColorUtil.send(player, "<green>Leaderboard presets placed.");
        ColorUtil.send(player, "<gray>Holograms: <white>created " + created + "<gray>, positioned " + moved);
        if (displayAvailable) {
            ColorUtil.send(player, "<gray>Icons: <white>created " + displayCreated + "<gray>, attached " + displayAttached);
            ColorUtil.send(player, "<gray>IDs: <white>lb_coins, lb_kills, lb_bounties, lb_economy");
        } else {
            ColorUtil.send(player, "<yellow>Display module unavailable; holograms were created without item icons.");
        }
    }

    /**
     * The key forms the hologram id after the "lb_" prefix, and sideOffset is in blocks along the
     * player's right-hand axis.
     */
    private record LeaderboardPreset(String key, HologramType type, Material iconMaterial, double sideOffset) {
    }
}
