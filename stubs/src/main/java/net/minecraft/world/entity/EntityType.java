// Stand-in for the host's internal entity type registry entry, as reached by reflection (hologram packets).
package net.minecraft.world.entity;

public final class EntityType {
    public static final EntityType ARMOR_STAND = new EntityType("armor_stand");

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
