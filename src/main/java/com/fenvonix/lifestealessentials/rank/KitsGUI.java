/*
 * Lists the rank kits, one icon per rank, and lets the viewer preview or claim each one. Rendering
 * fills the inventory and records which slot holds which rank. A click looks up that map: a plain
 * left-click opens the preview, while a right-click or a Bedrock sneak-left-click asks the module
 * to claim the kit. After any claim attempt the whole menu is redrawn, so the lock and cooldown
 * lines show the new state.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.BedrockUtil;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class KitsGUI extends BaseGUI {

    private final RankModule module;
    /**
     * Only slots that hold a kit icon are keys here. Any click on another slot is ignored.
     */
    private final Map<Integer, PlayerRank> slotToRank = new HashMap<>();

    public KitsGUI(LifestealEssentialsPlugin plugin, RankModule module, Player viewer) {
        super(plugin, viewer, Bukkit.createInventory(null, RankModule.GUI_SIZE, GuiTheme.title(viewer, "Rank Kits")));
        this.module = module;
        render();
    }

    private void render() {
        GuiTheme.fill(inventory, GuiTheme.filler());
        // Cleared because render runs again after every claim attempt. Without this, stale entries
        // from an earlier layout could stay in the map.
        slotToRank.clear();

        inventory.setItem(module.kitsHeaderSlot(), new ItemBuilder(Material.CHEST)
                .name("<gold><bold>Kits")
                .lore(List.of("<gray>Claim your rank kits.", "<gray>Cooldown: <yellow>" + module.cooldownDays() + " days"))
                .build());

        // Ranks are paired with configured slots by index, and the loop stops at the shorter
        // array. So with only four slots, MVP_PLUS and SUPREME get no icon. DEFAULT is never
        // listed.
        PlayerRank[] order = {PlayerRank.MEMBER, PlayerRank.VIP, PlayerRank.VIP_PLUS, PlayerRank.MVP, PlayerRank.MVP_PLUS, PlayerRank.SUPREME};
        int[] slots = module.kitGuiSlots();
        for (int i = 0; i < order.length && i < slots.length; i++) {
            PlayerRank rank = order[i];
            RankModule.RankBenefit benefit = module.benefit(rank);
            // A rank without a configured benefit leaves its slot as filler and adds no map entry,
            // so clicks there do nothing.
            if (benefit == null) {
                continue;
            }
            int slot = slots[i];
            inventory.setItem(slot, iconFor(rank, benefit));
            slotToRank.put(slot, rank);
        }
    }

    private ItemStack iconFor(PlayerRank rank, RankModule.RankBenefit benefit) {
        boolean unlocked = module.canAccess(viewer.getUniqueId(), rank);
        long left = module.cooldownRemainingMillis(viewer.getUniqueId(), rank);
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Required rank: " + module.rankPrefix(rank) + " <white>" + rank.display());
        lore.add("<gray>AH limit: <white>" + benefit.ahListings() + " listings");
        lore.add("<gray>Vault access: <white>" + module.maxVaultsForRank(rank) + " vaults");
        lore.add("<gray>Coins reward: <gold>" + module.formatCoins(benefit.kitCoins()));
        lore.add("<gray>Items: <white>" + benefit.items().size());
        lore.add("<gray>Status: " + (unlocked ? "<green>Unlocked" : "<red>Locked"));
        lore.add("<yellow>Left-click: Preview items");
        // A zero or negative remaining time counts as off cooldown. Then the last line names the
        // right-click action (claim or locked); otherwise it shows the time left.
        if (left <= 0L) {
            lore.add(unlocked ? "<yellow>Right-click: Claim kit" : "<red>Right-click: Locked");
        } else {
            lore.add("<red>Cooldown: <white>" + module.formatDuration(left));
        }
        ItemBuilder builder = new ItemBuilder(module.kitsGuiMaterial(rank))
                .name(module.rankPrefix(rank) + " <white>" + rank.display() + " Kit")
                .lore(lore);
        // Glows only when a right-click would currently pass both the access check and the
        // cooldown check.
        if (unlocked && left <= 0L) {
            builder.glow();
        }
        return builder.build();
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // The raw slot is used, and the map holds only top-inventory slots, so clicks in the
        // player's own inventory never match.
        int raw = event.getRawSlot();
        PlayerRank selected = slotToRank.get(raw);
        if (selected == null) {
            return;
        }
        // The benefit is fetched again at click time rather than taken from render. A rank that
        // lost its config since then gets the not-configured message.
        RankModule.RankBenefit benefit = module.benefit(selected);
        if (benefit == null) {
            ColorUtil.send(viewer, "<red>This kit is not configured.");
            return;
        }

        // A Bedrock sneak-left-click is left out here on purpose, so it falls through to the claim
        // path below, like a right-click.
        if (event.isLeftClick() && !BedrockUtil.isBedrockSneakLeftClick(viewer, event.getClick())) {
            new KitPreviewGUI(plugin, viewer, selected, benefit).open();
            return;
        }
        // Other click types, such as middle or number-key clicks, neither preview nor claim.
        if (!event.isRightClick() && !BedrockUtil.isBedrockSneakLeftClick(viewer, event.getClick())) {
            return;
        }

        RankModule.KitClaimResult result = module.claimKit(viewer, selected);
        switch (result) {
            case CLAIMED -> {
                ColorUtil.send(viewer, "<green>Claimed <white>" + selected.display() + "<green> kit.");
                GuiSound.purchaseSuccess(viewer);
            }
            case LOCKED -> ColorUtil.send(viewer, "<red>You do not have access to this kit.");
            case ON_COOLDOWN -> ColorUtil.send(viewer, "<red>This kit is on cooldown.");
            case NO_SPACE -> ColorUtil.send(viewer, "<red>You need inventory space for this kit.");
            case NO_ECONOMY -> ColorUtil.send(viewer, "<red>Economy is unavailable right now.");
            case MISSING_KIT -> ColorUtil.send(viewer, "<red>This kit is not configured.");
            // Any result not named above ends silently, with only the redraw below.
            default -> {
            }
        }
        // Runs after every result, failures included, so status, cooldown and glow follow the
        // module's state.
        render();
    }
}
