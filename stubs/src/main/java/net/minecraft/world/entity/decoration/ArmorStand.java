// Stand-in for the host's internal armor stand entity, as reached by reflection (hologram packets).
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ArmorStand extends Entity {
    // The host's (level, x, y, z) constructor, which the plug-in looks up; nothing here reads the level or position.
    public ArmorStand(ServerLevel level, double x, double y, double z) {
        super(EntityType.ARMOR_STAND);
    }

    public void setMarker(boolean marker) { getEntityData().set("marker", marker); }
}
