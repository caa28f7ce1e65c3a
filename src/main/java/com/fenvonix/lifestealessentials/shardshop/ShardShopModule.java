/*
 * Runs a shop where players spend shards on configured items, and enforces the behaviour of the
 * special items it sells. A purchase goes from purchase through a per-player lock into
 * executePurchase, which checks the balance and inventory space before withdrawing, then grants
 * experience, money or an item. Items are recognised later only by string tags in their persistent
 * data, read through getPdcString under keys created in onEnable. Event handlers use these tags to
 * expire timed tools, widen drill and tree-chopper breaks, instabreak with the multitool, and set
 * the type of placed spawners. A repeating task gives off-hand gem holders their potion effects.
 */
package com.fenvonix.lifestealessentials.shardshop;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.TransactionManager;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ShardShopModule extends AbstractModule implements Listener {

    /**
     * Caps how many extra logs one tree-chopper break removes; the starting log is broken by the
     * event itself and is not counted, so up to 256 extra blocks fall.
     */
    private static final int MAX_TREE_BREAK = 256;

    private TransactionManager transactionManager;
    private CurrencyManager currencyManager;
    /**
     * Handle of the repeating gem task, kept so onDisable can cancel it.
     */
    private BukkitTask gemTask;

    /**
     * The four keys stay null until onEnable runs, and every handler and getter reads them.
     */
    private NamespacedKey toolTypeKey;
    private NamespacedKey toolExpiryKey;
    private NamespacedKey gemTypeKey;
    private NamespacedKey spawnerTypeKey;
    /**
     * Enabled flag, slot and price per ShardItem, rebuilt from scratch each time the config loads.
     */
    private final Map<ShardItem, ItemConfig> itemConfig = new EnumMap<>(ShardItem.class);

    public ShardShopModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
        this.transactionManager = plugin.getTransactionManager();
    }

    @Override
    public String getName() {
        return "shardshop";
    }

    @Override
    protected void onEnable() {
        // The keys are created before the listener and the timer are registered, because both read
        // them on their first call.
        this.toolTypeKey = new NamespacedKey(plugin, "shardshop_tool_type");
        this.toolExpiryKey = new NamespacedKey(plugin, "shardshop_tool_expiry");
        this.gemTypeKey = new NamespacedKey(plugin, "shardshop_gem_type");
        this.spawnerTypeKey = new NamespacedKey(plugin, "shardshop_spawner_type");
        this.transactionManager = plugin.getTransactionManager();
        // May be null if no currency module has a manager yet; formattedShards and executePurchase
        // retry the lookup when they need it.
        this.currencyManager = resolveCurrencyManager();
        loadShardShopConfig();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // First run after 20 ticks, then every 40; each effect lasts 100 ticks, so it is renewed
        // before it runs out.
        gemTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGemEffects, 20L, 40L);
    }

    @Override
    protected void onDisable() {
        HandlerList.unregisterAll(this);
        if (gemTask != null) {
            gemTask.cancel();
            gemTask = null;
        }
        // Cleared so the next enable or use looks the manager up again.
        currencyManager = null;
    }

    public void open(Player player) {
        if (!player.hasPermission("aiols.shardshop.use")) {
            ColorUtil.send(player, "<red>You do not have permission to use shard shop.");
            return;
        }
        new ShardShopGUI(plugin, this, player).open();
    }

    /**
     * Runs executePurchase directly when there is no transaction manager; otherwise under the
     * buyer's lock, passing BUSY, which the switch below reports as another shard transaction
     * already running.
     */
    public void purchase(Player player, ConfiguredItem configuredItem) {
        ShardItem item = configuredItem.item();
        PurchaseState state;
        if (transactionManager == null) {
            state = executePurchase(player, configuredItem);
        } else {
            state = transactionManager.withLock(player.getUniqueId(), () -> executePurchase(player, configuredItem), PurchaseState.BUSY);
        }

        switch (state) {
            case OK -> {
                String coloredName = ChatColor.translateAlternateColorCodes('&', item.displayName());
                ColorUtil.send(player, "§aPurchased §f" + coloredName + "§a for §f" + configuredItem.price() + " shards§a.");
                GuiSound.purchaseSuccess(player);
            }
            case INSUFFICIENT_SHARDS -> ColorUtil.send(player, "<red>You do not have enough shards.");
            case INVENTORY_FULL -> ColorUtil.send(player, "<red>You need at least one free inventory slot.");
            case NO_ECONOMY -> ColorUtil.send(player, "<red>Economy is unavailable.");
            case BUSY -> ColorUtil.send(player, "<red>Another shard transaction is already running.");
            case ERROR -> ColorUtil.send(player, "<red>Purchase failed due to an unexpected error.");
            default -> {
            }
        }
    }

    public NamespacedKey toolTypeKey() {
        return toolTypeKey;
    }

    public NamespacedKey toolExpiryKey() {
        return toolExpiryKey;
    }

    public NamespacedKey gemTypeKey() {
        return gemTypeKey;
    }

    public NamespacedKey spawnerTypeKey() {
        return spawnerTypeKey;
    }

    /**
     * Skips items with no config entry or disabled, and returns a new list ordered by slot.
     */
    public List<ConfiguredItem> getConfiguredItems() {
        List<ConfiguredItem> entries = new ArrayList<>();
        for (ShardItem item : ShardItem.values()) {
            ItemConfig cfg = itemConfig.get(item);
            if (cfg != null && cfg.enabled()) {
                entries.add(new ConfiguredItem(item, cfg.slot(), cfg.price()));
            }
        }
        entries.sort(Comparator.comparingInt(ConfiguredItem::slot));
        return entries;
    }

    /**
     * Returns "0" for a null player or when no currency manager can be found, rather than failing.
     */
    public String formattedShards(Player player) {
        if (player == null) {
            return "0";
        }
        if (currencyManager == null) {
            currencyManager = resolveCurrencyManager();
        }
        if (currencyManager == null) {
            return "0";
        }
        double shards = currencyManager.get(player.getUniqueId(), CurrencyType.SHARDS);
        return currencyManager.format(CurrencyType.SHARDS, shards);
    }

    /**
     * Every check that can refuse the sale runs before the withdrawal, so a refusal leaves the
     * balance untouched; the withdrawal itself can still return false, which is reported as too
     * few shards.
     */
    private PurchaseState executePurchase(Player player, ConfiguredItem configuredItem) {
        ShardItem item = configuredItem.item();
        UUID playerId = player.getUniqueId();
        if (currencyManager == null) {
            currencyManager = resolveCurrencyManager();
        }
        if (currencyManager == null) {
            return PurchaseState.NO_ECONOMY;
        }
        if (!currencyManager.has(playerId, CurrencyType.SHARDS, configuredItem.price())) {
            return PurchaseState.INSUFFICIENT_SHARDS;
        }

        // A null reward skips the space check; the item branches below then report ERROR.
        ItemStack reward = item.createRewardItem(this);
        if (reward != null && !canFit(player, reward)) {
            return PurchaseState.INVENTORY_FULL;
        }

        if (!currencyManager.withdraw(playerId, CurrencyType.SHARDS, configuredItem.price())) {
            return PurchaseState.INSUFFICIENT_SHARDS;
        }

        try {
            switch (item.rewardType()) {
                case EXP -> player.giveExpLevels(item.value());
                case MONEY -> currencyManager.deposit(player.getUniqueId(), CurrencyType.MONEY, item.value());
                case GEM, BOOK, TOOL, SPAWNER -> {
                    if (reward == null) {
                        return PurchaseState.ERROR;
                    }
                    // A copy is added because addItem may change the stack it is given; anything
                    // it could not place is dropped at the player's feet.
                    ItemStack cloned = reward.clone();
                    Map<Integer, ItemStack> leftover = player.getInventory().addItem(cloned);
                    leftover.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
                }
            }
            return PurchaseState.OK;
        } catch (Exception ex) {
            // Any exception after the withdrawal refunds exactly the price taken.
            currencyManager.deposit(playerId, CurrencyType.SHARDS, configuredItem.price());
            plugin.getLogger().severe("Shard shop purchase failed for " + player.getName() + ": " + ex.getMessage());
            return PurchaseState.ERROR;
        }
    }

    /**
     * Reads items.<lower-case enum name>, for example items.multitool, and falls back to the
     * enum's own slot and price for a missing section or key.
     */
    private void loadShardShopConfig() {
        itemConfig.clear();
        FileConfiguration cfg = configManager.get("shardshop.yml");
        ConfigurationSection itemsSection = cfg.getConfigurationSection("items");

        for (ShardItem item : ShardItem.values()) {
            String key = item.name().toLowerCase(Locale.ROOT);
            int defaultSlot = item.slot();
            int defaultPrice = item.price();
            // The multitool is disabled unless the config enables it.
            boolean defaultEnabled = item != ShardItem.MULTITOOL; // multitool hidden unless configured

            // SILK_TOUCH_I is always disabled, whatever the config says.
            if (item == ShardItem.SILK_TOUCH_I) {
                itemConfig.put(item, new ItemConfig(false, defaultSlot, defaultPrice));
                continue;
            }

            if (itemsSection == null) {
                itemConfig.put(item, new ItemConfig(defaultEnabled, defaultSlot, defaultPrice));
                continue;
            }
            ConfigurationSection section = itemsSection.getConfigurationSection(key);
            if (section == null) {
                itemConfig.put(item, new ItemConfig(defaultEnabled, defaultSlot, defaultPrice));
                continue;
            }

            boolean enabled = section.getBoolean("enabled", defaultEnabled);
            int slot = section.getInt("slot", defaultSlot);
            int price = section.getInt("price", defaultPrice);

            // A slot below zero or at or beyond ShardShopGUI.SIZE falls back to the default slot.
            if (slot < 0 || slot >= ShardShopGUI.SIZE) {
                slot = defaultSlot;
            }
            // A negative price is clamped to 0, which makes the item free.
            if (price < 0) {
                price = 0;
            }
            itemConfig.put(item, new ItemConfig(enabled, slot, price));
        }
    }

    /**
     * Simulates the insertion on cloned storage contents, so the real inventory is never changed.
     * Similar stacks are topped up first, then empty slots are filled. For example, 20 incoming
     * items beside a similar stack of 50 out of 64 move 14 there, leaving 6 for the first empty
     * slot, so the result is true.
     */
    private boolean canFit(Player player, ItemStack incoming) {
        ItemStack[] simulated = Arrays.stream(player.getInventory().getStorageContents())
            .map(item -> item == null ? null : item.clone())
            .toArray(ItemStack[]::new);

        int remaining = incoming.getAmount();

        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            ItemStack existing = simulated[i];
            if (existing == null || existing.getType().isAir() || !existing.isSimilar(incoming)) {
                continue;
            }
            int max = existing.getMaxStackSize();
            int free = Math.max(0, max - existing.getAmount());
            if (free <= 0) {
                continue;
            }
            int move = Math.min(free, remaining);
            existing.setAmount(existing.getAmount() + move);
            remaining -= move;
        }

        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            ItemStack existing = simulated[i];
            if (existing != null && !existing.getType().isAir()) {
                continue;
            }
            int move = Math.min(incoming.getMaxStackSize(), remaining);
            ItemStack place = incoming.clone();
            place.setAmount(move);
            simulated[i] = place;
            remaining -= move;
        }

        return remaining <= 0;
    }

    /**
     * Only items tagged with a spawner type are handled. A stored name that is not an EntityType
     * constant is ignored, and the spawner keeps its default type.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        String typeName = getPdcString(event.getItemInHand(), spawnerTypeKey);
        if (typeName == null) {
            return;
        }
        if (!(event.getBlockPlaced().getState() instanceof CreatureSpawner spawner)) {
            return;
        }

        try {
            spawner.setSpawnedType(EntityType.valueOf(typeName));
            // Forces the state write without a physics update.
            spawner.update(true, false);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Checks the newly selected hotbar slot, so an expired tool is removed as soon as it is held.
     */
    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        ItemStack stack = event.getPlayer().getInventory().getItem(event.getNewSlot());
        invalidateExpiredTool(event.getPlayer(), stack, event.getNewSlot());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || item.getType().isAir()) {
            return;
        }

        String gemType = getPdcString(item, gemTypeKey);
        // Gem items cannot be used on blocks; any other action with a gem goes on to the tool
        // check.
        if (gemType != null && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            return;
        }

        String toolType = getPdcString(item, toolTypeKey);
        if (toolType == null) {
            return;
        }

        if (isExpired(item)) {
            event.setCancelled(true);
            // Clears each hand whose item is similar to the expired one, so both hands may be
            // emptied.
            removeItemFromHands(player, item);
            ColorUtil.send(player, "<red>This special tool has expired.");
        }
    }

    /**
     * HIGH priority with ignoreCancelled means this runs after lower-priority handlers and never
     * widens a break that has already been cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Material brokenType = event.getBlock().getType();

        ItemStack tool = player.getInventory().getItemInMainHand();
        String toolType = getPdcString(tool, toolTypeKey);
        if (toolType == null) {
            return;
        }

        // An expired tool cancels the break and empties the main hand.
        if (isExpired(tool)) {
            event.setCancelled(true);
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            ColorUtil.send(player, "<red>This special tool has expired.");
            return;
        }

        if (brokenType == Material.BEDROCK) {
            event.setCancelled(true);
            return;
        }

        // Other tool types, such as the multitool, add nothing here; the multitool acts in
        // onBlockDamage.
        switch (toolType) {
            case "drill" -> applyDrill(event, player, tool);
            case "tree_chopper" -> applyTreeChopper(event, player, tool);
            default -> {
            }
        }
    }

    /**
     * Fires when the player starts hitting a block. It enforces expiry again, stops the drill from
     * working on bedrock, and lets the multitool break any pickaxe-, axe- or shovel-mineable block
     * at once.
     */
    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        String toolType = getPdcString(tool, toolTypeKey);
        if (toolType == null) {
            return;
        }

        if (isExpired(tool)) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            ColorUtil.send(player, "<red>This special tool has expired.");
            event.setCancelled(true);
            return;
        }

        Material type = event.getBlock().getType();
        if (toolType.equals("drill")) {
            if (type == Material.BEDROCK) {
                event.setCancelled(true);
            }
            return;
        }

        if (toolType.equals("multitool")) {
            if (Tag.MINEABLE_PICKAXE.isTagged(type)
                || Tag.MINEABLE_AXE.isTagged(type)
                || Tag.MINEABLE_SHOVEL.isTagged(type)) {
                event.setInstaBreak(true);
            }
        }
    }

    /**
     * Only neighbours of the same material as the origin are broken; the origin is left to the
     * event.
     */
    private void applyDrill(BlockBreakEvent event, Player player, ItemStack tool) {
        Block origin = event.getBlock();
        Material targetType = origin.getType();
        if (targetType.isAir()) {
            return;
        }

        Vector direction = player.getEyeLocation().getDirection();
        List<Block> blocks = getDrillBlocks(origin, direction);

        for (Block block : blocks) {
            if (block.equals(origin)) {
                continue;
            }
            if (block.getType() != targetType) {
                continue;
            }
            breakAdditionalBlock(player, tool, block);
        }
    }

    /**
     * Picks the 3x3 plane across the strongest axis of the look direction; ties go to Y, then X.
     * For example, a direction of (0.6, 0.2, 0.77) has Z strongest, so the else branch returns the
     * upright wall of dx and dy offsets. Each result holds nine blocks, including the centre.
     */
    private List<Block> getDrillBlocks(Block center, Vector lookDirection) {
        List<Block> blocks = new ArrayList<>(9);
        double x = Math.abs(lookDirection.getX());
        double y = Math.abs(lookDirection.getY());
        double z = Math.abs(lookDirection.getZ());

        if (y >= x && y >= z) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    blocks.add(center.getRelative(dx, 0, dz));
                }
            }
        } else if (x >= y && x >= z) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    blocks.add(center.getRelative(0, dy, dz));
                }
            }
        } else {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    blocks.add(center.getRelative(dx, dy, 0));
                }
            }
        }

        return blocks;
    }

    /**
     * Breadth-first search through connected logs. The visited set skips blocks queued more than
     * once, and blocks that are not logs are dequeued but never expanded, so the search stops at
     * leaves and air.
     */
    private void applyTreeChopper(BlockBreakEvent event, Player player, ItemStack tool) {
        Block start = event.getBlock();
        if (!isLog(start.getType())) {
            return;
        }

        ArrayDeque<Block> queue = new ArrayDeque<>();
        Set<Block> visited = new HashSet<>();
        queue.add(start);
        int broken = 0;

        while (!queue.isEmpty() && broken < MAX_TREE_BREAK) {
            Block current = queue.poll();
            if (!visited.add(current)) {
                continue;
            }
            if (!isLog(current.getType())) {
                continue;
            }
            // The start block is expanded but not broken here, because the triggering event
            // removes it.
            if (!current.equals(start)) {
                breakAdditionalBlock(player, tool, current);
                broken++;
            }

            // Every BlockFace except SELF is queued, so logs touching only diagonally in the
            // horizontal plane are reached as well as the six faces.
            for (BlockFace face : BlockFace.values()) {
                if (face == BlockFace.SELF) {
                    continue;
                }
                queue.add(current.getRelative(face));
            }
        }
    }

    /**
     * Matching by name suffix also catches stripped variants, such as STRIPPED_OAK_LOG, and
     * MUSHROOM_STEM; names ending in _WOOD are not matched.
     */
    private boolean isLog(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_STEM") || name.endsWith("_HYPHAE");
    }

    /**
     * Drops are worked out with the tool and player, so the tool's enchantments apply. The block
     * is then set to air without physics instead of being broken through another event, so these
     * handlers are not entered again for it.
     */
    private void breakAdditionalBlock(Player player, ItemStack tool, Block block) {
        if (block.getType().isAir() || block.getType() == Material.BEDROCK) {
            return;
        }
        block.getDrops(tool, player).forEach(drop -> block.getWorld().dropItemNaturally(block.getLocation(), drop));
        block.setType(Material.AIR, false);
    }

    private void tickGemEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            ItemStack offHand = player.getInventory().getItemInOffHand();
            String gemType = getPdcString(offHand, gemTypeKey);
            if (gemType == null) {
                continue;
            }

            if (gemType.equals("regen")) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0, true, false, true));
            } else if (gemType.equals("strength")) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, 0, true, false, true));
            }
        }
    }

    /**
     * Clears the whole slot, but only for a tagged tool whose expiry has passed.
     */
    private void invalidateExpiredTool(Player player, ItemStack item, int slot) {
        if (getPdcString(item, toolTypeKey) == null) {
            return;
        }
        if (!isExpired(item)) {
            return;
        }
        player.getInventory().setItem(slot, new ItemStack(Material.AIR));
        ColorUtil.send(player, "<red>This special tool has expired.");
    }

    /**
     * Items without an expiry value never expire; the stored value is compared with the current
     * time in milliseconds.
     */
    private boolean isExpired(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        Long expiry = meta.getPersistentDataContainer().get(toolExpiryKey, PersistentDataType.LONG);
        return expiry != null && System.currentTimeMillis() > expiry;
    }

    private void removeItemFromHands(Player player, ItemStack target) {
        PlayerInventory inv = player.getInventory();
        if (inv.getItemInMainHand().isSimilar(target)) {
            inv.setItemInMainHand(new ItemStack(Material.AIR));
        }
        if (inv.getItemInOffHand().isSimilar(target)) {
            inv.setItemInOffHand(new ItemStack(Material.AIR));
        }
    }

    /**
     * Returns null for null or air stacks, stacks without meta, or a missing key; every handler
     * uses this to ignore items that are not from the shop.
     */
    private String getPdcString(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.get(key, PersistentDataType.STRING);
    }

    /**
     * Returns the manager of the first loaded CurrencyModule that has one, or null if none does.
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

    /**
     * Outcomes of executePurchase, each turned into a player message in purchase.
     */
    private enum PurchaseState {
        OK,
        INSUFFICIENT_SHARDS,
        INVENTORY_FULL,
        NO_ECONOMY,
        BUSY,
        ERROR
    }

    /**
     * Private per-item settings read from config; ConfiguredItem below is the public, enabled-only
     * view for callers.
     */
    private record ItemConfig(boolean enabled, int slot, int price) {
    }

    public record ConfiguredItem(ShardItem item, int slot, int price) {
    }
}
