// Stand-in for the host's display entity implementation: the shared display properties.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class CraftDisplay extends CraftEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float viewRange = 1.0f;
    private int interpolationDuration;
    private int interpolationDelay;
    private Color glowColorOverride;

    public CraftDisplay(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public Transformation getTransformation() { return transformation; }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    @Override public Brightness getBrightness() { return brightness; }
    @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    @Override public float getViewRange() { return viewRange; }
    @Override public void setViewRange(float range) { this.viewRange = range; }
    @Override public int getInterpolationDuration() { return interpolationDuration; }
    @Override public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    @Override public int getInterpolationDelay() { return interpolationDelay; }
    @Override public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    @Override public Color getGlowColorOverride() { return glowColorOverride; }
    @Override public void setGlowColorOverride(Color color) { this.glowColorOverride = color; }
}
