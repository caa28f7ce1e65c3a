/*
 * Configurable money shop that loads items from shop.yml, shows them in a paged 54-slot inventory
 * and sells the clicked item for MONEY from the first registered CurrencyModule. onEnable fetches
 * the transaction and currency managers and loads the config. open hands a snapshot of the items
 * to a ShopGUI, whose clicks turn page and slot back into an item and call purchase. purchase runs
 * executePurchase under the player's transaction lock when a TransactionManager exists, then turns
 * the resulting PurchaseState into a message and sound. reload re-reads the file for players with
 * the admin permission.
 */
package com.fenvonix.lifestealessentials.shop;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.TransactionManager;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.gui.PaginationGUI;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopModule extends AbstractModule {

    private static final String CONFIG_FILE = "shop.yml";
    private static final int GUI_SIZE = 54;
    /**
     * Leaves the bottom row of 9 out of the item area, giving 45 items per page. ShopGUI uses the
     * same number to turn page and slot into a list index.
     */
    private static final int ITEMS_PER_PAGE = GUI_SIZE - 9;

    /**
     * Cleared and refilled in place by loadItems; open passes a copy, so a reload does not alter a
     * list behind an already open GUI.
     */
    private final List<ShopItem> items = new ArrayList<>();
    private String title = "Server Shop";
    private TransactionManager transactionManager;
    private CurrencyManager currencyManager;

    public ShopModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "shop";
    }

    @Override
    protected void onEnable() {
        transactionManager = plugin.getTransactionManager();
        // May be null if no currency module has a manager yet; executePurchase repeats the lookup
        // on each purchase until one is found.
        currencyManager = resolveCurrencyManager();
        loadItems(configManager.get(CONFIG_FILE));
    }

    @Override
    protected void onDisable() {
        items.clear();
        currencyManager = null;
    }

    public void open(Player player) {
        if (items.isEmpty()) {
            ColorUtil.send(player, "<red>The shop has no items right now.");
            return;
        }
        new ShopGUI(player, List.copyOf(items)).open();
    }

    public void reload(Player player) {
        if (!player.hasPermission("aiols.shop.admin")) {
            ColorUtil.send(player, "<red>You do not have permission to reload the shop.");
            return;
        }
        // Uses configManager.load here, where onEnable used get. The reported count includes only
        // entries that passed validation.
        loadItems(configManager.load(CONFIG_FILE));
        ColorUtil.send(player, "<green>Shop configuration reloaded (<white>" + items.size() + "<green> items).");
    }

    private void purchase(Player player, ShopItem item) {
        // With a TransactionManager the purchase runs under a per-player lock, with BUSY passed as
        // the fallback result; without one it runs directly.
        PurchaseState state = transactionManager == null
            ? executePurchase(player, item)
            : transactionManager.withLock(player.getUniqueId(), () -> executePurchase(player, item), PurchaseState.BUSY);

        switch (state) {
            case OK -> {
                ColorUtil.send(player, "<green>Purchased <white>" + item.amount() + "x " + item.name()
                    + "<green> for <gold>" + formatMoney(item.price()) + "<green>.");
                GuiSound.purchaseSuccess(player);
            }
            case INSUFFICIENT_FUNDS -> {
                ColorUtil.send(player, "<red>Not enough money. You need <gold>" + formatMoney(item.price()) + "<red>.");
                GuiSound.deny(player);
            }
            case INVENTORY_FULL -> {
                ColorUtil.send(player, "<red>You need more free inventory space.");
                GuiSound.deny(player);
            }
            case NO_ECONOMY -> ColorUtil.send(player, "<red>Economy is unavailable.");
            case BUSY -> ColorUtil.send(player, "<red>Another transaction is already running.");
        }
    }

    /**
     * Balance and inventory space are checked before the withdrawal, so a failed check takes no
     * money. The withdrawal itself can still fail and reports INSUFFICIENT_FUNDS. Any leftovers
     * addItem could not place are dropped at the player's location.
     */
    private PurchaseState executePurchase(Player player, ShopItem item) {
        if (currencyManager == null) {
            currencyManager = resolveCurrencyManager();
        }
        if (currencyManager == null) {
            return PurchaseState.NO_ECONOMY;
        }
        ItemStack reward = new ItemStack(item.material(), item.amount());
        if (!currencyManager.has(player.getUniqueId(), CurrencyType.MONEY, item.price())) {
            return PurchaseState.INSUFFICIENT_FUNDS;
        }
        if (!canFit(player, reward)) {
            return PurchaseState.INVENTORY_FULL;
        }
        if (!currencyManager.withdraw(player.getUniqueId(), CurrencyType.MONEY, item.price())) {
            return PurchaseState.INSUFFICIENT_FUNDS;
        }
        player.getInventory().addItem(reward)
            .values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
        return PurchaseState.OK;
    }

    private void loadItems(FileConfiguration cfg) {
        items.clear();
        title = cfg.getString("title", "Server Shop");
        ConfigurationSection section = cfg.getConfigurationSection("items");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            // The material falls back to the section key, so an entry keyed diamond with no
            // material line sells diamonds.
            Material material = Material.matchMaterial(entry.getString("material", key));
            // The default of -1 makes a missing price fail the check below, and NaN or infinite
            // prices are rejected as well.
            double price = entry.getDouble("price", -1D);
            if (material == null || material.isAir() || !Double.isFinite(price) || price <= 0D) {
                plugin.getLogger().warning("[Shop] Skipping item '" + key + "': unknown material or price not above 0.");
                continue;
            }
            // Clamped to between 1 and the material's max stack size: 100 for a 64-stack item
            // becomes 64, while 0 or a negative value becomes 1.
            int amount = Math.max(1, Math.min(material.getMaxStackSize(), entry.getInt("amount", 1)));
            String name = entry.getString("name", prettyMaterialName(material));
            items.add(new ShopItem(material, amount, price, name));
        }
    }

    private ItemStack displayItem(ShopItem item) {
        return new ItemBuilder(new ItemStack(item.material(), item.amount()))
            .name("<yellow>" + item.name())
            .lore(List.of(
                "<gray>Amount: <white>" + item.amount(),
                "<gray>Price: <gold>" + formatMoney(item.price()),
                "<yellow>",
                "<green>Click to buy."))
            .build();
    }

    /**
     * Without a currency manager it uses US grouping with two decimals, so 1234.5 becomes
     * $1,234.50.
     */
    private String formatMoney(double amount) {
        return "$" + (currencyManager == null
            ? String.format(Locale.US, "%,.2f", amount)
            : currencyManager.format(CurrencyType.MONEY, amount));
    }

    /**
     * Counts room for the incoming stack. An empty slot holds a full stack of it, a similar stack
     * holds its free space, and any other slot holds nothing. Example: 20 incoming, one similar
     * stack of 60 with max 64, then an empty slot: 20 − 4 = 16, then 16 − 64 is below 0, so it
     * fits.
     */
    private boolean canFit(Player player, ItemStack incoming) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        int remaining = incoming.getAmount();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack existing = contents[i];
            if (existing == null || existing.getType().isAir()) {
                remaining -= incoming.getMaxStackSize();
            } else if (existing.isSimilar(incoming)) {
                remaining -= Math.max(0, existing.getMaxStackSize() - existing.getAmount());
            }
        }
        return remaining <= 0;
    }

    /**
     * DIAMOND_SWORD becomes "Diamond Sword"; empty pieces from doubled underscores are skipped.
     */
    private String prettyMaterialName(Material material) {
        StringBuilder builder = new StringBuilder();
        for (String part : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Picks the first loaded CurrencyModule whose manager is non-null, or null when none is.
     */
    private CurrencyManager resolveCurrencyManager() {
        return plugin.getModuleManager().getModules().stream()
            .filter(CurrencyModule.class::isInstance)
            .map(CurrencyModule.class::cast)
            .map(CurrencyModule::getCurrencyManager)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    private record ShopItem(Material material, int amount, double price, String name) {
    }

    /**
     * Outcome of one purchase attempt. It is produced inside the lock and turned into feedback by
     * purchase afterwards.
     */
    private enum PurchaseState {
        OK,
        INSUFFICIENT_FUNDS,
        INVENTORY_FULL,
        NO_ECONOMY,
        BUSY
    }

    private final class ShopGUI extends PaginationGUI {
        private final List<ShopItem> shown;

        private ShopGUI(Player viewer, List<ShopItem> shown) {
            super(ShopModule.this.plugin, viewer, title, GUI_SIZE, ITEMS_PER_PAGE,
                shown.stream().map(ShopModule.this::displayItem).toList());
            this.shown = shown;
        }

        @Override
        protected void onPagedClick(InventoryClickEvent event, int page, int slot) {
            // Example: page 1, slot 3 gives index 48. Clicks on the bottom row (slot 45 and up) or
            // past the last item are ignored.
            int index = page * ITEMS_PER_PAGE + slot;
            if (slot < ITEMS_PER_PAGE && index < shown.size()) {
                purchase(viewer, shown.get(index));
            }
        }
    }
}
