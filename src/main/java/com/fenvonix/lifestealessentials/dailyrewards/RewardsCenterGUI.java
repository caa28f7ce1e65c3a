/*
 * Builds the hub menu of the rewards feature: a summary book in slot 4 and three buttons leading
 * to the daily rewards menu, the kill streak rewards menu and the shard shop. render fills the
 * 27-slot inventory once, in the constructor, from the viewer's reward data, so the summary shows
 * the data as it was when the menu opened. handleClick reacts only to the three button slots.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.shardshop.ShardShopModule;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class RewardsCenterGUI extends BaseGUI {

    private static final int SIZE = 27;
    private static final int DAILY_REWARDS_SLOT = 11;
    private static final int KILL_STREAK_SLOT = 13;
    private static final int AFK_SHOP_SLOT = 15;

    private final DailyRewardsModule module;

    public RewardsCenterGUI(LifestealEssentialsPlugin plugin, DailyRewardsModule module, Player viewer) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Rewards Center")));
        this.module = module;
        render();
    }

    private void render() {
        GuiTheme.fill(inventory, GuiTheme.filler());
        PlayerRewardData data = module.getRewardData(viewer);

        inventory.setItem(4, new ItemBuilder(Material.BOOK)
                .name("<gold><bold>Reward Center")
                .lore(List.of(
                        "<gray>Daily claim progress: <white>" + data.getLastClaimedDay() + "/" + module.getRewards().size(),
                        "<gray>Kill streak: <white>" + data.getCurrentKillStreak(),
                        "<gray>Daily login streak: <white>" + data.getLoginStreakDays()
                ))
                .build());

        inventory.setItem(DAILY_REWARDS_SLOT, new ItemBuilder(Material.CLOCK)
                .name("<gold>Daily Rewards")
                .lore(List.of("<gray>Open daily reward milestones.", "<gray>Claim your next day reward."))
                .build());

        inventory.setItem(KILL_STREAK_SLOT, new ItemBuilder(Material.TNT_MINECART)
                .name("<red>Kill Streak Rewards")
                .lore(List.of("<gray>Open full kill streak rewards list.", "<gray>Claim unlocked milestones."))
                .build());

        inventory.setItem(AFK_SHOP_SLOT, new ItemBuilder(Material.AMETHYST_SHARD)
                .name("<light_purple>AFK Shard Shop")
                .lore(List.of("<gray>Spend shards earned while AFK.", "<gray>Open the shard shop."))
                .build());
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Each branch builds a new menu that renders its own contents from the module, so nothing
        // from this menu carries over.
        if (slot == DAILY_REWARDS_SLOT) {
            new DailyRewardsGUI(plugin, module, viewer).open();
            return;
        }
        if (slot == KILL_STREAK_SLOT) {
            new KillStreakRewardsGUI(plugin, module, viewer).open();
            return;
        }
        if (slot == AFK_SHOP_SLOT) {
            // Takes the first registered module that is a ShardShopModule; if no such module is
            // registered, the click does nothing. Inside these lambdas, module refers to the
            // stream element and hides the module field.
            plugin.getModuleManager().getModules().stream()
                    .filter(module -> module instanceof ShardShopModule)
                    .map(module -> (ShardShopModule) module)
                    .findFirst()
                    .ifPresent(module -> module.open(viewer));
        }
    }
}
