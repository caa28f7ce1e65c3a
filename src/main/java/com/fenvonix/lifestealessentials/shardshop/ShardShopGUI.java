/*
 * Shows a 54-slot shop where each configured shard item sits at its configured slot, with the
 * viewer's shard balance at slot 49. Render rebuilds the whole window and the slot-to-item map
 * from the module's current configuration. A click on a mapped slot asks the module to run the
 * purchase, then renders again so the balance and items reflect the result.
 */
package com.fenvonix.lifestealessentials.shardshop;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShardShopGUI extends BaseGUI {

    static final int SIZE = 54;
    private static final int BALANCE_SLOT = 49;

    private final ShardShopModule module;
    /**
     * Slot to the configured entry drawn there, cleared on each render so clicks follow the
     * current configuration.
     */
    private final Map<Integer, ShardShopModule.ConfiguredItem> slotItems = new HashMap<>();

    public ShardShopGUI(LifestealEssentialsPlugin plugin, ShardShopModule module, Player viewer) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Shard Shop")));
        this.module = module;
        render();
    }

    private void render() {
        slotItems.clear();
        GuiTheme.fill(inventory, GuiTheme.filler());
        inventory.setItem(BALANCE_SLOT, new ItemBuilder(Material.AMETHYST_SHARD)
                .name("<light_purple><bold>Your Shards")
                .lore(List.of("<gray>Balance: <light_purple>" + module.formattedShards(viewer),
                        "<dark_gray>Earn shards in AFK zones."))
                .build());

        // Configured items are placed after the balance icon, so an item set to slot 49 takes that
        // slot in both the window and the click map.
        for (ShardShopModule.ConfiguredItem configured : module.getConfiguredItems()) {
            inventory.setItem(configured.slot(), icon(configured));
            slotItems.put(configured.slot(), configured);
        }
    }

    private ItemStack icon(ShardShopModule.ConfiguredItem configured) {
        ShardItem item = configured.item();
        ItemStack base = item.createRewardItem(module);
        // When the reward has no item form, a bottle of experience stands in for EXP rewards and a
        // sunflower for any other type.
        if (base == null) {
            base = new ItemStack(item.rewardType() == ShardItem.RewardType.EXP ? Material.EXPERIENCE_BOTTLE : Material.SUNFLOWER);
        }
        List<String> lore = new ArrayList<>();
        switch (item.rewardType()) {
            case EXP -> lore.add("<gray>Gives <green>" + item.value() + " <gray>EXP levels.");
            // Grouped with US separators, so a value of 1500000 reads "$1,500,000".
            case MONEY -> lore.add("<gray>Gives <gold>$" + String.format(Locale.US, "%,d", item.value()) + " <gray>money.");
            case GEM -> lore.add("<gray>Hold in your off-hand for its effect.");
            case TOOL -> lore.add("<gray>Special tool, lasts <white>" + item.value() + "h<gray>.");
            case BOOK -> lore.add("<gray>An enchanted book.");
            case SPAWNER -> lore.add("<gray>A placeable mob spawner.");
        }
        lore.add(" ");
        lore.add("<gray>Price: <light_purple>" + configured.price() + " shards");
        lore.add("<yellow>Click to purchase");
        return new ItemBuilder(base).name(item.displayName()).lore(lore).build();
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Filler, the balance icon and slots of 54 or more have no entry here, so clicking them
        // does nothing.
        ShardShopModule.ConfiguredItem configured = slotItems.get(event.getRawSlot());
        if (configured == null) {
            return;
        }
        module.purchase(viewer, configured);
        // Redraws at once so the shown balance follows the purchase.
        render();
    }
}
