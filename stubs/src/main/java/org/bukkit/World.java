// Stand-in for the host's World: blocks, chunks, entities, time and weather of one world.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    /**
     * Bukkit's Environment also has NETHER, THE_END and CUSTOM; this stub has only NORMAL.
     */
    enum Environment { NORMAL }

    String getName();
    UUID getUID();
    NamespacedKey getKey();
    Environment getEnvironment();
    Location getSpawnLocation();
    long getTime();
    void setTime(long time);
    long getFullTime();
    void setFullTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setWeatherDuration(int ticks);
    void setThunderDuration(int ticks);
    int getMinHeight();
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    boolean isChunkLoaded(int x, int z);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    List<Player> getPlayers();
    Item dropItemNaturally(Location location, ItemStack item);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
