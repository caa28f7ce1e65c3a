/*
 * Handles the /display admin command. It checks permission and matches the first argument
 * case-insensitively to a subcommand. Each subcommand validates its own arguments, calls
 * DisplayManager and reports success or failure in colour-tagged messages. Tab completion suggests
 * subcommand names first and then existing display ids. Every path returns true, so Bukkit never
 * prints its own usage text.
 */
package com.fenvonix.lifestealessentials.display;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DisplayCommand implements CommandExecutor, TabCompleter {

    /**
     * Gates both execution and tab completion; senders without it get an error message or an empty
     * suggestion list.
     */
    private static final String PERMISSION = "aiols.display.admin";

    private final DisplayManager manager;

    public DisplayCommand(DisplayManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument handling, so senders without permission never see the usage
        // lines.
        if (!sender.hasPermission(PERMISSION)) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return true;
        }

        if (args.length == 0) {
            usage(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT avoids locale-specific case rules, so "CREATE" maps to
        // "create" under any default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                // Creating needs the sender's current location, so non-player senders such as the
                // console are rejected.
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can create displays.");
                    return true;
                }
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>/display create <id> <material>");
                    return true;
                }

                // Unknown names give null and are rejected together with air, before any display
                // is created.
                Material material = Material.matchMaterial(args[2]);
                if (material == null || material.isAir()) {
                    ColorUtil.send(sender, "<red>Invalid material.");
                    return true;
                }

                // The manager returns false for a blank id or one already in use (ids are compared
                // lowercased), so "Failed" also covers a duplicate id.
                boolean ok = manager.create(args[1], player.getLocation(), material);
                ColorUtil.send(sender, ok ? "<green>Display created." : "<red>Failed creating display.");
            }
            case "delete" -> {
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>/display delete <id>");
                    return true;
                }
                boolean ok = manager.delete(args[1]);
                ColorUtil.send(sender, ok ? "<green>Display deleted." : "<red>Display not found.");
            }
            case "move" -> {
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can move displays.");
                    return true;
                }
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>/display move <id>");
                    return true;
                }
                // Sets the base location to the player's position; for a display attached to a
                // hologram the next location resolve overwrites it with the hologram position.
                boolean ok = manager.move(args[1], player.getLocation());
                ColorUtil.send(sender, ok ? "<green>Display moved." : "<red>Display not found.");
            }
            case "attach" -> {
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>/display attach <displayId> <hologramId>");
                    return true;
                }
                // Fails when the display is unknown, the hologram id is blank, no enabled hologram
                // module exists, or the hologram is not found.
                boolean ok = manager.attach(args[1], args[2]);
                ColorUtil.send(sender, ok ? "<green>Display attached." : "<red>Attach failed.");
            }
            case "detach" -> {
                if (args.length < 2) {
                    ColorUtil.send(sender, "<yellow>/display detach <displayId>");
                    return true;
                }
                boolean ok = manager.detach(args[1]);
                ColorUtil.send(sender, ok ? "<green>Display detached." : "<red>Display not found.");
            }
            case "scale" -> {
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>/display scale <id> <value>");
                    return true;
                }
                float value;
                try {
                    // Non-numeric input is rejected here; the raw value is stored, but values
                    // below 0.1 are raised to 0.1 when the transformation is applied.
                    value = Float.parseFloat(args[2]);
                } catch (NumberFormatException ex) {
                    ColorUtil.send(sender, "<red>Scale must be a number.");
                    return true;
                }
                boolean ok = manager.scale(args[1], value);
                ColorUtil.send(sender, ok ? "<green>Scale updated." : "<red>Display not found.");
            }
            case "rotate" -> {
                if (args.length < 3) {
                    ColorUtil.send(sender, "<yellow>/display rotate <id> <speed>");
                    return true;
                }
                double speed;
                try {
                    // Zero turns rotation off and any other value, negative included, turns it on;
                    // e.g. 2.0 adds 2 degrees every two ticks, which is 20 degrees per second.
                    speed = Double.parseDouble(args[2]);
                } catch (NumberFormatException ex) {
                    ColorUtil.send(sender, "<red>Speed must be a number.");
                    return true;
                }
                boolean ok = manager.rotate(args[1], speed);
                ColorUtil.send(sender, ok ? "<green>Rotation updated." : "<red>Display not found.");
            }
            // Unknown subcommands print the full usage list.
            default -> usage(sender);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }

        // Filters subcommand names by the typed prefix; e.g. "de" gives delete and detach.
        if (args.length == 1) {
            return List.of("create", "delete", "move", "attach", "detach", "scale", "rotate").stream()
                    .filter(v -> v.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }

        // Every subcommand except create takes an existing id as its second argument. Stored ids
        // are lowercase, so lowering the prefix lets "Sp" match "spawn".
        if (args.length == 2 && !args[0].equalsIgnoreCase("create")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String id : manager.ids()) {
                if (id.startsWith(prefix)) {
                    out.add(id);
                }
            }
            return out;
        }

        // Materials, hologram ids and numeric arguments get no suggestions.
        return List.of();
    }

    private void usage(CommandSender sender) {
        ColorUtil.send(sender, "<yellow>/display create <id> <material>");
        ColorUtil.send(sender, "<yellow>/display delete <id>");
        ColorUtil.send(sender, "<yellow>/display move <id>");
        ColorUtil.send(sender, "<yellow>/display attach <displayId> <hologramId>");
        ColorUtil.send(sender, "<yellow>/display detach <displayId>");
        ColorUtil.send(sender, "<yellow>/display scale <id> <value>");
        ColorUtil.send(sender, "<yellow>/display rotate <id> <speed>");
    }
}
