// Stand-in for the host's living entity implementation: health, max health attribute, damage with events, death, AI, potion effects.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected double health;
    private Player killer;
    private boolean ai = true;

    public CraftLivingEntity(CraftWorld world, Location location, EntityType type) {
        this(UUID.randomUUID(), world, location, type);
    }

    public CraftLivingEntity(UUID uuid, CraftWorld world, Location location, EntityType type) {
        super(uuid, world, location, type);
        // Every living entity gets 20 max health and no other attributes here, so other attributes
        // give null; server entities have per-type values, such as 10 for a cow or 100 for an iron
        // golem.
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(Attribute.GENERIC_MAX_HEALTH, 20.0));
        health = 20.0;
    }

    private double maxHealth() { return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue(); }

    @Override public double getHealth() { return Math.min(health, maxHealth()); }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        }
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    // Death of a non-player: EntityDeathEvent, drops fall, the entity leaves its world. CraftPlayer overrides.
    protected void die() {
        // The death event starts with no drops and 0 experience, unlike the server, which fills
        // both from the entity's loot and experience rules.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(), 0);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(location, drop);
        remove();
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public void damage(double amount) {
        applyDamage(new EntityDamageEvent(this, amount));
    }

    @Override
    public void damage(double amount, Entity source) {
        applyDamage(source == null ? new EntityDamageEvent(this, amount) : new EntityDamageByEntityEvent(source, this, amount));
    }

    protected void applyDamage(EntityDamageEvent event) {
        // No damage cooldown applies, so every call lands, whereas the server ignores or reduces
        // hits during the entity's invulnerability ticks.
        if (dead || isInvulnerable()) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Projectile projectile) damager = projectile.getShooter();
            if (damager instanceof Player player) killer = player;
        }
        setHealth(Math.max(0.0, getHealth() - event.getFinalDamage()));
    }

    @Override public Player getKiller() { return killer; }
    protected void setKiller(Player killer) { this.killer = killer; }
    @Override public boolean hasAI() { return ai; }
    @Override public void setAI(boolean ai) { this.ai = ai; }
    private double eyeHeight() { return getType() == EntityType.PLAYER ? 1.62 : getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location eye = getEyeLocation();
        Location target = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector direction = target.toVector().subtract(eye.toVector());
        double distance = direction.length();
        if (distance < 1e-6) return true;
        return getWorld().rayTraceBlocks(eye, direction, distance, FluidCollisionMode.NEVER, true) == null;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // No EntityPotionEffectEvent fires, and effects never expire or act, since nothing here
        // ticks them.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
}
