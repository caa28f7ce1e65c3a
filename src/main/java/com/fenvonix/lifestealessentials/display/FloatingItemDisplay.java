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
    private final Set<UUID> viewers;
    private final transient Set<UUID> visibleViewers;
    private String requiredPermission;

    private DisplayAttachment attachment;
    private transient ItemDisplay entity;
    private transient float currentYaw;

    public FloatingItemDisplay(String key, Location baseLocation, ItemStack item,
                               float scale, boolean rotate, double rotationSpeed, boolean glowing) {
        this.key = key; this.id = UUID.randomUUID();
        this.baseLocation = baseLocation;
        this.item = item;
        this.scale = scale;
        this.rotate = rotate;
        this.rotationSpeed = rotationSpeed;
        this.glowing = glowing;
        this.billboard = Display.Billboard.CENTER;
        this.global = true;
        this.viewers = ConcurrentHashMap.newKeySet();
        this.visibleViewers = ConcurrentHashMap.newKeySet();
    }

    public String getKey() { return key; }
    public UUID getId() { return id; }

    public Location getBaseLocation() { return baseLocation; }
    public void setBaseLocation(Location l) { this.baseLocation = l; }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = Math.max(0.1f, scale); }

    public boolean isRotate() { return rotate; }
    public void setRotate(boolean rotate) { this.rotate = rotate; }

    public double getRotationSpeed() { return rotationSpeed; }
    public void setRotationSpeed(double s) { this.rotationSpeed = s; }

    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public Display.Billboard getBillboard() { return billboard; }
    public void setBillboard(Display.Billboard b) { this.billboard = b == null ? Display.Billboard.CENTER : b; }

    public boolean isGlobal() { return global; }
    public void setGlobal(boolean global) { this.global = global; }

    public Set<UUID> getViewers() { return viewers; }

    public String getRequiredPermission() { return requiredPermission; }
    public void setRequiredPermission(String p) { this.requiredPermission = p; }

    public Set<UUID> getVisibleViewers() { return visibleViewers; }

    public boolean isAttachedToHologram() {
        return attachment != null && attachment.getHologramId() != null && !attachment.getHologramId().isBlank();
    }

    public DisplayAttachment getAttachment() { return attachment; }
    public void setAttachment(DisplayAttachment a) { this.attachment = a; }

    public ItemDisplay getEntity() { return entity; }
    public void setEntity(ItemDisplay e) { this.entity = e; }
    public float getCurrentYaw() { return currentYaw; }
    public void setCurrentYaw(float yaw) { this.currentYaw = yaw; }
}
