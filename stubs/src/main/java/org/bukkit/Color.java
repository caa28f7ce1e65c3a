// Stand-in for the host's Color: an RGB colour (glow colours of displays).
package org.bukkit;

public final class Color {
    public static final Color AQUA = new Color(0x00FFFF);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
