// Stand-in for the host's PlayerDeathEvent: a player died; death message (Component or legacy text), drops.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks Bukkit's keep-inventory, keep-level and new-experience settings.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        setDeathMessage(deathMessage);
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
    public String getDeathMessage() { return deathMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(deathMessage); }
    public void setDeathMessage(String message) { deathMessage = message == null ? null : LegacyComponentSerializer.legacySection().deserialize(message); }
}
