// Stand-in for the host's Display entity: billboard, transformation, brightness, view range, interpolation, glow colour.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    record Brightness(int blockLight, int skyLight) {
        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }

    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    Brightness getBrightness();
    void setBrightness(Brightness brightness);
    float getViewRange();
    void setViewRange(float range);
    int getInterpolationDuration();
    void setInterpolationDuration(int ticks);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
    Color getGlowColorOverride();
    void setGlowColorOverride(Color color);
}
