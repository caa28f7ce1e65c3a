// Stand-in for the host's CreatureSpawner block state; nothing reads back the spawned type.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    public CreatureSpawner(Block block, Material type) {
        super(block, type);
    }

    public void setSpawnedType(EntityType spawnedType) { }
}
