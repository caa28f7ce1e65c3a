/*
 * Manages crate blocks, reward pools and key items, and runs an animated roll when a player opens
 * a crate. Block positions map to crate types through string keys of the form world:x:y:z, and
 * those keys drive click handling, hologram placement per chunk and persistence. Rewards, block
 * mappings and queued keys live in memory and are written to crates.yml after each change, with
 * block mappings mirrored to the player data database, which wins on load when it holds any.
 * Opening a crate takes one key from the main hand, picks the prize up front, and hands control to
 * a per-player roll session that animates an inventory, grants the prize at the end and then
 * unregisters itself.
 */
package com.fenvonix.lifestealessentials.crate;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.core.PlayerDataDatabase;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.ItemSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as the event listener for crate clicks, crate block breaks and world and chunk loads, but
 * only between onEnable and onDisable. The maps below are read and changed from event handlers and
 * scheduler callbacks.
 */
public class CrateModule extends AbstractModule implements Listener {

    /**
     * One reward list per crate type, pre-filled in the constructor so lookups by type normally
     * find a list. Items are stored as clones and are serialized to Base64 strings in crates.yml.
     */
    private final Map<CrateType, List<ItemStack>> rewardsByType = new EnumMap<>(CrateType.class);
    /**
     * Block key (lower-cased world name plus block coordinates, see blockKey) to crate type.
     * Clicks, breaks, holograms and storage all look blocks up through this map, so every writer
     * must build keys with blockKey.
     */
    private final Map<String, CrateType> crateBlocks = new HashMap<>();
    /**
     * Keys owed to a player by UUID, counted per crate type. Filled by queuePendingKeys, for
     * example when a roll is cut short, and emptied for one player by claimPendingKeys.
     */
    private final Map<UUID, Map<CrateType, Integer>> pendingKeysByPlayer = new HashMap<>();
    /**
     * Hologram text displays spawned for each crate block key, kept so they can be removed when
     * the block is unmapped, its chunk unloads or the module shuts down.
     */
    private final Map<String, List<TextDisplay>> crateHologramsByBlock = new HashMap<>();
    /**
     * At most one running roll per player; openCrate refuses a second crate while an entry exists,
     * and a session removes itself in cancelAndCleanup.
     */
    private final Map<UUID, CrateRollSession> activeRollSessions = new HashMap<>();

    private File storageFile;
    private FileConfiguration storageConfig;
    /**
     * Tag stored on key items so a key is matched to its crate type by id instead of by its name.
     */
    private org.bukkit.NamespacedKey crateKeyTypeKey;
    /**
     * Tag set on every spawned hologram entity so the module's displays can be told apart from
     * other text displays.
     */
    private org.bukkit.NamespacedKey crateHologramKey;
    /**
     * Height of the first hologram line above the block's corner; the display is also shifted by
     * 0.5 on X and Z to sit over the block centre.
     */
    private static final double CRATE_HOLOGRAM_BASE_HEIGHT = 2.35D;
    /**
     * Vertical gap between lines; with five lines the last one sits at 2.35 - 4 × 0.28 = 1.23
     * blocks above the block.
     */
    private static final double CRATE_HOLOGRAM_LINE_SPACING = 0.28D;

    /**
     * Creates an empty reward list for each crate type so later get calls on rewardsByType return
     * a list even before storage is loaded.
     */
    public CrateModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
        for (CrateType crateType : CrateType.values()) {
            rewardsByType.put(crateType, new ArrayList<>());
        }
    }

    @Override
    public String getName() {
        return "crate";
    }

    @Override
    protected void onEnable() {
        crateKeyTypeKey = new org.bukkit.NamespacedKey(plugin, "crate_key_type");
        crateHologramKey = new org.bukkit.NamespacedKey(plugin, "crate_hologram");
        loadStorage();
        registerCommand();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        spawnAllCrateHolograms();
    }

    @Override
    protected void onDisable() {
        HandlerList.unregisterAll(this);
        // Iterates a copy because cancelAndCleanup removes the session from activeRollSessions,
        // which would break iteration over the live values view.
        for (CrateRollSession session : new ArrayList<>(activeRollSessions.values())) {
            if (session != null) {
                // Return the consumed key when the roll is cut short by a reload or stop.
                if (!session.finished) {
                    queuePendingKeys(session.playerId, session.crateType, 1);
                }
                session.cancelAndCleanup();
            }
        }
        activeRollSessions.clear();
        clearCrateHolograms();
        saveStorage();
    }

    /**
     * Left-click handler target; opens the read-only reward preview for the given crate type and
     * does nothing when either argument is null.
     */
    public void openPreview(Player player, CrateType crateType) {
        if (player == null || crateType == null) {
            return;
        }
        new CratePreviewGUI(plugin, this, player, crateType).open();
    }

    /**
     * Maps the solid block the player looks at within 7 blocks to the crate type, replacing any
     * earlier type on that block. The hologram is respawned with the new type and state is saved
     * at once; NO_BLOCK covers null arguments as well as looking at air or nothing.
     */
    public SetCrateResult setCrateAtTarget(Player player, CrateType crateType) {
        if (player == null || crateType == null) {
            return SetCrateResult.NO_BLOCK;
        }

        Block target = player.getTargetBlockExact(7);
        if (target == null || target.getType().isAir()) {
            return SetCrateResult.NO_BLOCK;
        }

        crateBlocks.put(blockKey(target.getLocation()), crateType);
        spawnOrRefreshCrateHologram(target.getLocation(), crateType);
        saveStorage();
        return SetCrateResult.SUCCESS;
    }

    /**
     * Appends a clone of the whole main-hand stack, amount included, to the crate's pool, so a
     * stack of 16 arrows becomes a prize of 16 arrows. Returns false for an empty hand; the held
     * item itself is left in the hand.
     */
    public boolean addHeldItemToCrate(Player player, CrateType crateType) {
        if (player == null || crateType == null) {
            return false;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            return false;
        }

        rewardsByType
                .computeIfAbsent(crateType, ignored -> new ArrayList<>())
                .add(held.clone());
        saveStorage();
        return true;
    }

    /**
     * Deletes every reward whose display name, material name or namespaced material key matches
     * the query once both sides go through normalizeRewardLookup. For example the queries "Diamond
     * Sword", "diamond_sword" and "minecraft:diamond_sword" all normalize to "diamondsword" and
     * remove each plain diamond sword. Returns how many entries went and saves only when at least
     * one did.
     */
    public int removeRewardsByName(CrateType crateType, String itemQuery) {
        if (crateType == null || itemQuery == null || itemQuery.isBlank()) {
            return 0;
        }

        List<ItemStack> rewards = rewardsByType.get(crateType);
        if (rewards == null || rewards.isEmpty()) {
            return 0;
        }

        String normalizedQuery = normalizeRewardLookup(itemQuery);
        if (normalizedQuery.isBlank()) {
            return 0;
        }

        int removed = 0;
        // Walks from the end so removing index i does not shift the entries not yet visited.
        for (int i = rewards.size() - 1; i >= 0; i--) {
            ItemStack reward = rewards.get(i);
            if (!rewardMatchesQuery(reward, normalizedQuery)) {
                continue;
            }
            rewards.remove(i);
            removed++;
        }

        if (removed > 0) {
            saveStorage();
        }
        return removed;
    }

    /**
     * Builds tab-complete names for a crate, one per normalized name: the first reward seen for a
     * normalized form supplies the shown spelling, and later rewards with the same form are
     * skipped. The result is sorted without regard to case.
     */
    public List<String> rewardNameSuggestions(CrateType crateType) {
        List<ItemStack> rewards = rewardsByType.get(crateType);
        if (rewards == null || rewards.isEmpty()) {
            return List.of();
        }

        Map<String, String> uniqueByNormalized = new HashMap<>();
        for (ItemStack reward : rewards) {
            if (reward == null || reward.getType().isAir()) {
                continue;
            }
            String name = itemName(reward);
            if (name.isBlank()) {
                continue;
            }
            String normalized = normalizeRewardLookup(name);
            if (normalized.isBlank() || uniqueByNormalized.containsKey(normalized)) {
                continue;
            }
            uniqueByNormalized.put(normalized, name);
        }

        List<String> names = new ArrayList<>(uniqueByNormalized.values());
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    public int rewardCount(CrateType crateType) {
        List<ItemStack> rewards = rewardsByType.get(crateType);
        return rewards == null ? 0 : rewards.size();
    }

    /**
     * Returns clones with null and air entries dropped, so callers such as the roll session and
     * preview can change the items without touching the stored pool.
     */
    public List<ItemStack> getRewards(CrateType crateType) {
        List<ItemStack> raw = rewardsByType.get(crateType);
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }

        List<ItemStack> copy = new ArrayList<>(raw.size());
        for (ItemStack stack : raw) {
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            copy.add(stack.clone());
        }
        return copy;
    }

    /**
     * Hands out keys in stacks of at most 64; for 130 keys the loop creates stacks of 64, 64 and
     * 2. Whatever does not fit in the inventory is dropped at the player's location.
     */
    public void giveKey(Player player, CrateType crateType, int amount) {
        if (player == null || crateType == null || amount <= 0) {
            return;
        }

        int remaining = amount;
        while (remaining > 0) {
            int stackAmount = Math.min(64, remaining);
            ItemStack key = createKey(crateType, stackAmount);
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(key);
            leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            remaining -= stackAmount;
        }
    }

    /**
     * Gives each online player the same amount and returns the number of players visited; zero
     * when the type is null or the amount is not positive.
     */
    public int giveKeyToAllOnline(CrateType crateType, int amount) {
        if (crateType == null || amount <= 0) {
            return 0;
        }

        int count = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            giveKey(online, crateType, amount);
            count++;
        }
        return count;
    }

    /**
     * Adds to any count already owed, so queuing 1 key on top of 2 leaves 3, then saves
     * immediately so the debt survives a restart. Null ids or types and non-positive amounts are
     * ignored.
     */
    public void queuePendingKeys(UUID playerId, CrateType crateType, int amount) {
        if (playerId == null || crateType == null || amount <= 0) {
            return;
        }

        Map<CrateType, Integer> pending = pendingKeysByPlayer.computeIfAbsent(playerId, ignored -> new EnumMap<>(CrateType.class));
        pending.merge(crateType, amount, Integer::sum);
        saveStorage();
    }

    /**
     * Removes the player's whole entry before giving anything, so keys are handed out once per
     * entry. Types are processed in enum order and the returned map lists what was given, empty
     * when nothing was owed.
     */
    public Map<CrateType, Integer> claimPendingKeys(Player player) {
        if (player == null) {
            return Map.of();
        }

        Map<CrateType, Integer> pending = pendingKeysByPlayer.remove(player.getUniqueId());
        if (pending == null || pending.isEmpty()) {
            return Map.of();
        }

        Map<CrateType, Integer> claimed = new EnumMap<>(CrateType.class);
        for (CrateType crateType : CrateType.values()) {
            int amount = pending.getOrDefault(crateType, 0);
            if (amount <= 0) {
                continue;
            }

            giveKey(player, crateType, amount);
            claimed.put(crateType, amount);
        }

        saveStorage();
        return claimed;
    }

    public List<String> typeIds() {
        List<String> values = new ArrayList<>();
        for (CrateType crateType : CrateType.values()) {
            values.add(crateType.id());
        }
        return values;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCrateInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        // Unmapped blocks fall through untouched; for a crate block the event is cancelled so the
        // block is neither used nor mined, then left-click previews and right-click opens.
        CrateType crateType = crateBlocks.get(blockKey(clicked.getLocation()));
        if (crateType == null) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();

        if (action == Action.LEFT_CLICK_BLOCK) {
            openPreview(player, crateType);
            return;
        }

        openCrate(player, crateType);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCrateBlockBreak(BlockBreakEvent event) {
        String key = blockKey(event.getBlock().getLocation());
        CrateType removed = crateBlocks.remove(key);
        if (removed == null) {
            return;
        }
        removeCrateHologram(key);
        saveStorage();
        ColorUtil.send(event.getPlayer(), "<yellow>Removed crate block mapping for " + removed.coloredDisplayName());
    }

    @EventHandler
    public void onWorldLoad(org.bukkit.event.world.WorldLoadEvent event) {
        Bukkit.getScheduler().runTask(plugin, this::spawnAllCrateHolograms);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        spawnCrateHologramsInChunk(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        removeCrateHologramsInChunk(event.getChunk());
    }

    /**
     * Checks run in a set order: an empty pool or an active session stops before the key is
     * touched, so a key is consumed only when a roll will actually start. The prize is chosen here
     * with uniform odds over the pool, for example one in four with four rewards, and the session
     * only animates towards it.
     */
    private void openCrate(Player player, CrateType crateType) {
        List<ItemStack> rewards = getRewards(crateType);
        if (rewards.isEmpty()) {
            ColorUtil.send(player, "<red>This crate has no rewards configured.");
            return;
        }

        if (activeRollSessions.containsKey(player.getUniqueId())) {
            ColorUtil.send(player, "<yellow>You are already opening a crate. Please wait.");
            return;
        }

        if (!consumeMainHandKey(player, crateType)) {
            ColorUtil.send(player, "<red>You need a " + crateType.keyDisplayName() + " <red>to open this crate.");
            return;
        }

        ItemStack reward = rewards.get(ThreadLocalRandom.current().nextInt(rewards.size())).clone();
        CrateRollSession session = new CrateRollSession(player, crateType, rewards, reward);
        activeRollSessions.put(player.getUniqueId(), session);
        session.start();
    }

    /**
     * Gives a clone of the prize, dropping overflow at the player's feet, and announces it. The
     * shown amount is at least 1 and the item name is escaped so text containing angle brackets is
     * not read as formatting.
     */
    private void finalizeCrateReward(Player player, ItemStack reward) {
        if (player == null || reward == null || reward.getType().isAir()) {
            return;
        }

        Map<Integer, ItemStack> leftover = player.getInventory().addItem(reward.clone());
        leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));

        int amount = Math.max(1, reward.getAmount());
        ColorUtil.send(player, "<green>You won <white>x" + amount + " " + escapeMiniText(itemName(reward)) + "<green>!");
    }

    /**
     * Plays the spin tick at the player's position for everyone nearby; if the first sound fails,
     * a button click is tried, and any second failure is swallowed so the spin keeps going.
     */
    private void playCrateTickSound(Player player) {
        if (player == null || !player.isOnline() || player.getWorld() == null) {
            return;
        }
        Location location = player.getLocation();
        try {
            player.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_HAT, org.bukkit.SoundCategory.MASTER, 0.65F, 1.90F);
        } catch (Exception ignored) {
            try {
                player.getWorld().playSound(location, Sound.UI_BUTTON_CLICK, org.bukkit.SoundCategory.MASTER, 0.60F, 1.75F);
            } catch (Exception ignoredToo) {
                // Ignore sound compatibility issues.
            }
        }
    }

    /**
     * Win fanfare made of two firework sounds; should either call throw, a level-up sound is
     * played instead.
     */
    private void playCrateWinSound(Player player) {
        if (player == null || !player.isOnline() || player.getWorld() == null) {
            return;
        }
        Location location = player.getLocation();
        try {
            player.getWorld().playSound(location, Sound.ENTITY_FIREWORK_ROCKET_BLAST, org.bukkit.SoundCategory.MASTER, 1.0F, 1.05F);
            player.getWorld().playSound(location, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, org.bukkit.SoundCategory.MASTER, 0.85F, 1.25F);
        } catch (Exception ignored) {
            try {
                player.getWorld().playSound(location, Sound.ENTITY_PLAYER_LEVELUP, org.bukkit.SoundCategory.MASTER, 0.90F, 1.15F);
            } catch (Exception ignoredToo) {
                // Ignore sound compatibility issues.
            }
        }
    }

    /**
     * Filler pane whose display name is a single space.
     */
    private ItemStack createPane(Material material) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm(" "));
            pane.setItemMeta(meta);
        }
        return pane;
    }

    /**
     * Pointer item placed directly above and below the prize slot in the roll GUI.
     */
    private ItemStack createMarkerItem() {
        ItemStack marker = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta meta = marker.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm("<red><bold>▼"));
            marker.setItemMeta(meta);
        }
        return marker;
    }

    /**
     * Copy of the prize renamed to a fixed label for the final frame; the item actually granted is
     * the unrenamed winningReward.
     */
    private ItemStack createPrizeDisplay(ItemStack reward) {
        ItemStack display = reward.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm("<green>Your Prize"));
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Takes exactly one matching key from the main hand: the last key clears the slot, otherwise a
     * clone with the amount lowered by one replaces it. Returns false and changes nothing when the
     * held item is not a key for this crate.
     */
    private boolean consumeMainHandKey(Player player, CrateType crateType) {
        PlayerInventory inventory = player.getInventory();
        ItemStack mainHand = inventory.getItemInMainHand();
        if (!isCrateKey(mainHand, crateType)) {
            return false;
        }

        int amount = mainHand.getAmount();
        if (amount <= 1) {
            inventory.setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            ItemStack replacement = mainHand.clone();
            replacement.setAmount(amount - 1);
            inventory.setItemInMainHand(replacement);
        }
        return true;
    }

    /**
     * A key must be a tripwire hook. A tagged key matches only its own type id, ignoring case, and
     * its name is not checked. Untagged hooks are judged by name alone.
     */
    private boolean isCrateKey(ItemStack itemStack, CrateType crateType) {
        if (itemStack == null || itemStack.getType() != Material.TRIPWIRE_HOOK) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String taggedType = pdc.get(crateKeyTypeKey, PersistentDataType.STRING);
        if (taggedType != null) {
            return taggedType.equalsIgnoreCase(crateType.id());
        }

        String rawName = meta.getDisplayName();
        if (rawName == null || rawName.isBlank()) {
            return false;
        }

        // Untagged keys are only recognised by their coloured name; plain anvil renames carry no colour codes.
        String stripped = org.bukkit.ChatColor.stripColor(rawName);
        // Needs three things: colour stripping succeeded, it changed the name, and the result
        // equals the crate display name plus " Key" ignoring case.
        return stripped != null
                && !stripped.equals(rawName)
                && stripped.equalsIgnoreCase(crateType.displayName() + " Key");
    }

    /**
     * Builds a glinting tripwire hook with name, lore and the type id tag; the amount is raised to
     * at least 1, and callers keep it at or below 64.
     */
    private ItemStack createKey(CrateType crateType, int amount) {
        ItemStack item = new ItemStack(Material.TRIPWIRE_HOOK, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm(crateType.keyDisplayName()));
            meta.lore(List.of(
                    GuiLore.mm("<gray>Use on a " + crateType.coloredDisplayName() + " <gray>block."),
                    GuiLore.mm("<yellow>Right click the crate to open it")
            ));
            applyVisualGlint(meta);
            meta.getPersistentDataContainer().set(crateKeyTypeKey, PersistentDataType.STRING, crateType.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    private void applyVisualGlint(ItemMeta meta) {
        if (meta == null) {
            return;
        }

        // Looked up through reflection so the module still works on servers whose meta class lacks
        // this method; without it the key simply has no glint.
        try {
            Method method = meta.getClass().getMethod("setEnchantmentGlintOverride", Boolean.class);
            method.invoke(meta, Boolean.TRUE);
        } catch (Exception ignored) {
            // Paper API missing or unsupported.
        }
    }

    /**
     * Picks the first non-blank name among: the component display name as plain text, the legacy
     * display name with colour codes stripped, and a title-cased material name. Null or air stacks
     * yield "Item".
     */
    private String itemName(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return "Item";
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            Component component = meta.displayName();
            if (component != null) {
                String display = PlainTextComponentSerializer.plainText().serialize(component).trim();
                if (!display.isEmpty()) {
                    return display;
                }
            }

            String rawName = meta.getDisplayName();
            if (rawName != null && !rawName.isBlank()) {
                String stripped = org.bukkit.ChatColor.stripColor(rawName);
                if (stripped != null && !stripped.isBlank()) {
                    return stripped;
                }
            }
        }

        return prettyMaterialName(stack.getType());
    }

    private boolean rewardMatchesQuery(ItemStack reward, String normalizedQuery) {
        if (reward == null || reward.getType().isAir() || normalizedQuery == null || normalizedQuery.isBlank()) {
            return false;
        }

        // All three candidates are normalized the same way as the query, so "DIAMOND_SWORD" and
        // "minecraft:diamond_sword" both become "diamondsword".
        String displayName = normalizeRewardLookup(itemName(reward));
        String materialName = normalizeRewardLookup(reward.getType().name());
        String materialKey = normalizeRewardLookup(reward.getType().getKey().toString());
        return normalizedQuery.equals(displayName)
                || normalizedQuery.equals(materialName)
                || normalizedQuery.equals(materialKey);
    }

    /**
     * Produces a compact lower-case form for matching: trims, strips one pair of surrounding
     * matching quotes, removes colour codes, lower-cases, drops the "minecraft:" prefix, spaces,
     * underscores and hyphens, then keeps only letters and digits. For example "'Enchanted
     * Golden_Apple'" becomes "enchantedgoldenapple". Null gives an empty string, which callers
     * treat as no match.
     */
    private String normalizeRewardLookup(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() >= 2) {
            if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
                value = value.substring(1, value.length() - 1);
            }
        }

        String stripped = org.bukkit.ChatColor.stripColor(value);
        String normalized = (stripped == null ? value : stripped)
                .toLowerCase(Locale.ROOT)
                .replace("minecraft:", "")
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");

        StringBuilder result = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Title-cases the enum name word by word, so DIAMOND_SWORD becomes "Diamond Sword"; null or
     * empty results fall back to "Item".
     */
    private String prettyMaterialName(Material material) {
        if (material == null) {
            return "Item";
        }
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.isEmpty() ? "Item" : builder.toString();
    }

    /**
     * Backslashes are doubled before '<' is escaped, so the backslashes added for '<' are not
     * doubled again.
     */
    private String escapeMiniText(String value) {
        if (value == null || value.isBlank()) {
            return "Item";
        }
        return value
                .replace("\\", "\\\\")
                .replace("<", "\\<");
    }

    /**
     * Wires /crate to one object serving as both executor and tab completer, and /claimkeys to its
     * own executor. A command absent from the plugin descriptor only logs a warning, and the other
     * command is still set up.
     */
    private void registerCommand() {
        PluginCommand command = plugin.getCommand("crate");
        if (command == null) {
            plugin.getLogger().warning("[Crate] Command 'crate' is missing from plugin.yml");
        } else {
            CrateCommand crateCommand = new CrateCommand(this);
            command.setExecutor(crateCommand);
            command.setTabCompleter(crateCommand);
        }

        PluginCommand claimKeysCommand = plugin.getCommand("claimkeys");
        if (claimKeysCommand == null) {
            plugin.getLogger().warning("[Crate] Command 'claimkeys' is missing from plugin.yml");
            return;
        }

        claimKeysCommand.setExecutor(new ClaimKeysCommand(this));
    }

    /**
     * Rebuilds all in-memory state from crates.yml, creating the file when missing. Reward lists
     * are cleared and refilled per type, keeping the same list objects; undecodable items are
     * logged and skipped. Block mappings with unknown types and pending entries with bad UUIDs or
     * non-positive counts are dropped.
     */
    private void loadStorage() {
        storageFile = new File(plugin.getDataFolder(), "crates.yml");
        if (!storageFile.exists()) {
            try {
                if (!storageFile.createNewFile()) {
                    plugin.getLogger().warning("[Crate] Unable to create crates.yml");
                }
            } catch (IOException ex) {
                plugin.getLogger().severe("[Crate] Failed creating crates.yml: " + ex.getMessage());
            }
        }

        storageConfig = YamlConfiguration.loadConfiguration(storageFile);

        for (CrateType crateType : CrateType.values()) {
            rewardsByType.computeIfAbsent(crateType, ignored -> new ArrayList<>()).clear();

            List<String> encoded = storageConfig.getStringList("crates." + crateType.id() + ".items");
            for (String itemData : encoded) {
                if (itemData == null || itemData.isBlank()) {
                    continue;
                }
                try {
                    ItemStack item = ItemSerializer.fromBase64(itemData);
                    if (item != null && !item.getType().isAir()) {
                        rewardsByType.get(crateType).add(item);
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("[Crate] Skipping invalid reward item for "
                            + crateType.id() + ": " + ex.getMessage());
                }
            }
        }

        crateBlocks.clear();
        ConfigurationSection blockSection = storageConfig.getConfigurationSection("crate-blocks");
        if (blockSection != null) {
            for (String key : blockSection.getKeys(false)) {
                String rawType = blockSection.getString(key, "");
                CrateType crateType = CrateType.fromInput(rawType);
                if (crateType != null) {
                    crateBlocks.put(key, crateType);
                }
            }
        }

        // Must run after the YAML block section is read: a non-empty database replaces those
        // mappings, while an empty one is seeded from them.
        loadCrateLocationsFromDatabase();

        pendingKeysByPlayer.clear();
        ConfigurationSection pendingSection = storageConfig.getConfigurationSection("pending-keys");
        if (pendingSection != null) {
            for (String rawUuid : pendingSection.getKeys(false)) {
                UUID playerId;
                try {
                    playerId = UUID.fromString(rawUuid);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("[Crate] Skipping invalid pending-keys UUID: " + rawUuid);
                    continue;
                }

                ConfigurationSection playerSection = pendingSection.getConfigurationSection(rawUuid);
                if (playerSection == null) {
                    continue;
                }

                Map<CrateType, Integer> pendingByType = new EnumMap<>(CrateType.class);
                for (CrateType crateType : CrateType.values()) {
                    int amount = playerSection.getInt(crateType.id(), 0);
                    if (amount > 0) {
                        pendingByType.put(crateType, amount);
                    }
                }

                if (!pendingByType.isEmpty()) {
                    pendingKeysByPlayer.put(playerId, pendingByType);
                }
            }
        }
    }

    /**
     * Rewrites the whole file from memory. Each section is set to null first so entries removed in
     * memory do not linger in the YAML. Does nothing before loadStorage has run, and every
     * mutation above calls it right away.
     */
    private void saveStorage() {
        if (storageConfig == null || storageFile == null) {
            return;
        }

        storageConfig.set("crates", null);
        for (CrateType crateType : CrateType.values()) {
            List<ItemStack> rewards = rewardsByType.get(crateType);
            List<String> encoded = new ArrayList<>();

            if (rewards != null) {
                for (ItemStack reward : rewards) {
                    if (reward == null || reward.getType().isAir()) {
                        continue;
                    }
                    try {
                        encoded.add(ItemSerializer.toBase64(reward));
                    } catch (Exception ex) {
                        plugin.getLogger().warning("[Crate] Failed serializing reward item for "
                                + crateType.id() + ": " + ex.getMessage());
                    }
                }
            }

            storageConfig.set("crates." + crateType.id() + ".items", encoded);
        }

        storageConfig.set("crate-blocks", null);
        for (Map.Entry<String, CrateType> entry : crateBlocks.entrySet()) {
            storageConfig.set("crate-blocks." + entry.getKey(), entry.getValue().id());
        }

        storageConfig.set("pending-keys", null);
        for (Map.Entry<UUID, Map<CrateType, Integer>> entry : pendingKeysByPlayer.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }

            String basePath = "pending-keys." + entry.getKey();
            for (Map.Entry<CrateType, Integer> pendingEntry : entry.getValue().entrySet()) {
                if (pendingEntry.getKey() == null || pendingEntry.getValue() == null || pendingEntry.getValue() <= 0) {
                    continue;
                }
                storageConfig.set(basePath + "." + pendingEntry.getKey().id(), pendingEntry.getValue());
            }
        }

        try {
            storageConfig.save(storageFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("[Crate] Failed saving crates.yml: " + ex.getMessage());
        }

        // Mirrors block mappings to the database even when the YAML write failed, keeping both
        // stores in step with memory.
        saveCrateLocationsToDatabase();
    }

    /**
     * Removes every tracked display, then respawns one set per mapped block; keys whose world is
     * not loaded are skipped here and handled again by the world load event.
     */
    private void spawnAllCrateHolograms() {
        clearCrateHolograms();
        for (Map.Entry<String, CrateType> entry : crateBlocks.entrySet()) {
            Location location = locationFromBlockKey(entry.getKey());
            if (location == null || entry.getValue() == null) {
                continue;
            }
            spawnOrRefreshCrateHologram(location, entry.getValue());
        }
    }

    /**
     * Removes any old displays for the block first so refreshing never stacks two holograms. Each
     * line is a separate text display placed lower by the line spacing, billboarded to face
     * viewers, invulnerable, gravity-free and non-persistent so it is not saved with the chunk.
     */
    private void spawnOrRefreshCrateHologram(Location blockLocation, CrateType crateType) {
        if (blockLocation == null || blockLocation.getWorld() == null || crateType == null) {
            return;
        }

        String key = blockKey(blockLocation);
        if (key.isBlank()) {
            return;
        }

        removeCrateHologram(key);

        List<String> lines = crateHologramLines(crateType);
        List<TextDisplay> spawned = new ArrayList<>(lines.size());
        World world = blockLocation.getWorld();
        Location topLineLocation = blockLocation.clone().add(0.5D, CRATE_HOLOGRAM_BASE_HEIGHT, 0.5D);

        for (int i = 0; i < lines.size(); i++) {
            // Copied into an effectively final local so the spawn callback can use the index.
            int lineIndex = i;
            Location lineLocation = topLineLocation.clone().subtract(0.0D, CRATE_HOLOGRAM_LINE_SPACING * lineIndex, 0.0D);
            TextDisplay display = world.spawn(lineLocation, TextDisplay.class, entity -> {
                entity.text(ColorUtil.mm(lines.get(lineIndex)));
                entity.setBillboard(Display.Billboard.CENTER);
                entity.setSeeThrough(false);
                entity.setShadowed(false);
                entity.setGravity(false);
                entity.setInvulnerable(true);
                entity.setPersistent(false);
                entity.setDefaultBackground(false);
                entity.setLineWidth(220);
                if (crateHologramKey != null) {
                    entity.getPersistentDataContainer().set(crateHologramKey, PersistentDataType.BYTE, (byte) 1);
                }
            });
            spawned.add(display);
        }

        crateHologramsByBlock.put(key, spawned);
    }

    /**
     * Five fixed lines, top to bottom: crate name, header, the two click hints, and the key
     * needed.
     */
    private List<String> crateHologramLines(CrateType crateType) {
        return List.of(
                "<bold>" + crateType.coloredDisplayName(),
                "<gray>INFORMATION",
                "<white>| <gray>Left-Click to <yellow>Preview",
                "<white>| <gray>Right-Click to <green>Open",
                "<gray>Requires " + crateType.keyDisplayName()
        );
    }

    /**
     * Removes the displays for one block key and forgets them; the block mapping itself is not
     * touched.
     */
    private void removeCrateHologram(String key) {
        List<TextDisplay> displays = crateHologramsByBlock.remove(key);
        if (displays == null || displays.isEmpty()) {
            return;
        }

        for (TextDisplay display : displays) {
            if (display == null) {
                continue;
            }
            display.remove();
        }
    }

    /**
     * Removes every tracked display and empties the tracking map, used on shutdown and before a
     * full respawn.
     */
    private void clearCrateHolograms() {
        for (List<TextDisplay> displays : crateHologramsByBlock.values()) {
            if (displays == null) {
                continue;
            }
            for (TextDisplay display : displays) {
                if (display == null) {
                    continue;
                }
                display.remove();
            }
        }
        crateHologramsByBlock.clear();
    }

    /**
     * Finds mapped blocks in the loaded chunk by parsing each key, which expects four
     * colon-separated parts, and comparing the world name without regard to case. The chunk of a
     * block is its coordinate shifted right by 4, which floors towards negative infinity: x = 17
     * is chunk 1 and x = -1 is chunk -1.
     */
    private void spawnCrateHologramsInChunk(Chunk chunk) {
        if (chunk == null || crateBlocks.isEmpty()) {
            return;
        }

        String worldName = chunk.getWorld().getName();
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        for (Map.Entry<String, CrateType> entry : crateBlocks.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank() || entry.getValue() == null) {
                continue;
            }
            String[] parts = key.split(":");
            if (parts.length != 4 || !parts[0].equalsIgnoreCase(worldName)) {
                continue;
            }

            int x;
            int y;
            int z;
            try {
                x = Integer.parseInt(parts[1]);
                y = Integer.parseInt(parts[2]);
                z = Integer.parseInt(parts[3]);
            } catch (NumberFormatException ignored) {
                continue;
            }

            // Both X and Z must land in this chunk; Y plays no part in chunk membership.
            if ((x >> 4) != chunkX || (z >> 4) != chunkZ) {
                continue;
            }

            spawnOrRefreshCrateHologram(new Location(chunk.getWorld(), x, y, z), entry.getValue());
        }
    }

    /**
     * Mirror of the spawn pass for unloading chunks, removing displays whose block X and Z fall
     * inside the chunk; only X and Z are parsed since Y does not affect the chunk.
     */
    private void removeCrateHologramsInChunk(Chunk chunk) {
        if (chunk == null || crateBlocks.isEmpty()) {
            return;
        }

        String worldName = chunk.getWorld().getName();
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        for (String key : new ArrayList<>(crateBlocks.keySet())) {
            if (key == null || key.isBlank()) {
                continue;
            }
            String[] parts = key.split(":");
            if (parts.length != 4 || !parts[0].equalsIgnoreCase(worldName)) {
                continue;
            }

            int x;
            int z;
            try {
                x = Integer.parseInt(parts[1]);
                z = Integer.parseInt(parts[3]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if ((x >> 4) == chunkX && (z >> 4) == chunkZ) {
                removeCrateHologram(key);
            }
        }
    }

    /**
     * Turns a block key back into a location, returning null for a malformed key, non-numeric
     * coordinates or a world that is not loaded.
     */
    private Location locationFromBlockKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }

        String[] parts = key.split(":");
        if (parts.length != 4) {
            return null;
        }

        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            // Keys store lower-cased world names, so fall back to a case-insensitive match.
            for (World loadedWorld : Bukkit.getWorlds()) {
                if (loadedWorld.getName().equalsIgnoreCase(parts[0])) {
                    world = loadedWorld;
                    break;
                }
            }
        }
        if (world == null) {
            return null;
        }

        try {
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            return new Location(world, x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Produces keys like "world_nether:10:64:-5" using block coordinates, so any position inside
     * the same block yields the same key. A missing world gives an empty string, which
     * spawnOrRefreshCrateHologram rejects.
     */
    private String blockKey(Location location) {
        if (location == null || location.getWorld() == null) {
            return "";
        }
        return location.getWorld().getName().toLowerCase(Locale.ROOT) + ":"
                + location.getBlockX() + ":"
                + location.getBlockY() + ":"
                + location.getBlockZ();
    }

    /**
     * One crate opening for one player: a 27-slot chest GUI whose middle row scrolls random pool
     * items for 72 steps, then shows the pre-chosen prize in the centre. The session registers
     * itself as a listener for its own clicks, drags and closes, and cancelAndCleanup undoes both
     * the task and the registration.
     */
    private final class CrateRollSession implements Listener {
        private static final int GUI_SIZE = 27;
        private static final int[] TOP_ROW_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        /**
         * The seven visible strip slots in the middle row; slots 9 and 17 stay grey filler, and
         * slot 13 is the centre where the prize appears.
         */
        private static final int[] STRIP_SLOTS = {10, 11, 12, 13, 14, 15, 16};
        private static final int[] BOTTOM_ROW_SLOTS = {18, 19, 20, 21, 22, 23, 24, 25, 26};
        private static final int POINTER_TOP_SLOT = 4;
        private static final int POINTER_BOTTOM_SLOT = 22;
        private static final int PRIZE_SLOT = 13;
        /**
         * Fifty quick steps at 2 ticks each, then 22 slowing steps, for 72 in total.
         */
        private static final int FAST_SPINS = 50;
        private static final int SLOW_SPINS = 22;
        private static final int TOTAL_SPINS = FAST_SPINS + SLOW_SPINS;

        private final UUID playerId;
        private final CrateType crateType;
        private final List<ItemStack> rewardPool;
        private final ItemStack winningReward;
        private final Inventory inventory;
        /**
         * Items shown in the strip, always seven, scrolled by dropping the first and appending a
         * new random one.
         */
        private final List<ItemStack> stripItems = new ArrayList<>(STRIP_SLOTS.length);

        private BukkitTask spinTask;
        private int spinStep;
        /**
         * Set as the first step of finish; after that tickSpin ignores late calls and closing the
         * GUI ends the session.
         */
        private boolean finished;

        /**
         * Called from openCrate after the key is taken; the strip is seeded with seven random pool
         * items before the GUI is shown.
         */
        private CrateRollSession(Player player, CrateType crateType, List<ItemStack> rewardPool, ItemStack winningReward) {
            this.playerId = player.getUniqueId();
            this.crateType = crateType;
            this.rewardPool = rewardPool;
            this.winningReward = winningReward.clone();
            this.inventory = Bukkit.createInventory(
                    null,
                    GUI_SIZE,
                    GuiTheme.rawTitle(player, "\u00A78\u25C6 " + crateType.legacyColoredDisplayName() + " Opening")
            );

            for (int i = 0; i < STRIP_SLOTS.length; i++) {
                stripItems.add(nextRandomStripItem());
            }
        }

        /**
         * Registers the listener before opening the GUI so the first click is already blocked,
         * then draws the first frame and schedules step one 2 ticks later.
         */
        private void start() {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                cancelAndCleanup();
                return;
            }

            Bukkit.getPluginManager().registerEvents(this, plugin);
            renderRollingFrame();
            player.openInventory(inventory);
            playCrateTickSound(player);
            scheduleNextSpin(2L);
        }

        /**
         * Keeps the handle so cancelAndCleanup can cancel whichever step is pending.
         */
        private void scheduleNextSpin(long delayTicks) {
            spinTask = Bukkit.getScheduler().runTaskLater(plugin, this::tickSpin, delayTicks);
        }

        /**
         * One animation step: scroll, redraw, tick sound, then either finish on reaching 72 steps
         * or schedule the next step with an eased delay.
         */
        private void tickSpin() {
            if (finished) {
                return;
            }

            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                // Return the consumed key when the player left mid-roll.
                queuePendingKeys(playerId, crateType, 1);
                cancelAndCleanup();
                return;
            }

            shiftStrip();
            renderRollingFrame();
            playCrateTickSound(player);

            spinStep++;
            if (spinStep >= TOTAL_SPINS) {
                finish(player);
                return;
            }

            scheduleNextSpin(nextDelayTicks(spinStep));
        }

        /**
         * Steps below 50 wait 2 ticks; later steps grow along a power curve over the 22 slow
         * steps. For step 50 the progress is 1/22, giving about 2.01 and thus 2 ticks; step 60
         * gives 0.5^2.2 × 9 + 2 ≈ 3.96, so 4 ticks; step 71 gives 1 × 9 + 2 = 11 ticks. The result
         * is clamped to 2 to 14 ticks.
         */
        private long nextDelayTicks(int currentStep) {
            if (currentStep < FAST_SPINS) {
                return 2L;
            }

            double progress = ((currentStep - FAST_SPINS) + 1.0D) / Math.max(1.0D, SLOW_SPINS);
            double eased = 2.0D + (Math.pow(progress, 2.2D) * 9.0D);
            return Math.max(2L, Math.min(14L, Math.round(eased)));
        }

        private void shiftStrip() {
            if (stripItems.isEmpty()) {
                return;
            }
            stripItems.remove(0);
            stripItems.add(nextRandomStripItem());
        }

        /**
         * Draws with replacement from the cloned pool; a barrier stands in when the pool is empty
         * or holds a null entry.
         */
        private ItemStack nextRandomStripItem() {
            if (rewardPool.isEmpty()) {
                return new ItemStack(Material.BARRIER);
            }
            ItemStack sample = rewardPool.get(ThreadLocalRandom.current().nextInt(rewardPool.size()));
            return sample == null ? new ItemStack(Material.BARRIER) : sample.clone();
        }

        /**
         * Marks the session finished, shows the prize and grants it at once, then after 40 ticks
         * closes the GUI only if the player still has this exact inventory open, and cleans up
         * either way.
         */
        private void finish(Player player) {
            finished = true;
            renderFinalFrame();
            playCrateWinSound(player);
            finalizeCrateReward(player, winningReward.clone());

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player online = Bukkit.getPlayer(playerId);
                if (online != null
                        && online.isOnline()
                        && online.getOpenInventory() != null
                        && online.getOpenInventory().getTopInventory().equals(inventory)) {
                    online.closeInventory();
                }
                cancelAndCleanup();
            }, 40L);
        }

        /**
         * The top and bottom rows cycle a seven-colour palette offset by the step, with the bottom
         * row shifted three colours further, so the border appears to move each step. The middle
         * row is filled grey before the strip items overwrite slots 10 to 16, and the pointers go
         * in last so they replace the border panes at slots 4 and 22.
         */
        private void renderRollingFrame() {
            Material[] borderPalette = new Material[]{
                    Material.PINK_STAINED_GLASS_PANE,
                    Material.LIME_STAINED_GLASS_PANE,
                    Material.BLUE_STAINED_GLASS_PANE,
                    Material.ORANGE_STAINED_GLASS_PANE,
                    Material.YELLOW_STAINED_GLASS_PANE,
                    Material.LIGHT_BLUE_STAINED_GLASS_PANE,
                    Material.PURPLE_STAINED_GLASS_PANE
            };

            for (int i = 0; i < TOP_ROW_SLOTS.length; i++) {
                Material material = borderPalette[(spinStep + i) % borderPalette.length];
                inventory.setItem(TOP_ROW_SLOTS[i], createPane(material));
            }
            for (int i = 0; i < BOTTOM_ROW_SLOTS.length; i++) {
                Material material = borderPalette[(spinStep + i + 3) % borderPalette.length];
                inventory.setItem(BOTTOM_ROW_SLOTS[i], createPane(material));
            }
            for (int slot = 9; slot <= 17; slot++) {
                inventory.setItem(slot, createPane(Material.GRAY_STAINED_GLASS_PANE));
            }

            for (int i = 0; i < STRIP_SLOTS.length; i++) {
                ItemStack item = stripItems.get(i);
                inventory.setItem(STRIP_SLOTS[i], item == null ? null : item.clone());
            }

            inventory.setItem(POINTER_TOP_SLOT, createMarkerItem());
            inventory.setItem(POINTER_BOTTOM_SLOT, createMarkerItem());
        }

        /**
         * Final frame: solid green borders, grey middle row, the relabelled prize alone at slot 13
         * and the two pointers above and below it.
         */
        private void renderFinalFrame() {
            for (int slot : TOP_ROW_SLOTS) {
                inventory.setItem(slot, createPane(Material.LIME_STAINED_GLASS_PANE));
            }
            for (int slot : BOTTOM_ROW_SLOTS) {
                inventory.setItem(slot, createPane(Material.LIME_STAINED_GLASS_PANE));
            }
            for (int slot = 9; slot <= 17; slot++) {
                inventory.setItem(slot, createPane(Material.GRAY_STAINED_GLASS_PANE));
            }

            inventory.setItem(PRIZE_SLOT, createPrizeDisplay(winningReward));
            inventory.setItem(POINTER_TOP_SLOT, createMarkerItem());
            inventory.setItem(POINTER_BOTTOM_SLOT, createMarkerItem());
        }

        /**
         * Cancels any click by this player while this GUI is the top inventory, including clicks
         * in their own inventory below, so no item can be taken or moved in.
         */
        @EventHandler(ignoreCancelled = true)
        public void onInventoryClick(InventoryClickEvent event) {
            if (!event.getWhoClicked().getUniqueId().equals(playerId)) {
                return;
            }
            if (!event.getView().getTopInventory().equals(inventory)) {
                return;
            }
            event.setCancelled(true);
        }

        @EventHandler(ignoreCancelled = true)
        public void onInventoryDrag(InventoryDragEvent event) {
            if (!event.getWhoClicked().getUniqueId().equals(playerId)) {
                return;
            }
            if (!event.getView().getTopInventory().equals(inventory)) {
                return;
            }
            event.setCancelled(true);
        }

        /**
         * Closing the GUI before the roll finishes does not stop it; the steps keep running and
         * the prize is still granted. After finishing, closing ends the session early instead of
         * waiting for the delayed close.
         */
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!event.getPlayer().getUniqueId().equals(playerId)) {
                return;
            }
            if (!event.getInventory().equals(inventory)) {
                return;
            }

            if (finished) {
                cancelAndCleanup();
            }
        }

        /**
         * Can run more than once, for example from the close handler and then from the delayed
         * task. The two-argument remove only clears the map entry while it still points at this
         * session, so a newer session for the same player is left in place.
         */
        private void cancelAndCleanup() {
            if (spinTask != null) {
                spinTask.cancel();
                spinTask = null;
            }
            HandlerList.unregisterAll(this);
            activeRollSessions.remove(playerId, this);
        }
    }

    /**
     * Outcome of setCrateAtTarget; NO_BLOCK also covers null arguments.
     */
    public enum SetCrateResult {
        SUCCESS,
        NO_BLOCK
    }

    /**
     * Loads block mappings from the database when one is available. A non-empty result replaces
     * the YAML mappings, keeping only known types. An empty result with YAML mappings present
     * pushes those mappings into the database instead.
     */
    private void loadCrateLocationsFromDatabase() {
        PlayerDataDatabase database = plugin.getPlayerDataDatabase();
        if (database == null) {
            return;
        }

        Map<String, String> storedLocations = database.loadCrateLocations();
        if (storedLocations.isEmpty()) {
            if (!crateBlocks.isEmpty()) {
                saveCrateLocationsToDatabase();
            }
            return;
        }

        crateBlocks.clear();
        for (Map.Entry<String, String> entry : storedLocations.entrySet()) {
            CrateType crateType = CrateType.fromInput(entry.getValue());
            if (crateType != null) {
                crateBlocks.put(entry.getKey(), crateType);
            }
        }
    }

    /**
     * Sends a full snapshot of block key to type id, so the database contents are replaced, not
     * merged.
     */
    private void saveCrateLocationsToDatabase() {
        PlayerDataDatabase database = plugin.getPlayerDataDatabase();
        if (database == null) {
            return;
        }

        Map<String, String> snapshot = new HashMap<>();
        for (Map.Entry<String, CrateType> entry : crateBlocks.entrySet()) {
            if (entry.getValue() != null) {
                snapshot.put(entry.getKey(), entry.getValue().id());
            }
        }
        database.replaceCrateLocations(snapshot);
    }
}
