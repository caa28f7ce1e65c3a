// Stand-in for the host's LivingEntity: an entity with health, attributes, potion effects, AI and a killer.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    void damage(double amount);
    void damage(double amount, Entity source);
    Player getKiller();
    boolean hasAI();
    void setAI(boolean ai);
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
}
