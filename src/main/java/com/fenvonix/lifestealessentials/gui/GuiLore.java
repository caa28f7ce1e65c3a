/*
 * Rewrites lore lines so click hints share one wording and start with an icon. polish normalizes
 * the text, checks whether the plain text mentions a click, and puts an icon after any leading
 * color or format codes. The mm overloads parse the result with ColorUtil.mm. For example,
 * "<gray>left click: open" becomes "<gray>Left-click to open" and then "<gray>🖱 Left-click to
 * open".
 */
package com.fenvonix.lifestealessentials.gui;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

public final class GuiLore {

    /**
     * Matches a leading run of MiniMessage tags, § or & codes and whitespace, so the icon goes
     * after the line's styling.
     */
    private static final Pattern LEADING_STYLE = Pattern.compile("^(?:(?:<[^>]+>)|(?:§[0-9A-FK-ORa-fk-or])|(?:&[0-9A-FK-ORa-fk-or])|\\s)+");
    private static final Pattern LEGACY_STYLE = Pattern.compile("(?i)(?:§[0-9A-FK-OR])|(?:&[0-9A-FK-OR])");
    private static final Pattern MINI_STYLE = Pattern.compile("<[^>]+>");

    private GuiLore() {
    }

    public static String polish(String line) {
        // Null and blank lines are returned unchanged, so a null line in a list reaches
        // ColorUtil.mm as null.
        if (line == null || line.isBlank()) {
            return line;
        }

        String normalized = normalizeActionText(line);
        // Lines with no "click", or that already start with an icon, are returned normalized but
        // with no icon added.
        if (!isActionLine(normalized) || hasActionSymbol(normalized)) {
            return normalized;
        }

        String icon = actionIcon(normalized);
        Matcher matcher = LEADING_STYLE.matcher(normalized);
        if (matcher.find()) {
            String prefix = matcher.group();
            String rest = normalized.substring(prefix.length()).stripLeading();
            // A line made only of formatting is left as it is rather than gaining a lone icon.
            if (rest.isEmpty()) {
                return normalized;
            }
            return prefix + icon + " " + rest;
        }

        return icon + " " + normalized;
    }

    public static Component mm(String line) {
        return ColorUtil.mm(polish(line));
    }

    public static List<Component> mm(List<String> lines) {
        List<Component> components = new ArrayList<>();
        // A null list yields an empty list rather than null.
        if (lines == null) {
            return components;
        }
        for (String line : lines) {
            components.add(mm(line));
        }
        return components;
    }

    private static String normalizeActionText(String line) {
        // Arrow glyphs and the spaces after them are removed, "click here to" becomes "Click to",
        // click variants are hyphenated, and a colon after a click word becomes " to ".
        return line
            .replaceAll("[▶►]\\s*", "")
            .replaceAll("(?i)click\\s+here\\s+to", "Click to")
            .replaceAll("(?i)left\\s*-?\\s*click", "Left-click")
            .replaceAll("(?i)right\\s*-?\\s*click", "Right-click")
            .replaceAll("(?i)shift\\s*-?\\s*click", "Shift-click")
            .replaceAll("(?i)(Left-click|Right-click|Shift-click)\\s*:\\s*", "$1 to ");
    }

    private static boolean isActionLine(String line) {
        String plain = stripFormatting(line).toLowerCase(Locale.ROOT);
        return plain.contains("click");
    }

    private static boolean hasActionSymbol(String line) {
        String plain = stripFormatting(line).trim();
        return plain.startsWith("🖱") || plain.startsWith("✨") || plain.startsWith("➤");
    }

    private static String actionIcon(String line) {
        String plain = stripFormatting(line).toLowerCase(Locale.ROOT);
        // Left, right and shift clicks get the mouse icon; a generic hint such as "Click to open"
        // gets the sparkle icon.
        return (plain.contains("left-click") || plain.contains("right-click") || plain.contains("shift-click"))
            ? "🖱"
            : "✨";
    }

    private static String stripFormatting(String input) {
        String withoutLegacy = LEGACY_STYLE.matcher(input).replaceAll("");
        return MINI_STYLE.matcher(withoutLegacy).replaceAll("");
    }
}
