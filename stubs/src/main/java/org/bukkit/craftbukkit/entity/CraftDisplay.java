// Stand-in for the host's display entity implementation: the transformation; the other display settings are
// set by the plug-in but nothing here reads them back.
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

    public CraftDisplay(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public Transformation getTransformation() { return transformation; }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public void setBillboard(Billboard billboard) { }
    @Override public void setBrightness(Brightness brightness) { }
    @Override public void setViewRange(float range) { }
    @Override public void setInterpolationDuration(int ticks) { }
    @Override public void setInterpolationDelay(int ticks) { }
    @Override public void setGlowColorOverride(Color color) { }
}
