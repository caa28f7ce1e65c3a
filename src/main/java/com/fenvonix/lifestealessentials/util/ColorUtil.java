/*
 * Turns chat text into Adventure Components. Legacy & and § codes are first rewritten as
 * MiniMessage tags, then the whole string is parsed by MiniMessage, so both styles can be mixed in
 * one message. send drops the message when either the receiver or the text is null.
 */
package com.fenvonix.lifestealessentials.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;

public final class ColorUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    // &#RRGGBB, §x§R§R§G§G§B§B (and the & form), or a single §/& code.
    private static final Pattern LEGACY = Pattern.compile(
            "(?i)[&§]#([0-9a-f]{6})|[&§]x((?:[&§][0-9a-f]){6})|[&§]([0-9a-fk-or])");
    /**
     * Indexed by the hex value of a legacy colour code: '0' is black and 'f' is white.
     */
    private static final String[] COLORS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    private ColorUtil() {
    }

    public static Component mm(String input) {
        if (input == null || input.isEmpty()) {
            return Component.empty();
        }
        // Turns the two characters backslash and n into a real line break before parsing.
        return MINI.deserialize(legacyToMini(input.replace("\\n", "\n")));
    }

    public static void send(CommandSender sender, String message) {
        if (sender == null || message == null) {
            return;
        }
        sender.sendMessage(mm(message));
    }

    /**
     * Rewrites legacy colour codes as MiniMessage tags. As in the legacy format, a colour code ends the
     * decorations that legacy codes opened before it; MiniMessage tags written by hand are left alone.
     */
    private static String legacyToMini(String input) {
        // Text with no & or § skips the regex entirely.
        if (input.indexOf('&') < 0 && input.indexOf('§') < 0) {
            return input;
        }
        Matcher matcher = LEGACY.matcher(input);
        StringBuilder out = new StringBuilder(input.length() + 16);
        Deque<String> openDecorations = new ArrayDeque<>();
        int last = 0;
        while (matcher.find()) {
            out.append(input, last, matcher.start());
            last = matcher.end();
            String hex = matcher.group(1);
            if (hex == null && matcher.group(2) != null) {
                // Strips the code prefixes from the x form: "&x&f&f&0&0&0&0" gives "ff0000", which
                // is then written as <#FF0000>.
                hex = matcher.group(2).replaceAll("[&§]", "");
            }
            if (hex != null) {
                closeAll(out, openDecorations);
                out.append("<#").append(hex.toUpperCase(Locale.ROOT)).append('>');
                continue;
            }
            char code = Character.toLowerCase(matcher.group(3).charAt(0));
            // With radix 16, the codes 0-9 and a-f give 0 to 15 and are treated as colours. The
            // other codes give -1 and fall through to the decorations. For example, 'c' gives 12,
            // which is red.
            int colorIndex = Character.digit(code, 16);
            if (colorIndex >= 0) {
                closeAll(out, openDecorations);
                out.append('<').append(COLORS[colorIndex]).append('>');
                continue;
            }
            String decoration = switch (code) {
                case 'k' -> "obfuscated";
                case 'l' -> "bold";
                case 'm' -> "strikethrough";
                case 'n' -> "underlined";
                case 'o' -> "italic";
                default -> null;
            };
            // Only 'r' reaches this branch. The decoration stack is cleared without writing
            // closing tags, because <reset> already ends them.
            if (decoration == null) {
                openDecorations.clear();
                out.append("<reset>");
            } else {
                // Pushed so closeAll can close decorations in reverse order. For example,
                // "&lHi&cX" becomes "<bold>Hi</bold><red>X".
                openDecorations.push(decoration);
                out.append('<').append(decoration).append('>');
            }
        }
        // Copies any text after the last code unchanged.
        out.append(input, last, input.length());
        return out.toString();
    }

    private static void closeAll(StringBuilder out, Deque<String> openDecorations) {
        while (!openDecorations.isEmpty()) {
            out.append("</").append(openDecorations.pop()).append('>');
        }
    }
}
