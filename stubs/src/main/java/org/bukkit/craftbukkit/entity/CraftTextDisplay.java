// Stand-in for the host's text display implementation.
package org.bukkit.craftbukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class CraftTextDisplay extends CraftDisplay implements TextDisplay {
    private Component text = Component.empty();
    private int lineWidth = 200;
    private boolean seeThrough;
    private boolean shadowed;
    private boolean defaultBackground;

    public CraftTextDisplay(CraftWorld world, Location location) {
        super(world, location, EntityType.TEXT_DISPLAY);
    }

    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    @Override public int getLineWidth() { return lineWidth; }
    @Override public void setLineWidth(int width) { this.lineWidth = width; }
    @Override public boolean isSeeThrough() { return seeThrough; }
    @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    @Override public boolean isShadowed() { return shadowed; }
    @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    @Override public boolean isDefaultBackground() { return defaultBackground; }
    @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
}
