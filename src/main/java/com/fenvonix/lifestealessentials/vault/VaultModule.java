/*
 * Runs per-player item vaults: a paged 54-slot selector lists vault numbers as green or red
 * shulker icons, and clicking an owned one opens a 27-slot storage inventory. That inventory is
 * filled from data/vaults.yml, where items are stored as base64 strings by slot. Each GUI carries
 * its own holder type so the click and close listeners can tell selector, storage and unrelated
 * inventories apart. openVaultStorage records which vault each player has open so onDisable can
 * flush it, and selectorPageByPlayer holds the page that onClick uses to map a slot to a vault
 * number. Access grows from vault 1 through rank limits, permission nodes and coinshop purchases.
 */
package com.fenvonix.lifestealessentials.vault;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.coinshop.CoinShopModule;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.Module;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.ItemSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VaultModule extends AbstractModule implements Listener {
    private static final int SELECTOR_SIZE = 54;
    /**
     * The top five rows hold vault icons; the bottom row keeps the previous, close and next
     * buttons at slots 47, 49 and 51.
     */
    private static final int SELECTOR_CONTENT_SLOTS = 45;
    private static final int SELECTOR_PREV_SLOT = 47;
    private static final int SELECTOR_CLOSE_SLOT = 49;
    private static final int SELECTOR_NEXT_SLOT = 51;
    private static final String SELECTOR_TITLE = "Vault Selector";
    private static final int VAULT_ROWS = 3;
    /**
     * 27 storage slots; loadVault drops any saved slot key outside 0 to 26.
     */
    private static final int VAULT_SIZE = VAULT_ROWS * 9;

    /**
     * Player to vault index of the storage inventory they have open. It is set only after the
     * inventory is shown and removed on close.
     */
    private final Map<UUID, Integer> openVaultStorage = new ConcurrentHashMap<>();
    /**
     * Page last shown to each player; onClick falls back to page 0 when no entry exists.
     */
    private final Map<UUID, Integer> selectorPageByPlayer = new ConcurrentHashMap<>();
    /**
     * Highest vault number shown or accessible, read on enable; hasVaultAccess rejects anything
     * above it.
     */
    private int maxVaultsInSelector;

    public VaultModule(LifestealEssentialsPlugin plugin) { super(plugin); }

    @Override public String getName() { return "vault"; }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("vault.yml");
        // Clamped so that a configured 0 or negative value still allows one vault; 54 is used when
        // the key is absent.
        maxVaultsInSelector = Math.max(1, cfg.getInt("max-vaults", 54));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    protected void onDisable() {
        // Listeners go first, then open vaults are saved from each player's current top inventory,
        // because no close event will reach this module after it is disabled.
        HandlerList.unregisterAll(this);
        plugin.getServer().getOnlinePlayers().forEach(p -> {
            if (openVaultStorage.containsKey(p.getUniqueId())) {
                saveVault(p, openVaultStorage.get(p.getUniqueId()), p.getOpenInventory().getTopInventory());
            }
        });
        openVaultStorage.clear();
        selectorPageByPlayer.clear();
    }

    /**
     * Public entry point that always starts on the first page.
     */
    public void openVaultMenu(Player player) {
        openVaultMenu(player, 0);
    }

    private void openVaultMenu(Player player, int page) {
        int pageCount = getSelectorPageCount();
        // Clamps the request into range: with 2 pages, page 5 becomes 1 and page -1 becomes 0.
        int safePage = Math.max(0, Math.min(page, pageCount - 1));
        selectorPageByPlayer.put(player.getUniqueId(), safePage);

        VaultSelectorHolder holder = new VaultSelectorHolder();
        Inventory selector = Bukkit.createInventory(holder, SELECTOR_SIZE, GuiTheme.title(player, SELECTOR_TITLE));
        // The holder has to exist before createInventory, so the inventory is attached to it
        // afterwards.
        holder.bind(selector);
        // Every slot starts as filler; vault icons and buttons then overwrite their own slots.
        for (int slot = 0; slot < SELECTOR_SIZE; slot++) selector.setItem(slot, filler());

        int from = safePage * SELECTOR_CONTENT_SLOTS;
        for (int slot = 0; slot < SELECTOR_CONTENT_SLOTS; slot++) {
            // Vault numbers are 1-based and continue across pages: page 1, slot 0 gives 1 * 45 + 0
            // + 1 = 46.
            int vaultIndex = from + slot + 1;
            // Slots past the configured maximum keep their filler pane.
            if (vaultIndex > maxVaultsInSelector) break;
            boolean owned = hasVaultAccess(player, vaultIndex);
            ItemStack icon = new ItemStack(owned ? Material.GREEN_SHULKER_BOX : Material.RED_SHULKER_BOX);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.displayName(ColorUtil.mm((owned ? "<green>" : "<red>") + "Vault " + vaultIndex));
                List<Component> lore = new ArrayList<>();
                lore.add(GuiLore.mm(owned ? "<green>Owned" : "<red>Locked"));
                lore.add(GuiLore.mm(owned ? "<yellow>Click to open your storage." : "<gray>Requires rank, permission, or coinshop unlock."));
                meta.lore(lore);
                icon.setItemMeta(meta);
            }
            selector.setItem(slot, icon);
        }

        // The previous button appears only after the first page and the next button only before
        // the last, which matches the guards in onClick.
        if (safePage > 0) {
            selector.setItem(SELECTOR_PREV_SLOT, GuiTheme.previousPageHead("<red>Previous Page", List.of("<gray>Go to previous page.")));
        }
        selector.setItem(SELECTOR_CLOSE_SLOT, GuiTheme.closeHead("<red>Close", List.of("<gray>Close this menu.")));
        if (safePage + 1 < pageCount) {
            selector.setItem(SELECTOR_NEXT_SLOT, GuiTheme.nextPageHead("<green>Next Page", List.of("<gray>Go to next page.")));
        }

        // Whether to play the sound is decided before the inventory opens; the sound itself plays
        // afterwards.
        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(selector);
        if (playOpenSound) GuiSound.shulkerOpen(player);
    }

    public void openVault(Player player, int index) {
        // Order of checks: the number must be positive, the player must have access, then a
        // per-player lock is taken. The lock is released in finally even if loading or opening
        // throws.
        if (index <= 0) { ColorUtil.send(player, "<red>Invalid vault number."); return; }
        if (!hasVaultAccess(player, index)) { ColorUtil.send(player, "<red>You do not own vault <white>" + index + "<red>."); return; }
        if (!plugin.getTransactionManager().lock(player.getUniqueId())) { ColorUtil.send(player, "<red>Vault is busy. Try again."); return; }
        try {
            VaultStorageHolder holder = new VaultStorageHolder(index);
            Inventory inv = Bukkit.createInventory(holder, VAULT_SIZE, GuiTheme.title(player, "Vault " + index + " Storage"));
            holder.bind(inv);
            Map<Integer, ItemStack> loaded = loadVault(player, index);
            for (Map.Entry<Integer, ItemStack> entry : loaded.entrySet()) {
                // A stored item that cannot be placed is logged and its slot is removed from the
                // data file, so it does not fail again on the next open.
                try {
                    inv.setItem(entry.getKey(), entry.getValue());
                } catch (Throwable ex) {
                    plugin.getLogger().warning("[AIOLS] Skipping broken vault item at vault " + index + " slot " + entry.getKey() + " for " + player.getName() + ": " + ex.getMessage());
                    clearVaultSlot(player, index, entry.getKey());
                }
            }
            boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
            player.openInventory(inv);
            if (playOpenSound) GuiSound.shulkerOpen(player);
            // Recorded after openInventory, because opening a new inventory fires the close event
            // for the previous one. Recording first would let the generic close branch remove this
            // new entry.
            openVaultStorage.put(player.getUniqueId(), index);
        } finally {
            plugin.getTransactionManager().unlock(player.getUniqueId());
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Assumes the closing entity is a Player.
        Player player = (Player) event.getPlayer();
        InventoryHolder holder = event.getInventory().getHolder();
        // Drops the tracking entry and saves the closed inventory under the index its holder
        // carries, not under whatever the map held.
        if (holder instanceof VaultStorageHolder storageHolder) {
            openVaultStorage.remove(player.getUniqueId());
            saveVault(player, storageHolder.index(), event.getInventory());
            return;
        }
        if (holder instanceof VaultSelectorHolder) {
            // Changing page reopens the selector, which also fires this close event. The check
            // waits one tick and forgets the page only if the player is no longer looking at a
            // selector.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Inventory openTop = player.getOpenInventory().getTopInventory();
                if (!(openTop.getHolder() instanceof VaultSelectorHolder)) {
                    selectorPageByPlayer.remove(player.getUniqueId());
                }
            });
            return;
        }
        // Any other inventory closing clears the storage tracking for that player.
        openVaultStorage.remove(player.getUniqueId());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() instanceof VaultSelectorHolder) {
            // Cancelled before the range check, so clicks in the player's own inventory below the
            // selector are blocked too; raw slots 0 to 53 are the selector itself.
            event.setCancelled(true);
            if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) return;
            int slot = event.getRawSlot();
            int page = selectorPageByPlayer.getOrDefault(player.getUniqueId(), 0);
            int pageCount = getSelectorPageCount();

            if (slot == SELECTOR_PREV_SLOT && page > 0) {
                int target = page - 1;
                // The page reopen runs on the next tick through the scheduler rather than inside
                // the click event. Failures are logged and reported to the player.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        openVaultMenu(player, target);
                    } catch (Exception ex) {
                        plugin.getLogger().severe("[AIOLS] Failed to open previous vault page for " + player.getName() + ": " + ex.getMessage());
                        ColorUtil.send(player, "<red>Failed to open previous vault page.");
                    }
                });
                return;
            }
            if (slot == SELECTOR_NEXT_SLOT && page + 1 < pageCount) {
                int target = page + 1;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        openVaultMenu(player, target);
                    } catch (Exception ex) {
                        plugin.getLogger().severe("[AIOLS] Failed to open next vault page for " + player.getName() + ": " + ex.getMessage());
                        ColorUtil.send(player, "<red>Failed to open next vault page.");
                    }
                });
                return;
            }
            if (slot == SELECTOR_CLOSE_SLOT) { player.closeInventory(); return; }
            // The remaining bottom-row slots, filler included, do nothing.
            if (slot >= SELECTOR_CONTENT_SLOTS) return;
            // Same mapping as the icon layout: page 1, slot 3 gives vault 49.
            int selectedVault = page * SELECTOR_CONTENT_SLOTS + slot + 1;
            if (selectedVault > maxVaultsInSelector) return;
            // Access is checked here for immediate feedback and checked again inside openVault
            // when it runs.
            if (!hasVaultAccess(player, selectedVault)) { ColorUtil.send(player, "<red>You do not own vault <white>" + selectedVault + "<red>."); return; }
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    openVault(player, selectedVault);
                } catch (Exception ex) {
                    plugin.getLogger().severe("[AIOLS] Failed to open vault " + selectedVault + " for " + player.getName() + ": " + ex.getMessage());
                    ColorUtil.send(player, "<red>Failed to open that vault.");
                }
            });
            return;
        }
        // Clicks inside an open storage vault are left uncancelled so items can move freely.
        if (!(top.getHolder() instanceof VaultStorageHolder)) return;
    }

    /**
     * Replaces the whole vault section, writes each non-air item as base64 under its content
     * index, then copies the live config key by key into a fresh YamlConfiguration. The async save
     * receives that snapshot instead of the live object that later changes will keep editing.
     */
    private void saveVault(Player player, int index, Inventory inventory) {
        FileConfiguration live = plugin.getDataManager().getDataFile("data/vaults.yml");
        String base = "vaults." + player.getUniqueId() + "." + index;
        // Clearing first ensures that slots emptied since the last save do not keep their old
        // items.
        live.set(base, null);
        int slot = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) live.set(base + "." + slot, ItemSerializer.toBase64(item.clone()));
            slot++;
        }
        FileConfiguration clone = new YamlConfiguration();
        for (String key : live.getKeys(true)) {
            // getKeys(true) also returns section paths, so sections are recreated explicitly;
            // empty ones survive in the copy and leaf values fill the rest.
            if (live.get(key) instanceof ConfigurationSection) clone.createSection(key);
            else clone.set(key, live.get(key));
        }
        plugin.getDataManager().saveAsync("data/vaults.yml", clone);
    }

    /**
     * Returns slot to item for one vault; a missing section yields an empty map. Non-numeric keys
     * and undecodable items are logged and skipped, and out-of-range slots are skipped silently,
     * but none of them are removed from the file here.
     */
    private Map<Integer, ItemStack> loadVault(Player player, int index) {
        Map<Integer, ItemStack> map = new HashMap<>();
        FileConfiguration file = plugin.getDataManager().getDataFile("data/vaults.yml");
        String base = "vaults." + player.getUniqueId() + "." + index;
        ConfigurationSection sec = file.getConfigurationSection(base);
        if (sec == null) return map;
        for (String key : sec.getKeys(false)) {
            try {
                int slot = Integer.parseInt(key);
                if (slot < 0 || slot >= VAULT_SIZE) continue;
                String serialized = file.getString(base + "." + key);
                try {
                    ItemStack item = ItemSerializer.fromBase64(serialized);
                    if (item != null) {
                        map.put(slot, item.clone());
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("[AIOLS] Skipping corrupted vault item at " + base + "." + key + ": " + ex.getMessage());
                }
            } catch (NumberFormatException ex) {
                plugin.getLogger().warning("[AIOLS] Skipping invalid vault slot key '" + key + "' in " + base);
            }
        }
        return map;
    }

    private boolean hasVaultAccess(Player player, int index) {
        // Numbers outside 1 to maxVaultsInSelector are always denied, and vault 1 is always
        // granted.
        if (index <= 0 || index > maxVaultsInSelector) return false;
        if (index == 1) return true;
        for (Module module : plugin.getModuleManager().getModules()) {
            if (!(module instanceof RankModule rankModule) || !rankModule.isEnabled()) continue;
            // Only the first enabled RankModule is checked; break stops after it whether or not
            // its limit covers the index.
            if (index <= rankModule.maxVaults(player.getUniqueId())) return true;
            break;
        }
        // A node such as aiols.vault.7 grants that single vault.
        if (player.hasPermission("aiols.vault." + index)) return true;
        for (Module module : plugin.getModuleManager().getModules()) {
            // The first enabled CoinShopModule's answer is final; without one, access is denied.
            if (module instanceof CoinShopModule coinShop && coinShop.isEnabled()) return coinShop.ownsVault(player.getUniqueId(), index);
        }
        return false;
    }

    /**
     * Removes one stored slot and saves with the same snapshot copy that saveVault uses.
     */
    private void clearVaultSlot(Player player, int index, int slot) {
        FileConfiguration live = plugin.getDataManager().getDataFile("data/vaults.yml");
        String path = "vaults." + player.getUniqueId() + "." + index + "." + slot;
        live.set(path, null);
        FileConfiguration clone = new YamlConfiguration();
        for (String key : live.getKeys(true)) {
            if (live.get(key) instanceof ConfigurationSection) clone.createSection(key);
            else clone.set(key, live.get(key));
        }
        plugin.getDataManager().saveAsync("data/vaults.yml", clone);
    }

    private int getSelectorPageCount() {
        // Rounds up and never returns less than 1: 54 vaults give ceil(1.2) = 2 pages, and 45 give
        // 1.
        return Math.max(1, (int) Math.ceil(maxVaultsInSelector / (double) SELECTOR_CONTENT_SLOTS));
    }

    /**
     * Builds an item that has only a MiniMessage display name set.
     */
    private ItemStack nav(Material material, String name) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm(name));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack filler() {
        ItemStack stack = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        // A single-space name stops the pane from showing its default item name.
        if (meta != null) { meta.displayName(ColorUtil.mm(" ")); stack.setItemMeta(meta); }
        return stack;
    }

    /**
     * Marks an inventory as the selector. The inventory is attached through bind after creation.
     */
    private static final class VaultSelectorHolder implements InventoryHolder {
        private Inventory inventory;
        private void bind(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Marks a storage inventory and carries its vault number, so the close handler can save it
     * without looking up openVaultStorage.
     */
    private static final class VaultStorageHolder implements InventoryHolder {
        private final int index;
        private Inventory inventory;
        private VaultStorageHolder(int index) { this.index = index; }
        private void bind(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
        public int index() { return index; }
    }
}
