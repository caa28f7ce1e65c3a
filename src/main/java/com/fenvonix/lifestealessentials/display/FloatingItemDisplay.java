/*
 * Mutable model of one floating item: a caller-given key, a random id, a base location and item,
 * render options (scale, rotation, glow, billboard), and visibility rules made of a global flag,
 * an explicit viewer set and an optional permission. Transient fields hold runtime state: the
 * spawned ItemDisplay, its current yaw, and the players currently seeing it. An optional
 * attachment ties it to a hologram. Both UUID sets are concurrent key sets returned live, so
 * callers change them in place rather than through setters.
 */
package com.fenvonix.lifestealessentials.display;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class FloatingItemDisplay {
    private final String key;
    private final UUID id;
    private Location baseLocation;
    private ItemStack item;
    private float scale;
    private boolean rotate;
    private double rotationSpeed;
    private boolean glowing;
    private Display.Billboard billboard;
    private boolean global;
    /**
     * Players explicitly allowed to see the display; kept apart from visibleViewers, which tracks
     * who is currently shown the entity.
     */
    private final Set<UUID> viewers;
    private final transient Set<UUID> visibleViewers;
    private String requiredPermission;

    private DisplayAttachment attachment;
    /**
     * Null until an entity is set; it is transient along with yaw and visibleViewers, so it is
     * runtime-only state.
     */
    private transient ItemDisplay entity;
    private transient float currentYaw;

    public FloatingItemDisplay(String key, Location baseLocation, ItemStack item,
                               float scale, boolean rotate, double rotationSpeed, boolean glowing) {
        // The id is a fresh random UUID for every construction, so only the key is stable across
        // rebuilt instances.
        this.key = key; this.id = UUID.randomUUID();
        this.baseLocation = baseLocation;
        this.item = item;
        this.scale = scale;
        this.rotate = rotate;
        this.rotationSpeed = rotationSpeed;
        this.glowing = glowing;
        // New displays face the viewer on the CENTER billboard and are global, so everyone can see
        // them until setGlobal(false) is called.
        this.billboard = Display.Billboard.CENTER;
        this.global = true;
        // Concurrent key sets let several threads add and remove players without outside locking.
        this.viewers = ConcurrentHashMap.newKeySet();
        this.visibleViewers = ConcurrentHashMap.newKeySet();
    }

    public String getKey() { return key; }
    public UUID getId() { return id; }

    public Location getBaseLocation() { return baseLocation; }
    public void setBaseLocation(Location baseLocation) { this.baseLocation = baseLocation; }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    public float getScale() { return scale; }
    /**
     * Only this setter clamps the scale, raising anything below 0.1 to 0.1 (0 becomes 0.1). The
     * constructor keeps its argument as given.
     */
    public void setScale(float scale) { this.scale = Math.max(0.1f, scale); }

    public boolean isRotate() { return rotate; }
    public void setRotate(boolean rotate) { this.rotate = rotate; }

    public double getRotationSpeed() { return rotationSpeed; }
    public void setRotationSpeed(double rotationSpeed) { this.rotationSpeed = rotationSpeed; }

    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public Display.Billboard getBillboard() { return billboard; }
    /**
     * A null billboard falls back to CENTER, so the field is never null.
     */
    public void setBillboard(Display.Billboard billboard) { this.billboard = billboard == null ? Display.Billboard.CENTER : billboard; }

    public boolean isGlobal() { return global; }
    public void setGlobal(boolean global) { this.global = global; }

    public Set<UUID> getViewers() { return viewers; }

    public String getRequiredPermission() { return requiredPermission; }
    public void setRequiredPermission(String requiredPermission) { this.requiredPermission = requiredPermission; }

    public Set<UUID> getVisibleViewers() { return visibleViewers; }

    public boolean isAttachedToHologram() {
        // The display counts as attached only with a non-null, non-blank hologram id; an
        // attachment with an id of spaces counts as unattached.
        return attachment != null && attachment.getHologramId() != null && !attachment.getHologramId().isBlank();
    }

    public DisplayAttachment getAttachment() { return attachment; }
    public void setAttachment(DisplayAttachment attachment) { this.attachment = attachment; }

    public ItemDisplay getEntity() { return entity; }
    public void setEntity(ItemDisplay entity) { this.entity = entity; }
    public float getCurrentYaw() { return currentYaw; }
    public void setCurrentYaw(float yaw) { this.currentYaw = yaw; }
}
