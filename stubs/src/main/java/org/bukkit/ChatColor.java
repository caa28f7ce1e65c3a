// Stand-in for the host's ChatColor: legacy section-sign colour codes, translating '&' codes and stripping them.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only five of Bukkit's colours are defined here; others such as BLACK, WHITE or BOLD are
     * absent.
     */
    BLUE('9'), GREEN('a'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e');

    private static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
