// Stand-in for the host's text display implementation: its text; the text style settings are set by the plug-in
// but nothing here reads them back.
package org.bukkit.craftbukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class CraftTextDisplay extends CraftDisplay implements TextDisplay {
    private Component text = Component.empty();

    public CraftTextDisplay(CraftWorld world, Location location) {
        super(world, location, EntityType.TEXT_DISPLAY);
    }

    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    @Override public void setLineWidth(int width) { }
    @Override public void setSeeThrough(boolean seeThrough) { }
    @Override public void setShadowed(boolean shadowed) { }
    @Override public void setDefaultBackground(boolean defaultBackground) { }
}
