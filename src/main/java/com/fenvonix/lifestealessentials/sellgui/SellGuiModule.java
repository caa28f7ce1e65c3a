/*
 * Runs a sell chest: a player puts items into a 54-slot GUI, the prices of the sellable ones are
 * added up, the total is paid into the player's MONEY balance through the currency manager, and
 * unsold items go back to the player. Prices and blocked materials come from sellgui.yml on
 * enable; flat prices are keyed by material, and colon-separated special keys cover potions and
 * enchanted books. Each open GUI is a SellSession stored per player UUID that registers itself as
 * a listener. While a session is open, the module's listener schedules a next-tick pass that adds
 * a tagged "Worth:" lore line to sellable items. Closing the session, disabling the module and
 * joining the server remove those lines again.
 */
package com.fenvonix.lifestealessentials.sellgui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

/**
 * Acts both as the module, with its enable and disable lifecycle, and as the shared listener.
 * onEnable must run before open(), because worthLoreKey and the price tables are only filled
 * there.
 */
public class SellGuiModule extends AbstractModule implements Listener {

    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    /**
     * Six rows of nine: slots 0 to 44 take items and slots 45 to 53 form the control row, where
     * CANCEL_SLOT and CONFIRM_SLOT are the only filled cells.
     */
    private static final int GUI_SIZE = 54;
    private static final int BOTTOM_ROW_START = 45;
    private static final int CANCEL_SLOT = 48;
    private static final int CONFIRM_SLOT = 50;

    /**
     * Unit price per material. Only positive prices are ever stored.
     */
    private final Map<Material, Double> prices = new HashMap<>();
    /**
     * Keys are upper-cased and contain a colon, for example "ENCHANTED_BOOK:SHARPNESS:5".
     * findSpecialPrice checks these before the flat material price.
     */
    private final Map<String, Double> specialPrices = new HashMap<>();
    private final Set<Material> blockedMaterials = EnumSet.noneOf(Material.class);
    /**
     * At most one session per player. A new open() replaces and shuts down the old one.
     */
    private final Map<UUID, SellSession> openSessions = new HashMap<>();
    /**
     * Players with a lore refresh already queued for the next tick, so that several events in one
     * tick queue only one task.
     */
    private final Set<UUID> pendingLoreRefresh = new HashSet<>();
    /**
     * Groups thousands and keeps up to two decimals, so 1234.5 prints as "1,234.5" and 1000 prints
     * as "1,000".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.##");

    private CurrencyManager currencyManager;
    private NamespacedKey worthLoreKey;

    public SellGuiModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "sellgui";
    }

    @Override
    protected void onEnable() {
        // Clears every table so a re-enable does not keep prices or sessions from the previous
        // config.
        prices.clear();
        specialPrices.clear();
        blockedMaterials.clear();
        openSessions.clear();
        pendingLoreRefresh.clear();

        FileConfiguration cfg = configManager.get("sellgui.yml");
        // Both section names are read. Because put overwrites, a material listed under TYPE
        // replaces the price it had under prices.
        loadPrices(cfg.getConfigurationSection("prices"));
        loadPrices(cfg.getConfigurationSection("TYPE"));
        loadBlockedMaterials(cfg.getStringList("blocked-materials"));
        loadBlockedMaterials(cfg.getStringList("BLOCK-ITEMS"));
        // These two are blocked whatever the config says.
        blockedMaterials.add(Material.BARRIER);
        blockedMaterials.add(Material.BEDROCK);

        worthLoreKey = new NamespacedKey(plugin, "sell_worth_lore");
        // Takes the manager of the first CurrencyModule that has one. If there is none this stays
        // null, and confirmSale then refuses to sell.
        currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(CurrencyModule.class::isInstance)
                .map(module -> (CurrencyModule) module)
                .map(CurrencyModule::getCurrencyManager)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // No session exists yet, so only the online players' own inventories and cursors are
        // stripped of tagged worth lines.
        for (Player online : Bukkit.getOnlinePlayers()) {
            removeWorthLore(online);
        }
    }

    @Override
    protected void onDisable() {
        // Unregisters first so that no new lore refresh is scheduled while the sessions are shut
        // down.
        HandlerList.unregisterAll(this);

        // Iterates over a copy, because shutdown reaches closeInternal, which removes the session
        // from openSessions during the loop.
        for (SellSession session : new ArrayList<>(openSessions.values())) {
            session.shutdown();
        }

        openSessions.clear();
        pendingLoreRefresh.clear();
        for (Player online : Bukkit.getOnlinePlayers()) {
            removeWorthLore(online);
        }
        // A null key turns any lore task still queued into a no-op and makes the lore methods
        // return early.
        worthLoreKey = null;
    }

    public void open(Player player) {
        // The old session is removed before shutdown, so its items go back to the player before
        // the new GUI replaces it.
        SellSession existing = openSessions.remove(player.getUniqueId());
        if (existing != null) {
            existing.shutdown();
        }

        SellSession session = new SellSession(player);
        openSessions.put(player.getUniqueId(), session);
        session.open();
    }

    /**
     * Walks nested sections recursively and uses only the leaf key name, so DIAMOND: 10 inside any
     * subsection registers DIAMOND. Values that are not numbers are skipped.
     */
    private void loadPrices(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            Object raw = section.get(key);
            if (raw instanceof ConfigurationSection child) {
                loadPrices(child);
                continue;
            }

            if (!(raw instanceof Number number)) {
                continue;
            }

            registerPrice(key, number.doubleValue());
        }
    }

    /**
     * Prices of zero or below are dropped. A key that matches a material becomes a flat price. Any
     * other key is kept as a special price only if it contains a colon, and all remaining keys are
     * ignored.
     */
    private void registerPrice(String key, double price) {
        if (price <= 0.0D) {
            return;
        }

        String normalized = key.trim().toUpperCase(Locale.ROOT);
        Material material = Material.matchMaterial(normalized);
        if (material != null) {
            prices.put(material, price);
            return;
        }

        if (normalized.contains(":")) {
            specialPrices.put(normalized, price);
        }
    }

    /**
     * Null or blank entries and names that match no material are skipped without error.
     */
    private void loadBlockedMaterials(List<String> materialNames) {
        for (String name : materialNames) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Material material = Material.matchMaterial(name.trim());
            if (material != null) {
                blockedMaterials.add(material);
            }
        }
    }

    /**
     * A special price overrides the flat price of the same material. The result is -1 when neither
     * exists.
     */
    private double getPrice(ItemStack item) {
        Double special = findSpecialPrice(item);
        if (special != null) {
            return special;
        }
        return prices.getOrDefault(item.getType(), -1.0D);
    }

    private Double findSpecialPrice(ItemStack item) {
        Material type = item.getType();

        // Potion keys are MATERIAL:TYPE, with LONG_ or STRONG_ before the type for extended or upgraded potions.
        if ((type == Material.POTION || type == Material.SPLASH_POTION || type == Material.LINGERING_POTION)
                && item.getItemMeta() instanceof PotionMeta potionMeta) {
            // The base potion data decides the key. For example, an extended swiftness splash
            // potion looks up "SPLASH_POTION:LONG_SWIFTNESS".
            PotionData potionData = potionMeta.getBasePotionData();
            PotionType potionType = potionData.getType();
            if (potionType != null) {
                String potionName = potionType.name().toUpperCase(Locale.ROOT);
                if (potionData.isExtended()) {
                    potionName = "LONG_" + potionName;
                } else if (potionData.isUpgraded()) {
                    potionName = "STRONG_" + potionName;
                }
                String key = type.name() + ":" + potionName;
                Double price = specialPrices.get(key);
                if (price != null) {
                    return price;
                }
            }
        }

        // For books, each stored enchantment is looked up as "ENCHANTED_BOOK:<key path>:<level>"
        // and the single highest price wins. It is not a sum: a book with priced Sharpness 5 at
        // 200 and Unbreaking 3 at 50 is worth 200.
        if (type == Material.ENCHANTED_BOOK && item.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            double highest = -1D;
            for (Map.Entry<Enchantment, Integer> entry : meta.getStoredEnchants().entrySet()) {
                String enchant = entry.getKey().getKey().getKey().toUpperCase(Locale.ROOT);
                String key = "ENCHANTED_BOOK:" + enchant + ":" + entry.getValue();
                Double price = specialPrices.get(key);
                if (price != null && price > highest) {
                    highest = price;
                }
            }
            if (highest > 0D) {
                return highest;
            }
        }

        return null;
    }

    private boolean isSellable(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return false;
        }

        double price = getSellPrice(item);
        return Double.isFinite(price) && price > 0.0D;
    }

    /**
     * Returns the unit price for one item. Null, air and empty stacks return -1, and so do blocked
     * materials, even if a price is configured for them.
     */
    private double getSellPrice(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return -1.0D;
        }
        if (blockedMaterials.contains(item.getType())) {
            return -1.0D;
        }
        return getPrice(item);
    }

    private boolean isBlocked(ItemStack item) {
        return item != null && !item.getType().isAir() && blockedMaterials.contains(item.getType());
    }

    private String formatPrice(double value) {
        // DecimalFormat is not thread-safe, hence the lock. Negative values print as 0.
        synchronized (moneyFormat) {
            return moneyFormat.format(Math.max(0.0D, value));
        }
    }

    private void returnItems(Player player, Collection<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
                continue;
            }
            // addItem returns the parts that did not fit, and those are dropped at the player's
            // location so nothing is lost.
            var leftover = player.getInventory().addItem(stack);
            leftover.values().forEach(item ->
                    player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    /**
     * Fires for every player's clicks. scheduleLoreRefresh ignores players without an open
     * session.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        scheduleLoreRefresh(player);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        scheduleLoreRefresh(player);
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!openSessions.containsKey(player.getUniqueId())) {
            return;
        }
        scheduleLoreRefresh(player);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Removes worth lines a player still carries when joining.
        removeWorthLore(event.getPlayer());
    }

    /**
     * The refresh runs one tick later, so it sees the inventory after the click, drag or pickup
     * has been applied. pendingLoreRefresh.add returns false when a task is already queued, which
     * collapses repeated events into one pass.
     */
    private void scheduleLoreRefresh(Player player) {
        if (player == null || !player.isOnline() || worthLoreKey == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        if (!openSessions.containsKey(playerId)) {
            return;
        }
        if (!pendingLoreRefresh.add(playerId)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The id is removed before the checks, so a later event can queue a new refresh even
            // if this one exits early.
            pendingLoreRefresh.remove(playerId);
            if (!player.isOnline() || worthLoreKey == null) {
                return;
            }
            applyWorthLore(player);
        });
    }

    /**
     * Updates the sellable slots of the GUI, every slot of the player's own inventory and the
     * cursor. The cursor stack is written back with setItemOnCursor only when it changed.
     */
    private void applyWorthLore(Player player) {
        SellSession session = openSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        syncWorthLore(session.inventory, session.inputSlots);
        syncWorthLore(player.getInventory(), allSlots(player.getInventory().getSize()));
        ItemStack cursor = player.getItemOnCursor();
        if (syncWorthLore(cursor)) {
            player.setItemOnCursor(cursor);
        }
    }

    private void removeWorthLore(Player player) {
        if (worthLoreKey == null) {
            return;
        }
        // The GUI slots are only cleaned while the session is still in openSessions. closeInternal
        // removes it before calling this method.
        SellSession session = openSessions.get(player.getUniqueId());
        if (session != null) {
            removeWorthLore(session.inventory, session.inputSlots);
        }
        removeWorthLore(player.getInventory(), allSlots(player.getInventory().getSize()));
        ItemStack cursor = player.getItemOnCursor();
        if (removeWorthLoreFromItem(cursor)) {
            player.setItemOnCursor(cursor);
        }
    }

    /**
     * Writes a stack back only when syncWorthLore reports that it changed it.
     */
    private void syncWorthLore(Inventory inventory, Collection<Integer> slots) {
        for (int slot : slots) {
            ItemStack stack = inventory.getItem(slot);
            if (!syncWorthLore(stack)) {
                continue;
            }
            inventory.setItem(slot, stack);
        }
    }

    private void removeWorthLore(Inventory inventory, Collection<Integer> slots) {
        for (int slot : slots) {
            ItemStack stack = inventory.getItem(slot);
            if (!removeWorthLoreFromItem(stack)) {
                continue;
            }
            inventory.setItem(slot, stack);
        }
    }

    /**
     * Returns true when the stack's meta was rewritten. An unsellable item loses its worth line
     * only if it carries the tag, and untagged unsellable items are left alone. For example, 16
     * items at 12.5 get "Worth: $200 (16x $12.5)".
     */
    private boolean syncWorthLore(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || worthLoreKey == null) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        boolean tagged = container.has(worthLoreKey, PersistentDataType.BYTE);

        double unitPrice = getSellPrice(stack);
        if (!Double.isFinite(unitPrice) || unitPrice <= 0.0D) {
            if (!tagged) {
                return false;
            }
            return removeWorthLoreFromItem(stack);
        }

        double stackWorth = unitPrice * stack.getAmount();
        // If unit times amount is not finite, the line shows the unit price as the stack worth.
        if (!Double.isFinite(stackWorth) || stackWorth <= 0.0D) {
            stackWorth = unitPrice;
        }

        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        Component worthLine = ColorUtil.mm("<gray>Worth: <green>$" + formatPrice(stackWorth)
                + " <gray>(" + stack.getAmount() + "x $" + formatPrice(unitPrice) + ")");
        // An existing worth line is replaced in place, so repeated refreshes keep a single line
        // and update its amount.
        int existingIndex = findWorthLineIndex(lore);
        if (existingIndex >= 0) {
            lore.set(existingIndex, worthLine);
        } else {
            lore.add(worthLine);
        }
        meta.lore(lore);
        // The byte tag marks items this module changed. Removal acts only on tagged items.
        container.set(worthLoreKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return true;
    }

    /**
     * Returns false and changes nothing for untagged items. On tagged items it removes the tag and
     * every line whose plain text starts with "Worth: $".
     */
    private boolean removeWorthLoreFromItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || worthLoreKey == null) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (!container.has(worthLoreKey, PersistentDataType.BYTE)) {
            return false;
        }

        container.remove(worthLoreKey);

        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<Component> mutable = new ArrayList<>(lore);
            // Walks backwards so that removing an index does not shift entries that have not been
            // checked yet.
            for (int i = mutable.size() - 1; i >= 0; i--) {
                if (isWorthLine(mutable.get(i))) {
                    mutable.remove(i);
                }
            }
            // Empty lore is set to null instead of being left as an empty list.
            meta.lore(mutable.isEmpty() ? null : mutable);
        }
        stack.setItemMeta(meta);
        return true;
    }

    private int findWorthLineIndex(List<Component> lore) {
        for (int i = 0; i < lore.size(); i++) {
            if (isWorthLine(lore.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares the plain text with formatting stripped, so coloured worth lines still match.
     */
    private boolean isWorthLine(Component component) {
        String plain = PLAIN_TEXT.serialize(component);
        return plain != null && plain.startsWith("Worth: $");
    }

    /**
     * Slots 0 to 44, the six-row GUI without its bottom row.
     */
    private static Set<Integer> inputSlots() {
        Set<Integer> slots = new HashSet<>();
        for (int slot = 0; slot < BOTTOM_ROW_START; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    private static Collection<Integer> allSlots(int size) {
        List<Integer> slots = new ArrayList<>(Math.max(0, size));
        for (int slot = 0; slot < size; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Holds one player's GUI. The closed flag makes shutdown and closeInternal run their work only
     * once, even when both the close event and a module shutdown reach them.
     */
    private final class SellSession implements Listener {
        private final Player player;
        private final Inventory inventory;
        private final Set<Integer> inputSlots;
        private boolean closed;

        private SellSession(Player player) {
            this.player = player;
            this.inventory = Bukkit.createInventory(null, GUI_SIZE, GuiTheme.title(player, "Sell Items"));
            // A TreeSet iterates in ascending order, so items fill the lowest empty slot first and
            // confirmSale scans the slots in order.
            this.inputSlots = new TreeSet<>(SellGuiModule.inputSlots());
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            render();
        }

        private void open() {
            boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
            player.openInventory(inventory);
            if (playOpenSound) {
                GuiSound.click(player);
            }
            // Queues a refresh so worth lines show as soon as the GUI opens.
            scheduleLoreRefresh(player);
        }

        /**
         * Clears all 54 slots and then places the two buttons. The other bottom-row slots stay
         * empty and handleTopClick cancels clicks there.
         */
        private void render() {
            for (int slot = 0; slot < GUI_SIZE; slot++) {
                inventory.setItem(slot, null);
            }

            inventory.setItem(CANCEL_SLOT, new ItemBuilder(Material.BARRIER)
                    .name("<red>Cancel")
                    .lore(List.of("<gray>Close and return all items."))
                    .build());

            inventory.setItem(CONFIRM_SLOT,GuiTheme.confirmHead(
                    "<green>Confirm",
                    List.of("<gray>Sell all placed items.")));
        }

        /**
         * Returns items and unregisters before closing the view. The close this triggers therefore
         * reaches no session listener, and onClose cannot run a second time.
         */
        private void shutdown() {
            if (closed) {
                return;
            }
            returnAllInputItems();
            closeInternal();
            // Closes the view only if the player is still looking at this GUI, not some other
            // inventory.
            if (player.isOnline() && player.getOpenInventory().getTopInventory().equals(inventory)) {
                player.closeInventory();
            }
        }

        private void closeInternal() {
            if (closed) {
                return;
            }
            closed = true;
            HandlerList.unregisterAll(this);
            // The two-argument remove drops the entry only if it still maps to this session. A
            // newer session opened for the same player stays registered.
            openSessions.remove(player.getUniqueId(), this);
            if (player.isOnline()) {
                removeWorthLore(player);
            }
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Every session's listener sees every click, so it first filters by player and by this
            // exact top inventory.
            if (!event.getWhoClicked().getUniqueId().equals(player.getUniqueId())) {
                return;
            }
            if (!event.getView().getTopInventory().equals(inventory)) {
                return;
            }

            // Risky click types are cancelled anywhere in the view, including clicks in the
            // player's own inventory below the GUI.
            if (isDangerous(event)) {
                event.setCancelled(true);
                return;
            }

            // Raw slots 0 to 53 belong to the GUI, and higher raw slots belong to the player's
            // inventory.
            int rawSlot = event.getRawSlot();
            if (rawSlot >= 0 && rawSlot < GUI_SIZE) {
                handleTopClick(event, rawSlot);
                return;
            }

            handlePlayerInventoryClick(event);
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (!event.getWhoClicked().getUniqueId().equals(player.getUniqueId())) {
                return;
            }
            if (!event.getView().getTopInventory().equals(inventory)) {
                return;
            }

            // The drag is cancelled as a whole if any touched GUI slot lies outside the input
            // area. Drags that stay inside the player's inventory pass through unchecked.
            boolean touchesTop = false;
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot >= 0 && rawSlot < GUI_SIZE) {
                    touchesTop = true;
                    if (!inputSlots.contains(rawSlot)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            if (!touchesTop) {
                return;
            }

            ItemStack cursor = event.getOldCursor();
            if (cursor != null
                    && !cursor.getType().isAir()
                    && SellGuiModule.this.isBlocked(cursor)) {
                event.setCancelled(true);
                ColorUtil.send(player, "<red>That item cannot be placed in this GUI.");
            }
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            if (!event.getPlayer().getUniqueId().equals(player.getUniqueId())) {
                return;
            }
            if (!event.getInventory().equals(inventory)) {
                return;
            }
            // This also runs after a sale, because confirmSale closes the inventory. By then the
            // sold slots are empty, so only the unsold items come back.
            returnAllInputItems();
            closeInternal();
        }

        private void handleTopClick(InventoryClickEvent event, int rawSlot) {
            // Closing the view fires onClose, which returns the items.
            if (rawSlot == CANCEL_SLOT) {
                event.setCancelled(true);
                player.closeInventory();
                return;
            }
            if (rawSlot == CONFIRM_SLOT) {
                event.setCancelled(true);
                confirmSale();
                return;
            }
            if (!inputSlots.contains(rawSlot)) {
                event.setCancelled(true);
                return;
            }

            // A click on an input slot proceeds normally unless the cursor holds a blocked item.
            // Taking items out is always allowed.
            ItemStack cursor = event.getCursor();
            if (cursor != null
                    && !cursor.getType().isAir()
                    && SellGuiModule.this.isBlocked(cursor)) {
                event.setCancelled(true);
                ColorUtil.send(player, "<red>That item cannot be placed in this GUI.");
            }
        }

        /**
         * Only shift-clicks from the player's inventory are handled here, and other clicks there
         * go through untouched. The whole stack goes into the first empty input slot without
         * merging into partial stacks, and its source slot is then cleared.
         */
        private void handlePlayerInventoryClick(InventoryClickEvent event) {
            if (event.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                return;
            }

            event.setCancelled(true);

            ItemStack current = event.getCurrentItem();
            if (current == null || current.getType().isAir()) {
                return;
            }
            if (SellGuiModule.this.isBlocked(current)) {
                ColorUtil.send(player, "<red>That item cannot be placed in this GUI.");
                return;
            }

            int slot = firstEmptyInputSlot();
            if (slot == -1) {
                ColorUtil.send(player, "<red>The sell GUI is full.");
                return;
            }

            inventory.setItem(slot, current.clone());
            if (event.getClickedInventory() != null) {
                event.getClickedInventory().setItem(event.getSlot(), new ItemStack(Material.AIR));
            }
        }

        private int firstEmptyInputSlot() {
            for (int slot : inputSlots) {
                ItemStack current = inventory.getItem(slot);
                if (current == null || current.getType().isAir()) {
                    return slot;
                }
            }
            return -1;
        }

        /**
         * These clicks move items through hotbar swaps, collecting or dropping, which
         * handleTopClick's per-slot checks do not cover.
         */
        private boolean isDangerous(InventoryClickEvent event) {
            ClickType click = event.getClick();
            InventoryAction action = event.getAction();

            return click == ClickType.DOUBLE_CLICK
                    || click == ClickType.NUMBER_KEY
                    || click == ClickType.DROP
                    || click == ClickType.CONTROL_DROP
                    || click == ClickType.SWAP_OFFHAND
                    || action == InventoryAction.COLLECT_TO_CURSOR
                    || action == InventoryAction.HOTBAR_SWAP
                    || action == InventoryAction.HOTBAR_MOVE_AND_READD;
        }

        /**
         * The total is computed before any slot is cleared, so an overflow stops the sale with the
         * GUI unchanged. For example, 64 items at 0.5 and 10 at 12 give 32 + 120 = 152 for 74
         * items.
         */
        private void confirmSale() {
            if (currencyManager == null) {
                ColorUtil.send(player, "<red>Economy is unavailable right now.");
                return;
            }

            double total = 0D;
            int soldAmount = 0;
            List<Integer> soldSlots = new ArrayList<>();

            for (int slot : inputSlots) {
                ItemStack stack = inventory.getItem(slot);
                // getSellPrice returns -1 for empty slots, so the loop skips them before it reads
                // getAmount.
                double unitPrice = SellGuiModule.this.getSellPrice(stack);
                if (!Double.isFinite(unitPrice) || unitPrice <= 0D) {
                    continue;
                }

                double lineTotal = unitPrice * stack.getAmount();
                if (!Double.isFinite(lineTotal) || lineTotal <= 0D) {
                    continue;
                }

                total += lineTotal;
                if (!Double.isFinite(total)) {
                    ColorUtil.send(player, "<red>Could not sell these items due to a price overflow.");
                    return;
                }

                soldAmount += stack.getAmount();
                soldSlots.add(slot);
            }

            if (soldAmount <= 0 || total <= 0D) {
                ColorUtil.send(player, "<red>Place sellable items in the GUI first.");
                return;
            }

            // Sold slots are emptied before the deposit and before the close. The close then
            // returns only what was not sold.
            for (int slot : soldSlots) {
                inventory.setItem(slot, null);
            }

            currencyManager.deposit(player.getUniqueId(), CurrencyType.MONEY, total);
            String totalText = formatPrice(total);
            String title = ChatColor.translateAlternateColorCodes('&', "&a$" + totalText);
            String subtitle = ChatColor.translateAlternateColorCodes(
                    '&', "&7You sold &a" + soldAmount + " &7items in this batch");
            // Timings are in ticks: fade-in 0, stay 40, fade-out 10.
            player.sendTitle(title, subtitle, 0, 40, 10);
            GuiSound.tradeSuccess(player);
            player.closeInventory();
        }

        /**
         * Returns clones with the worth lines removed and clears each slot, so a second call finds
         * nothing to return.
         */
        private void returnAllInputItems() {
            List<ItemStack> returns = new ArrayList<>();
            for (int slot : inputSlots) {
                ItemStack stack = inventory.getItem(slot);
                if (stack == null || stack.getType().isAir()) {
                    continue;
                }
                ItemStack clean = stack.clone();
                removeWorthLoreFromItem(clean);
                returns.add(clean);
                inventory.setItem(slot, null);
            }
            returnItems(player, returns);
        }
    }
}
