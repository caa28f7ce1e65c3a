// Stand-in for the host's Display entity: billboard, transformation, brightness, view range, interpolation, glow colour.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * There is no range check here, unlike Bukkit, which throws for light levels outside 0 to 15.
     */
    record Brightness(int blockLight, int skyLight) { }

    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setViewRange(float range);
    void setInterpolationDuration(int ticks);
    void setInterpolationDelay(int ticks);
    void setGlowColorOverride(Color color);
}
