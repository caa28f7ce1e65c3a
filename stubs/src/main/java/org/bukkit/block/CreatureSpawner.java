// Stand-in for the host's CreatureSpawner block state: the entity type it spawns.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;

    public CreatureSpawner(Block block, Material type) {
        super(block, type);
    }

    @Override
    public CreatureSpawner copy() {
        CreatureSpawner copy = new CreatureSpawner(block, type);
        copy.spawnedType = spawnedType;
        return copy;
    }

    public EntityType getSpawnedType() { return spawnedType; }
    public void setSpawnedType(EntityType spawnedType) { this.spawnedType = spawnedType; }
}
