// Stand-in for the host's world implementation: sparse blocks, loaded chunks, entities, time and weather, plus test helpers.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.entity.CraftArmorStand;
import org.bukkit.craftbukkit.entity.CraftBoss;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftItemDisplay;
import org.bukkit.craftbukkit.entity.CraftMob;
import org.bukkit.craftbukkit.entity.CraftProjectile;
import org.bukkit.craftbukkit.entity.CraftTameable;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.craftbukkit.entity.CraftVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftWorld implements World {
    private static final Map<Class<?>, EntityType> TYPE_BY_CLASS = Map.of(
            ItemDisplay.class, EntityType.ITEM_DISPLAY, TextDisplay.class, EntityType.TEXT_DISPLAY);

    private final String name;
    private final UUID uid;
    private final Map<Long, Map<Integer, BlockState>> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new LinkedHashSet<>();
    private final Map<Long, List<Entity>> storedEntities = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final ServerLevel handle = new ServerLevel();
    private final Location spawnLocation;
    private long fullTime;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;

    public CraftWorld(String name) {
        this.name = name;
        // The UID is derived from the name, so it is the same each run, unlike a server world,
        // whose UID is stored with the world's files.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Spawn is fixed at 0.5, 64, 0.5 and never moves, unlike a server world, whose spawn comes
        // from its saved level data.
        this.spawnLocation = new Location(this, 0.5, 64, 0.5);
    }

    public ServerLevel getHandle() { return handle; }
    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)); }
    /**
     * The environment is always NORMAL and the height range is fixed, whatever the name; a server
     * world's dimension sets both.
     */
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public Location getSpawnLocation() { return spawnLocation.clone(); }

    @Override public long getTime() { return fullTime % 24000L; }
    @Override public void setTime(long time) { fullTime += Math.floorMod(time - fullTime, 24000L); }
    @Override public long getFullTime() { return fullTime; }
    @Override public void setFullTime(long time) { fullTime = time; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    @Override public void setThunderDuration(int ticks) { thunderDuration = ticks; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }

    // One server tick: the day advances and weather counts down.
    public void tick() {
        fullTime++;
        if (weatherDuration > 0 && --weatherDuration == 0) storm = !storm;
        if (thunderDuration > 0 && --thunderDuration == 0) thundering = !thundering;
    }

    // ---- blocks ----

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }
    private static int inChunkKey(int x, int y, int z) { return ((y + 2048) << 8) | ((x & 15) << 4) | (z & 15); }

    public BlockState stateAt(int x, int y, int z) {
        Map<Integer, BlockState> chunk = blocks.get(chunkKey(x >> 4, z >> 4));
        BlockState state = chunk == null ? null : chunk.get(inChunkKey(x, y, z));
        // A block that was never set reads as air, because nothing here generates terrain as a
        // server world does.
        return state != null ? state : BlockState.create(new Block(this, x, y, z), Material.AIR);
    }

    public void putState(BlockState state) {
        Block b = state.getBlock();
        Map<Integer, BlockState> chunk = blocks.computeIfAbsent(chunkKey(b.getX() >> 4, b.getZ() >> 4), k -> new HashMap<>());
        if (state.getType().isAir()) chunk.remove(inChunkKey(b.getX(), b.getY(), b.getZ()));
        else chunk.put(inChunkKey(b.getX(), b.getY(), b.getZ()), state);
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    // ---- chunks ----

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new Chunk(this, x, z);
    }

    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }

    // Loads a chunk: its stored entities come back and ChunkLoadEvent fires. No-op when already loaded.
    public void loadChunk(int x, int z) {
        if (!loadedChunks.add(chunkKey(x, z))) return;
        List<Entity> stored = storedEntities.remove(chunkKey(x, z));
        if (stored != null) entities.addAll(stored);
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
    }

    // Unloads a chunk: ChunkUnloadEvent fires, then persistent entities in it are stored with it and the rest removed.
    public void unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return;
        Chunk chunk = new Chunk(this, x, z);
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        loadedChunks.remove(chunkKey(x, z));
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) continue;
            entities.remove(entity);
            if (entity.isPersistent()) storedEntities.computeIfAbsent(chunkKey(x, z), k -> new ArrayList<>()).add(entity);
        }
    }

    // ---- entities ----

    public void addEntity(Entity entity) {
        entities.add(entity);
        getChunkAt(entity.getLocation());
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }
    public boolean hasEntity(Entity entity) { return entities.contains(entity); }

    private CraftEntity create(Location at, EntityType type) {
        return switch (type) {
            case ARMOR_STAND -> new CraftArmorStand(this, at);
            case ITEM_DISPLAY -> new CraftItemDisplay(this, at);
            case TEXT_DISPLAY -> new CraftTextDisplay(this, at);
            case VILLAGER -> new CraftVillager(this, at);
            case WOLF, CAT -> new CraftTameable(this, at, type);
            case ENDER_DRAGON, WITHER -> new CraftBoss(this, at, type);
            case ARROW -> new CraftProjectile(this, at, type);
            case ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, BLAZE, IRON_GOLEM, COW, PIG, SHEEP, CHICKEN -> new CraftMob(this, at, type);
            case PLAYER, ITEM -> throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        };
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        EntityType entityType = TYPE_BY_CLASS.get(type);
        // Only ItemDisplay and TextDisplay classes can be spawned this way; the real world accepts
        // any spawnable entity class.
        if (entityType == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T entity = type.cast(create(location, entityType));
        function.accept(entity);
        add(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        CraftEntity entity = create(location, type);
        add(entity);
        return entity;
    }

    // Spawning: CreatureSpawnEvent for living entities; a cancelled spawn leaves the entity dead, outside the world.
    private void add(Entity entity) {
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                ((CraftEntity) entity).remove();
                return;
            }
        }
        addEntity(entity);
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) if (type.isInstance(entity)) result.add(type.cast(entity));
        return result;
    }

    @Override public List<LivingEntity> getLivingEntities() { return new ArrayList<>(getEntitiesByClass(LivingEntity.class)); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(getEntitiesByClass(Player.class)); }

    public Item dropItem(Location location, ItemStack item) {
        CraftItem dropped = new CraftItem(this, location, item.clone());
        // No ItemSpawnEvent fires for the dropped item here, unlike the server, which fires one
        // when an item entity enters the world.
        addEntity(dropped);
        return dropped;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, with no random offset or velocity as the
        // server's dropItemNaturally adds.
        return dropItem(location, item);
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector point = start.toVector();
        // Points are sampled every 0.05 blocks and whole block cells are tested, where the server
        // traces each block's exact collision shape, so thin blocks and clipped corners can give
        // other results; any fluid counts under SOURCE_ONLY too.
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05, point.add(step)) {
            Block block = getBlockAt((int) Math.floor(point.getX()), (int) Math.floor(point.getY()), (int) Math.floor(point.getZ()));
            Material type = block.getType();
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            boolean hit = fluid ? fluidCollisionMode != FluidCollisionMode.NEVER
                    : !type.isAir() && (type.isSolid() || !ignorePassableBlocks);
            if (hit) return new RayTraceResult(block);
        }
        return null;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        double range = Math.max(16.0, 16.0 * volume);
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range) {
                player.playSound(location, sound, category, volume, pitch);
            }
        }
    }

    // ---- host helpers for tests: a player acting on blocks and items ----

    // A player breaks a block: BlockBreakEvent; unless cancelled the block becomes air and its drops fall.
    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand(), player);
            drops.forEach(drop -> dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop));
            block.setType(Material.AIR);
        }
        return event;
    }

    // A player places the item in their main hand at a block: BlockPlaceEvent; unless cancelled the block is set and one item is used.
    public BlockPlaceEvent placeBlock(Player player, Block block, Material type) {
        BlockState replaced = block.getState();
        block.setType(type);
        ItemStack hand = player.getInventory().getItemInMainHand();
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
        } else if (hand != null && hand.getType() == type && hand.getAmount() > 0) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return event;
    }

    @Override
    public String toString() { return "CraftWorld{name=" + name + "}"; }
}
