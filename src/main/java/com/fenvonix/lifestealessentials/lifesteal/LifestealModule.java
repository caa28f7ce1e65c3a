/*
 * Uses each player's base max health as their lives in a lifesteal game. A player kill moves
 * health from the victim to the killer up to a cap, and any gain that does not fit drops as heart
 * items. Players can also withdraw hearts as items and right-click them to gain them back, and
 * reaching zero bans the player for a time that depends on rank. All amounts are health points,
 * two per heart. Stored values are applied on enable and on join and saved on quit and on disable,
 * using the player data database when present and data/playerdata.yml otherwise.
 */
package com.fenvonix.lifestealessentials.lifesteal;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.rank.PlayerRank;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class LifestealModule extends AbstractModule implements Listener {
    private FileConfiguration cfg;
    private double stealAmount;
    private double maxHearts;
    private boolean banOnZero;
    private int zeroHeartBanDays;
    private CurrencyManager currencyManager;
    private PlayerDataDatabase playerDataDatabase;
    private RankModule rankModule;
    private String pvpDeathMessage;
    private double pvpKillCoins;

    public LifestealModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "lifesteal";
    }

    @Override
    protected void onEnable() {
        cfg = configManager.get("lifesteal.yml");
        // Config values are in hearts and are doubled here; e.g. steal-hearts 1 and max-hearts 20
        // become 2 and 40 health points.
        stealAmount = cfg.getDouble("steal-hearts", 1D) * 2;
        maxHearts = cfg.getDouble("max-hearts", 20D) * 2;
        banOnZero = cfg.getBoolean("ban-on-zero", true);
        // The ban lasts at least one day even if the config gives zero or less.
        zeroHeartBanDays = Math.max(1, cfg.getInt("zero-heart-ban-days", 3));
        pvpKillCoins = Math.max(0.0D, cfg.getDouble("pvp-kill-reward-coins", 0.0D));
        pvpDeathMessage = configManager.get("messages.yml").getString("pvp-death-message", "<red>☠ <white>%victim% <gray>was slain by <red>%killer%");
        // Kill coins come from the first CurrencyModule whose manager is non-null. The rank lookup
        // instead requires an enabled RankModule, and either reference may end up null.
        currencyManager = plugin.getModuleManager().getModules().stream()
            .filter(m -> m instanceof CurrencyModule)
            .map(m -> ((CurrencyModule) m).getCurrencyManager())
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
        playerDataDatabase = plugin.getPlayerDataDatabase();
        rankModule = plugin.getModuleManager().getModules().stream()
            .filter(m -> m instanceof RankModule)
            .map(m -> (RankModule) m)
            .filter(AbstractModule::isEnabled)
            .findFirst()
            .orElse(null);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online when the module enables get their stored max health at once,
        // since no join event fires for them.
        plugin.getServer().getOnlinePlayers().forEach(this::applyStoredHearts);
    }

    @Override
    protected void onDisable() {
        HandlerList.unregisterAll(this);
        plugin.getServer().getOnlinePlayers().forEach(this::saveHearts);
        currencyManager = null;
        playerDataDatabase = null;
        rankModule = null;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null) {
            return;
        }
        // The custom death message is set before the same-IP check, so it appears for every player
        // kill.
        event.deathMessage(ColorUtil.mm(pvpDeathMessage
            .replace("%victim%", victim.getName())
            .replace("%killer%", killer.getName())));
        if (victim.getAddress() != null && killer.getAddress() != null
            && Objects.equals(victim.getAddress().getAddress(), killer.getAddress().getAddress())) {
            // Kills between players on the same IP transfer no hearts and give no rewards.
            return;
        }
        // The killer's gain is capped by the room left below maxHearts, and the rest drops as
        // items rounded up to whole hearts. For example, steal 2, max 40 and a killer at 39 give a
        // gain of 1, an overflow of 1 and one heart item. The victim still loses the full steal
        // amount.
        double killerHearts = getHearts(killer);
        double availableCapacity = Math.max(0.0D, maxHearts - killerHearts);
        double gainApplied = Math.min(stealAmount, availableCapacity);
        double overflow = Math.max(0.0D, stealAmount - gainApplied);
        if (gainApplied > 0) {
            addHearts(killer, gainApplied);
        }
        if (overflow > 0) {
            int droppedHearts = Math.max(1, (int) Math.ceil(overflow / 2.0D));
            victim.getWorld().dropItemNaturally(victim.getLocation(), buildHeartItem(droppedHearts));
        }
        addHearts(victim, -stealAmount);
        if (currencyManager != null && pvpKillCoins > 0) {
            currencyManager.deposit(killer.getUniqueId(), CurrencyType.COINS, pvpKillCoins);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        applyStoredHearts(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        saveHearts(event.getPlayer());
    }

    /**
     * Adds or removes health points, capped at maxHearts. A result of zero or below leaves max
     * health untouched and bans the player only when ban-on-zero is enabled.
     */
    public void addHearts(Player player, double amount) {
        double current = getHearts(player);
        double target = Math.min(maxHearts, current + amount);
        if (target <= 0) {
            if (banOnZero) {
                banForNoHearts(player);
            }
            return;
        }
        setHearts(player, target);
    }

    /**
     * Returns base max health in health points, not hearts, and returns 20 when the attribute is
     * absent.
     */
    public double getHearts(Player player) {
        return player.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null ? 20D : player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    public void setHearts(Player player, double hearts) {
        if (player.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            // Max health never drops below 1, and current health is lowered to fit under the new
            // maximum.
            double safeHearts = Math.max(1.0D, hearts);
            player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(safeHearts);
            if (player.getHealth() > safeHearts) {
                player.setHealth(safeHearts);
            }
        }
    }

    public void giveHeartItem(Player player) {
        player.getInventory().addItem(buildHeartItem(1));
    }

    public void withdrawHearts(Player player, int amount) {
        if (amount <= 0) {
            ColorUtil.send(player, "<red>You must withdraw a positive amount of hearts.");
            return;
        }
        double current = getHearts(player);
        // A withdrawal must leave more than zero health points, or more than 2 when ban-on-zero is
        // off. For example, at 20 points, withdrawing 9 hearts costs 18 and is allowed only when
        // ban-on-zero is on.
        double cost = amount * 2.0D;
        if (current <= cost + (banOnZero ? 0.0D : 2.0D)) {
            ColorUtil.send(player, "<red>You do not have enough hearts to withdraw that amount.");
            return;
        }
        setHearts(player, current - cost);
        // addItem returns the stacks that did not fit, and these are dropped at the player's feet.
        player.getInventory().addItem(buildHeartItem(amount)).forEach((index, item) -> {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        });
        ColorUtil.send(player, "<green>You withdrew " + amount + " heart(s)!");
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right clicks count, and off-hand events are ignored.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return;
        }

        ItemStack heartItem = buildHeartItem(1);
        // A heart item is recognised by matching its material and display name against a newly
        // built heart. The event is cancelled before the max check, so the click does nothing else
        // even when no heart is consumed.
        if (item.getType() == heartItem.getType() && item.getItemMeta().getDisplayName().equals(heartItem.getItemMeta().getDisplayName())) {
            event.setCancelled(true);

            double current = getHearts(player);
            if (current >= maxHearts) {
                ColorUtil.send(player, "<red>You are already at the maximum amount of hearts!");
                return;
            }

            // One item is taken and one heart, 2 points, is added, still capped at maxHearts by
            // addHearts.
            item.setAmount(item.getAmount() - 1);
            addHearts(player, 2.0D);
            ColorUtil.send(player, "<green>You consumed a heart and gained +1 Max Heart!");
        }
    }

    private void applyStoredHearts(Player p) {
        double stored = loadHearts(p.getUniqueId(), 20D);
        setHearts(p, stored);
    }

    public void saveHearts(Player p) {
        UUID id = p.getUniqueId();
        double hearts = getHearts(p);

        if (playerDataDatabase != null) {
            playerDataDatabase.upsertHearts(id, hearts);
        } else {
            // Without the database, hearts go to the shared YAML file. A separate
            // YamlConfiguration with the same keys is built for saveAsync: sections are created
            // empty and leaf values are copied, with the live file also set as its defaults.
            FileConfiguration fallback = plugin.getDataManager().getDataFile("data/playerdata.yml");
            fallback.set("players." + id + ".hearts", hearts);
            FileConfiguration clone = new YamlConfiguration();
            clone.setDefaults(fallback);
            for (String key : fallback.getKeys(true)) {
                if (fallback.get(key) instanceof ConfigurationSection) clone.createSection(key);
                else clone.set(key, fallback.get(key));
            }
            plugin.getDataManager().saveAsync("data/playerdata.yml", clone);
        }
    }

    public void messageHearts(Player p) {
        ColorUtil.send(p, "<green>Hearts: <white>" + (getHearts(p) / 2D));
    }

    private void banForNoHearts(Player player) {
        saveHearts(player);
        // The ban ends banHours from now; e.g. with no rank module and 3 ban days it lasts 72
        // hours.
        long banHours = zeroHeartBanHours(player);
        Instant expiresAt = Instant.now().plus(Duration.ofHours(banHours));
        Date expiresOn = Date.from(expiresAt);
        player.banPlayer("You lost all hearts and are banned for " + banHours + " hours.", expiresOn, "LifestealEssentials", true);
    }

    /**
     * Ranks from VIP to SUPREME get fixed bans from 63 hours down to 14. Any other rank, or a
     * missing or disabled rank module, gets zeroHeartBanDays times 24.
     */
    private long zeroHeartBanHours(Player player) {
        if (rankModule == null || !rankModule.isEnabled() || player == null) {
            return Math.max(1, zeroHeartBanDays * 24L);
        }
        PlayerRank rank = rankModule.getRank(player.getUniqueId());
        return switch (rank) {
            case VIP -> 63L;
            case VIP_PLUS -> 56L;
            case MVP -> 42L;
            case MVP_PLUS -> 28L;
            case SUPREME -> 14L;
            default -> Math.max(1, zeroHeartBanDays * 24L);
        };
    }

    private ItemStack buildHeartItem(int amount) {
        ItemStack stack = new ItemBuilder(Material.RED_DYE)
            .name("<red>Heart")
            .lore(List.of("<gray>Right click to gain a heart."))
            .glow()
            .build();
        // The stack size is clamped between 1 and the material's maximum stack size.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return stack;
    }

    /**
     * Reads the database first. If it has no value, the YAML value or the default is used and,
     * when a database exists, written to it; e.g. with default 20, a player with no row and no
     * YAML entry gets 20 stored.
     */
    private double loadHearts(UUID playerId, double defaultValue) {
        if (playerId == null) {
            return defaultValue;
        }
        if (playerDataDatabase != null) {
            Double stored = playerDataDatabase.loadHearts(playerId);
            if (stored != null) {
                return stored;
            }
        }
        FileConfiguration fallback = plugin.getDataManager().getDataFile("data/playerdata.yml");
        double legacy = fallback.getDouble("players." + playerId + ".hearts", defaultValue);
        if (playerDataDatabase != null) {
            playerDataDatabase.upsertHearts(playerId, legacy);
        }
        return legacy;
    }
}
