// Stand-in for the host's TextDisplay: a display entity showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setLineWidth(int width);
    void setSeeThrough(boolean seeThrough);
    void setShadowed(boolean shadowed);
    void setDefaultBackground(boolean defaultBackground);
}
