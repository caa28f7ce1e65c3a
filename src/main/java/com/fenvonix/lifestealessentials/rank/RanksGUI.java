/*
 * Shows a menu of the benefits of each rank, with nothing to click. A header shows the viewer's
 * current rank and the kit cooldown. Below it, each configured rank gets an icon placed in the
 * module's rank slots in a fixed order. The viewer's own rank glows.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class RanksGUI extends BaseGUI {

    private final RankModule module;

    public RanksGUI(LifestealEssentialsPlugin plugin, RankModule module, Player viewer) {
        super(plugin, viewer, Bukkit.createInventory(null, RankModule.GUI_SIZE, GuiTheme.title(viewer, "Rank Benefits")));
        this.module = module;
        render();
    }

    private void render() {
        GuiTheme.fill(inventory, GuiTheme.filler());
        PlayerRank currentRank = module.getRank(viewer.getUniqueId());
        inventory.setItem(module.ranksHeaderSlot(), new ItemBuilder(Material.BOOK)
                .name("<gold><bold>Rank Benefits")
                .lore(List.of(
                        "<gray>Your rank: " + module.rankPrefix(currentRank) + " <white>" + currentRank.display(),
                        "<gray>All kits cooldown: <yellow>" + module.cooldownDays() + " days"
                ))
                .build());

        // Ranks and slots are paired by index up to the shorter array. A rank without a benefit
        // keeps its filler pane.
        PlayerRank[] order = {PlayerRank.MEMBER, PlayerRank.VIP, PlayerRank.VIP_PLUS, PlayerRank.MVP, PlayerRank.MVP_PLUS, PlayerRank.SUPREME};
        int[] slots = module.rankGuiSlots();
        for (int i = 0; i < order.length && i < slots.length; i++) {
            PlayerRank rank = order[i];
            RankModule.RankBenefit benefit = module.benefit(rank);
            if (benefit == null) {
                continue;
            }
            inventory.setItem(slots[i], benefitIcon(rank, benefit));
        }
    }

    private ItemStack benefitIcon(PlayerRank rank, RankModule.RankBenefit benefit) {
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Prefix: " + module.rankPrefix(rank));
        lore.add("<gray>AH slots: <white>" + benefit.ahListings());
        lore.add("<gray>Vault access: <white>" + module.maxVaultsForRank(rank) + " vaults");
        lore.add("<gray>Ban after 0 hearts: <white>" + zeroHeartBanHours(rank) + "h");
        lore.add("<gray>Kit reward coins: <gold>" + module.formatCoins(benefit.kitCoins()));
        lore.add("<gray>Kit items: <white>" + benefit.items().size());
        lore.add("<gray>Kit cooldown: <white>" + module.cooldownDays() + " days");
        // Extra benefit lines are added as they are, after a heading, and only when there are any.
        if (!benefit.extraBenefits().isEmpty()) {
            lore.add("<gray>Extra:");
            for (String line : benefit.extraBenefits()) {
                lore.add(line);
            }
        }
        ItemBuilder builder = new ItemBuilder(module.ranksGuiMaterial(rank))
                .name(module.rankPrefix(rank) + " <white>" + rank.display())
                .lore(lore);
        // The rank is looked up again for every icon rather than passed in from render.
        if (module.getRank(viewer.getUniqueId()) == rank) {
            builder.glow();
        }
        return builder.build();
    }

    private long zeroHeartBanHours(PlayerRank rank) {
        // Each rank above MEMBER has a fixed hour count. MEMBER and DEFAULT use the config value.
        // The switch has no default branch, so adding a rank constant will not compile until it
        // gets a case here.
        return switch (rank) {
            case SUPREME -> 14L;
            case MVP_PLUS -> 28L;
            case MVP -> 42L;
            case VIP_PLUS -> 56L;
            case VIP -> 63L;
            case MEMBER, DEFAULT -> defaultBanHours();
        };
    }

    private long defaultBanHours() {
        // The day count is read on each call and floored at 1. For example, 3 days gives 72 hours,
        // and 0 or a negative value gives 24.
        long days = Math.max(1L, plugin.getConfigManager().get("lifesteal.yml").getLong("zero-heart-ban-days", 3L));
        return days * 24L;
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Read-only GUI.
    }
}
