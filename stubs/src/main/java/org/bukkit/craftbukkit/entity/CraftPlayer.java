// Stand-in for the host's player: permissions, inventories, commands, chat, death, and a record of what it was sent.
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftPlayer extends CraftLivingEntity implements Player {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final CraftServer server;
    private final String name;
    private final boolean playedBefore;
    private boolean op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, Component.text("Ender Chest"));
    private final InventoryView ownView =
            new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, Component.text("Crafting")), inventory, this,
                    Component.text("Crafting"));
    private InventoryView openView;
    private Scoreboard scoreboard;
    /**
     * Fixed at survival with no setter here; on the server the game mode changes and is reported
     * as it is.
     */
    private final GameMode gameMode = GameMode.SURVIVAL;
    private int level;
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private boolean sleeping;
    private boolean sneaking;
    private ServerPlayer handle;
    private final InetSocketAddress address;
    private Sign openSign;
    private final Set<UUID> invertedVisibility = new HashSet<>();

    private final List<String> messages = new ArrayList<>();
    private final List<Component> messageComponents = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> subtitles = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private String kickReason;

    public CraftPlayer(CraftServer server, UUID id, String name, Location location, CraftPlayer previous) {
        super(id, (CraftWorld) location.getWorld(), location, EntityType.PLAYER);
        this.server = server;
        this.name = name;
        this.playedBefore = previous != null;
        this.address = new InetSocketAddress("127.0.0." + (1 + Math.floorMod(id.hashCode(), 250)), 25565);
        if (previous != null) {
            inventory.setContents(previous.inventory.getContents());
            inventory.setHeldItemSlot(previous.inventory.getHeldItemSlot());
            enderChest.setContents(previous.enderChest.getContents());
            statistics.putAll(previous.statistics);
            op = previous.op;
            level = previous.level;
            health = previous.health;
        }
    }

    // ---- identity

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(getUniqueId());
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore || !isOnline(); // once logged out, this record is of someone who has played here
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public int getPing() {
        // Always 0 here; the server reports the measured latency of the connection.
        return 0;
    }

    public ServerPlayer getHandle() {
        if (handle == null) {
            handle = new ServerPlayer(this);
        }
        return handle;
    }

    // ---- permissions

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        // The plugin argument is neither checked nor stored; Bukkit refuses an attachment for a
        // plugin that is not enabled.
        PermissionAttachment attachment = new PermissionAttachment(attachments::remove);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(node);
            if (value != null) {
                return value;
            }
        }
        return server.getPluginManager().defaultPermission(node, op);
    }

    // ---- text sent to the player, recorded as plain text

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        messageComponents.add(message);
        messages.add(PLAIN.serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(PLAIN.serialize(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out times are ignored; only the text is recorded.
        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
        titles.add(PLAIN.serialize(legacy.deserialize(title == null ? "" : title)));
        subtitles.add(PLAIN.serialize(legacy.deserialize(subtitle == null ? "" : subtitle)));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's name is kept; location, volume and pitch are dropped and nothing is
        // played.
        sounds.add(sound.name());
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound.name());
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Component> getMessageComponents() {
        return messageComponents;
    }

    public List<String> getActionBars() {
        return actionBars;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }

    public List<String> getSounds() {
        return sounds;
    }

    public void clearMessages() {
        messages.clear();
        messageComponents.clear();
        actionBars.clear();
        titles.clear();
        subtitles.clear();
        sounds.clear();
    }

    // ---- what the player types

    /** The player types a line: "/..." is a command (after PlayerCommandPreprocessEvent), anything else is chat. */
    public void chat(String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.dispatchCommand(this, event.getMessage().substring(1));
            }
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        // The event is fired on the calling thread and rendered with the plain name; the server
        // fires AsyncChatEvent off the main thread and renders with the player's display name.
        AsyncChatEvent event = new AsyncChatEvent(this, viewers, Component.text(text));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(this, Component.text(name), event.message(), viewer));
        }
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- movement

    @Override
    public boolean teleport(Location location) {
        return !isDead() && moveThrough(new PlayerTeleportEvent(this, getLocation(), location.clone()));
    }

    /** No listener reads the cause, so every cause teleports alike. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(location);
    }

    /** The player walks to a location: PlayerMoveEvent, then the move unless cancelled (then they stay). */
    public boolean move(Location to) {
        return moveThrough(new PlayerMoveEvent(this, getLocation(), to.clone()));
    }

    /** Fires the move (or teleport) event, then moves unless cancelled; PlayerChangedWorldEvent on a new world. */
    private boolean moveThrough(PlayerMoveEvent event) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        World from = getWorld();
        super.teleport(event.getTo());
        if (from != event.getTo().getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** Velocity given to a player reaches the client through PlayerVelocityEvent, which may cancel or change it. */
    @Override
    public void setVelocity(Vector velocity) {
        PlayerVelocityEvent event = new PlayerVelocityEvent(this, velocity.clone());
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            super.setVelocity(event.getVelocity());
        }
    }

    /** The player clicks (air or a block) with the item in the main hand. */
    public PlayerInteractEvent interact(Action action, Block block) {
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        // A clicked block always reports its top face here; the server reports the face that was
        // actually clicked.
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, hand, block,
                block == null ? null : BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** The player scrolls to another hotbar slot (PlayerItemHeldEvent; stays on the old slot if cancelled). */
    public boolean selectSlot(int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, slot);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        inventory.setHeldItemSlot(slot);
        return true;
    }

    /** The player right-clicks a bed: allowed at night or in a thunderstorm; sleeps unless the event is cancelled. */
    public boolean sleep(Block bed) {
        long time = getWorld().getTime();
        // Only the time and thunder are checked; the server also refuses for a bed too far away,
        // nearby monsters or the wrong dimension, with other BedEnterResult values.
        boolean night = (time >= 12542 && time <= 23459) || getWorld().isThundering();
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(this, bed,
                night ? PlayerBedEnterEvent.BedEnterResult.OK : PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
            return false;
        }
        sleeping = true;
        return true;
    }

    /** The player holds down or lets go of the sneak key. */
    public void sneak(boolean held) {
        sneaking = held;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    // ---- what only the client would show (its clock, fake blocks and sign text): no client here; hidden entities are kept

    @Override
    public void setPlayerTime(long time, boolean relative) {
    }

    @Override
    public void resetPlayerTime() {
    }

    // As the host: hiding or showing flips an entity away from its visible-by-default setting for this player.
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        // The plugin is ignored, so one show undoes a hide from any plugin; the server keeps hides
        // per plugin and shows the entity again only when every hiding plugin has shown it.
        if (entity.isVisibleByDefault()) invertedVisibility.add(entity.getUniqueId());
        else invertedVisibility.remove(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        if (entity.isVisibleByDefault()) invertedVisibility.remove(entity.getUniqueId());
        else invertedVisibility.add(entity.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() != invertedVisibility.contains(entity.getUniqueId());
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
    }

    @Override
    public void sendSignChange(Location location, String[] lines) {
    }

    @Override
    public void wakeup(boolean setSpawnLocation) {
        sleeping = false;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
        return hit == null ? null : hit.getHitBlock();
    }

    // ---- the sign editor

    @Override
    public void openSign(Sign sign, Side side) {
        // The side is dropped; typeSign always writes the front, where the server edits the side
        // that was opened.
        openSign = sign;
    }

    /** The player finishes editing the open sign: SignChangeEvent, then (unless cancelled) the lines are written. */
    public boolean typeSign(String... lines) {
        Sign sign = openSign;
        openSign = null;
        List<Component> components = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            components.add(Component.text(i < lines.length ? lines[i] : ""));
        }
        SignChangeEvent event = new SignChangeEvent(sign.getBlock(), this, components, Side.FRONT);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (sign.getBlock().getState() instanceof Sign current) {
            for (int i = 0; i < 4; i++) {
                current.getSide(Side.FRONT).line(i, event.line(i));
            }
            current.update();
        }
        return true;
    }

    // ---- life and death

    @Override
    protected void die() {
        dead = true;
        Player killer = getKiller();
        String deathMessage = killer != null ? name + " was slain by " + killer.getName() : name + " died";
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(100, level * 7), deathMessage);
        server.getPluginManager().callEvent(event);
        incrementStatistic(Statistic.DEATHS);
        if (killer != null) {
            killer.incrementStatistic(Statistic.PLAYER_KILLS);
        }
        Component message = event.deathMessage();
        if (message != null && !PLAIN.serialize(message).isEmpty()) {
            server.broadcast(message);
        }
        inventory.clear();
        for (ItemStack drop : event.getDrops()) {
            getWorld().dropItemNaturally(getLocation(), drop);
        }
        level = 0;
        closeInventory(InventoryCloseEvent.Reason.DEATH);
        // Respawns at once while online; on the server the player stays on the death screen until
        // the client asks to respawn.
        if (isOnline()) {
            respawn();
        }
    }

    /** The player clicks "Respawn": PlayerRespawnEvent, then back alive at the event's respawn location. */
    private void respawn() {
        if (!isDead()) {
            return;
        }
        // Always the default world's spawn; the server starts from the player's bed or respawn
        // anchor when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.getDefaultWorld().getSpawnLocation());
        server.getPluginManager().callEvent(event);
        dead = false;
        setKiller(null);
        health = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        super.teleport(event.getRespawnLocation());
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        openView = new InventoryView(top, inventory, this, top.title());
        top.getViewers().add(this);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open view for a reason; {@code Reason.PLAYER} is the player pressing Escape. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
        view.getTopInventory().getViewers().remove(this);
        if (openView == view) {
            openView = null;
        }
        ItemStack cursor = view.getCursor();
        if (cursor != null) {
            view.setCursor(null);
            for (ItemStack rest : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), rest);
            }
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack cursor = getOpenInventory().getCursor();
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        getOpenInventory().setCursor(item == null || item.getType().isAir() ? null : item);
    }

    public void click(int rawSlot) {
        click(rawSlot, ClickType.LEFT);
    }

    /** The player clicks a raw slot of the open view: InventoryClickEvent, then (unless cancelled) the plain move. */
    public void click(int rawSlot, ClickType type) {
        InventoryView view = getOpenInventory();
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        InventoryAction action;
        // Only left, right and shift clicks are modelled; a number-key, drop or double click gets
        // a pickup, place, swap or NOTHING action here, not the server's hotbar, drop or collect
        // actions.
        if (type.isShiftClick()) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (cursor == null) {
            action = current == null ? InventoryAction.NOTHING
                    : type.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (current == null) {
            action = type.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else if (current.isSimilar(cursor)) {
            action = type.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || getOpenInventory() != view) {
            return;
        }
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory target = view.getInventory(rawSlot) == view.getTopInventory()
                        ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, null);
                Map<Integer, ItemStack> rest = target.addItem(current);
                view.setItem(rawSlot, rest.isEmpty() ? null : rest.get(0));
            }
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(take);
                view.setCursor(taken);
                ItemStack left = current.clone();
                left.setAmount(current.getAmount() - take);
                view.setItem(rawSlot, left.getAmount() > 0 ? left : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = current == null ? 0 : current.getAmount();
                int max = cursor.getMaxStackSize();
                int move = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), max - have);
                ItemStack placed = cursor.clone();
                placed.setAmount(have + move);
                view.setItem(rawSlot, placed);
                ItemStack left = cursor.clone();
                left.setAmount(cursor.getAmount() - move);
                view.setCursor(left.getAmount() > 0 ? left : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            default -> {
            }
        }
    }

    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null) {
            scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        }
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    // ---- game state

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void incrementStatistic(Statistic statistic) {
        statistics.merge(statistic, 1, Integer::sum);
    }

    /** Called by the server each tick while online. */
    public void tickPlayTime() {
        incrementStatistic(Statistic.PLAY_ONE_MINUTE);
    }

    // ---- leaving

    public void kick(Component reason) {
        if (!isOnline()) {
            return;
        }
        PlayerKickEvent event = new PlayerKickEvent(this, reason,
                Component.text(name + " left the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        kickReason = event.reason() == null ? "" : PLAIN.serialize(event.reason());
        disconnect(event.leaveMessage());
    }

    /** Why the player was last kicked (plain text), or null. */
    public String getKickReason() {
        return kickReason;
    }

    @Override
    public void banPlayer(String reason, Date expires, String source, boolean kickPlayer) {
        // The source argument is not stored.
        server.ban(getUniqueId(), reason, expires);
        if (kickPlayer) {
            kick(LegacyComponentSerializer.legacySection().deserialize(reason == null ? "" : reason));
        }
    }

    @Override
    public boolean isBanned() {
        return server.isBanned(getUniqueId());
    }

    /** The connection ends: PlayerQuitEvent (its message broadcast), the open view closes, the player goes offline. */
    public void disconnect(Component quitMessage) {
        if (!isOnline()) {
            return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(this, quitMessage);
        server.getPluginManager().callEvent(event);
        closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        server.removeOnline(this);
        ((CraftWorld) getWorld()).removeEntity(this);
        if (event.quitMessage() != null) {
            server.broadcast(event.quitMessage());
        }
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
