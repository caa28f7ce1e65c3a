// Stand-in for the host's Player: an online player, at once an entity, a command sender and an offline-player record.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Date;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Extends LivingEntity directly, unlike Bukkit, where Player is a HumanEntity, the interface that
 * supplies the inventory, cursor, game mode and sleep methods declared here on Player itself.
 */
public interface Player extends LivingEntity, CommandSender, OfflinePlayer, InventoryHolder {
    PermissionAttachment addAttachment(Plugin plugin);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean performCommand(String command);

    void banPlayer(String reason, Date expires, String source, boolean kickPlayer);

    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    GameMode getGameMode();

    void giveExpLevels(int levels);

    int getStatistic(Statistic statistic);

    void incrementStatistic(Statistic statistic);

    boolean isSneaking();

    boolean isSleeping();

    InetSocketAddress getAddress();

    int getPing();

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void wakeup(boolean setSpawnLocation);

    Block getTargetBlockExact(int maxDistance);

    void sendBlockChange(Location location, BlockData data);

    void sendSignChange(Location location, String[] lines);

    void openSign(Sign sign, Side side);
}
