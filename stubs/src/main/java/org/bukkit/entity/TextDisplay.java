// Stand-in for the host's TextDisplay: a display entity showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    int getLineWidth();
    void setLineWidth(int width);
    boolean isSeeThrough();
    void setSeeThrough(boolean seeThrough);
    boolean isShadowed();
    void setShadowed(boolean shadowed);
    boolean isDefaultBackground();
    void setDefaultBackground(boolean defaultBackground);
}
