// Stand-in for the host's Color: an RGB colour (glow colours of displays).
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color PURPLE = fromRGB(0x800080);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }


    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
