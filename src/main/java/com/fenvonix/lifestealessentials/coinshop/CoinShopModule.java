/*
 * Runs an in-game coin shop. It builds chest menus, handles clicks in them, charges coins through
 * the currency manager and records what each player owns and has selected. The constructor fills
 * four option catalogs (tags, vaults, chat styles, gems). onEnable moves configured slots, finds
 * the currency manager, loads saved player data and registers the click listener; onDisable
 * reverses this after saving. The two holder classes mark the menus so that onClick can recognise
 * them. Chat and name code reads selections through selectedTagDisplay, styleChatMessage,
 * styledNameWithTag and ownsVault, which all share the per-player map.
 */
package com.fenvonix.lifestealessentials.coinshop;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.shardshop.ShardItem;
import com.fenvonix.lifestealessentials.shardshop.ShardShopModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class CoinShopModule extends AbstractModule implements Listener {

    /**
     * MINI is used only to escape tags typed by players. PLAIN turns a chat component into flat
     * text before it is restyled.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * The same relative key is passed to the data manager on load and on save, so both work on the
     * same stored file.
     */
    private static final String DATA_FILE = "data/coinshop.yml";
    /**
     * The sizes are three rows and six rows of nine slots. They also act as the exclusive upper
     * bound when validSlot checks configured slots for the main menu and the category pages.
     */
    private static final int MAIN_SIZE = 27;
    private static final int CATEGORY_SIZE = 54;

    /**
     * These are fallback positions for the configurable menu items. applyGuiConfig copies them
     * into the mutable slot fields below whenever a configured value is missing or out of range.
     */
    private static final int DEFAULT_MAIN_TAGS_SLOT = 11;
    private static final int DEFAULT_MAIN_VAULT_SLOT = 13;
    private static final int DEFAULT_MAIN_CHAT_SLOT = 15;
    private static final int DEFAULT_MAIN_GEMS_SLOT = 17;
    private static final int DEFAULT_MAIN_BALANCE_SLOT = 22;
    private static final int DEFAULT_CATEGORY_BACK_SLOT = 49;
    private static final int DEFAULT_VAULT_HELP_SLOT = 45;
    private static final int DEFAULT_CHAT_NORMAL_LABEL_SLOT = 4;
    private static final int DEFAULT_CHAT_GRADIENT_LABEL_SLOT = 31;
    /**
     * These slots cannot be configured. Both clear buttons use 48 but sit on different pages. Slot
     * 53 is the last slot of a 54-slot category page.
     */
    private static final int TAG_CLEAR_SLOT = 48;
    private static final int CHAT_CLEAR_SLOT = 48;
    private static final int CATEGORY_BALANCE_SLOT = 53;

    /**
     * This is an encoded skin value handed to ItemBuilder.skullTexture, so the balance icon shows
     * as a textured player head.
     */
    private static final String COIN_BAG_HEAD_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTVmZDY3ZDU2ZmZjNTNmYjM2MGExNzg3OWQ5YjUzMzhkNzMzMmQ4ZjEyOTQ5MWE1ZTE3ZThkNmU4YWVhNmMzYSJ9fX0=";

    /**
     * The catalogs are keyed by lower-case option id, and vaults by vault number. Slot overrides
     * replace entries in place, and loadData drops any saved id that is not a key here.
     */
    private final Map<String, TagOption> tagOptions = new HashMap<>();
    private final Map<String, ChatStyleOption> chatStyleOptions = new HashMap<>();
    private final Map<Integer, VaultOption> vaultOptions = new HashMap<>();
    private final Map<String, GemOption> gemOptions = new HashMap<>();
    /**
     * Per-player state is created lazily by playerData(), filled by loadData and written in full
     * by saveData. It is a concurrent map because the public query methods may be called from
     * outside the menu code.
     */
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();

    /**
     * This stays null until onEnable finds a CurrencyModule with a manager, and is reset on
     * disable. While it is null, purchases and the balance icon report that coins are unavailable.
     */
    private CurrencyManager currencyManager;

    /**
     * These are the live slot positions read by the menu builders and click handlers. They start
     * at the defaults and are reassigned on each enable from coinshop.yml.
     */
    private int mainTagsSlot = DEFAULT_MAIN_TAGS_SLOT;
    private int mainVaultSlot = DEFAULT_MAIN_VAULT_SLOT;
    private int mainChatSlot = DEFAULT_MAIN_CHAT_SLOT;
    private int mainGemsSlot = DEFAULT_MAIN_GEMS_SLOT;
    private int mainBalanceSlot = DEFAULT_MAIN_BALANCE_SLOT;
    private int categoryBackSlot = DEFAULT_CATEGORY_BACK_SLOT;
    private int vaultHelpSlot = DEFAULT_VAULT_HELP_SLOT;
    private int chatNormalLabelSlot = DEFAULT_CHAT_NORMAL_LABEL_SLOT;
    private int chatGradientLabelSlot = DEFAULT_CHAT_GRADIENT_LABEL_SLOT;

    /**
     * The built-in options are registered here, before onEnable runs, so the slot overrides and
     * the data filtering in loadData have catalog entries to match against.
     */
    public CoinShopModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
        bootstrapOptions();
    }

    @Override
    public String getName() {
        return "coinshop";
    }

    @Override
    protected void onEnable() {
        // GUI slots and option slots are applied before any menu can open. Each override falls
        // back to the option's current slot, so a bad value on a later enable keeps the earlier
        // result.
        FileConfiguration cfg = configManager.get("coinshop.yml");
        applyGuiConfig(cfg);
        applyOptionSlotOverrides(cfg);

        // This takes the first CurrencyModule whose manager is not null. If none matches,
        // currencyManager stays null and coin actions fail with a message instead of throwing.
        currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);

        // Data is loaded before the listener is registered, so the first handled click already
        // sees each player's saved ownership.
        loadData();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    protected void onDisable() {
        // The listener is removed before the final save, and the map is cleared only after
        // saveData has read it. Clearing first would write an empty players section.
        HandlerList.unregisterAll(this);
        saveData();
        playerData.clear();
        currencyManager = null;
    }

    /**
     * The holder is created first because createInventory needs it, then bound so its getInventory
     * returns this menu. Gray glass fills every slot before the four category icons and the
     * balance icon overwrite their slots.
     */
    public void openMain(Player player) {
        MainHolder holder = new MainHolder();
        Inventory inventory = Bukkit.createInventory(holder, MAIN_SIZE, GuiTheme.title(player, "Coin Shop"));
        holder.bind(inventory);

        fill(inventory, Material.GRAY_STAINED_GLASS_PANE, " ");
        inventory.setItem(mainTagsSlot, icon(
                Material.NAME_TAG,
                "<gradient:#FFF1A1:#FFAF36><bold>Tags",
                "<gray>Buy and equip name tags",
                "<gray>that show after your name."));
        inventory.setItem(mainVaultSlot, icon(
                Material.ENDER_CHEST,
                "<gradient:#8CE2FF:#2AA8FF><bold>Vault",
                "<gray>Unlock extra vaults",
                "<gray>using coins."));
        inventory.setItem(mainChatSlot, icon(
                Material.GLOW_INK_SAC,
                "<gradient:#FF9AD7:#A679FF><bold>Chat Colors/Gradients",
                "<gray>Style your chat message",
                "<gray>with colors and gradients."));
        inventory.setItem(mainGemsSlot, icon(
                Material.AMETHYST_SHARD,
                "<gradient:#C4B5FD:#A855F7><bold>Gems",
                "<gray>Buy special gems with coins.",
                "<gray>Works like shardshop gems."));
        inventory.setItem(mainBalanceSlot, coinBalanceIcon(player));

        // The sound check is read before openInventory, so its answer reflects the state before
        // this menu is shown.
        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(player);
        }
    }

    /**
     * Returns the selected tag's MiniMessage text, or an empty string if nothing is selected or
     * the id is no longer in the catalog. Like every query here, it creates an empty entry for an
     * unknown player.
     */
    public String selectedTagDisplay(UUID playerId) {
        PlayerData data = playerData(playerId);
        if (data.selectedTagId == null) {
            return "";
        }
        TagOption option = tagOptions.get(data.selectedTagId);
        if (option == null) {
            return "";
        }
        return option.display;
    }

    /**
     * This checks only vaults bought in this shop. The permission check used by the vault page is
     * not applied here.
     */
    public boolean ownsVault(UUID playerId, int index) {
        return playerData(playerId).ownedVaults.contains(index);
    }

    /**
     * The message is flattened to plain text, so any formatting it had is dropped. Its text is
     * escaped so typed tags stay literal, then wrapped in the chosen style. For example, "hi" with
     * gold gives "<gold>hi", and with sunset gives "<gradient:#F97316:#FB7185>hi</gradient>".
     */
    public Component styleChatMessage(UUID playerId, Component message) {
        PlayerData data = playerData(playerId);
        if (data.selectedChatStyleId == null) {
            return message;
        }

        ChatStyleOption option = chatStyleOptions.get(data.selectedChatStyleId);
        if (option == null) {
            return message;
        }

        String raw = PLAIN.serialize(message);
        // A blank message is returned unchanged so whitespace is not wrapped in colour tags.
        if (raw.isBlank()) {
            return message;
        }

        String escaped = MINI.escapeTags(raw);
        // A missing or blank gradientTo means a single-colour style, which is a plain opening tag
        // without a closing one.
        if (option.gradientTo == null || option.gradientTo.isBlank()) {
            return ColorUtil.mm("<" + option.color + ">" + escaped);
        }
        return ColorUtil.mm("<gradient:" + option.color + ":" + option.gradientTo + ">" + escaped + "</gradient>");
    }

    /**
     * A stale selection whose id has left the catalog counts as no selection, matching the
     * fallback in styleChatMessage.
     */
    public boolean hasSelectedChatStyle(UUID playerId) {
        PlayerData data = playerData(playerId);
        return data.selectedChatStyleId != null && chatStyleOptions.containsKey(data.selectedChatStyleId);
    }

    /**
     * The original name is kept as is, and the tag is appended after one space in gray. The tag's
     * own markup follows the gray tag, so it can override that colour.
     */
    public Component styledNameWithTag(Component originalName, UUID playerId) {
        String tag = selectedTagDisplay(playerId);
        if (tag.isBlank()) {
            return originalName;
        }
        return originalName.append(ColorUtil.mm(" <gray>" + tag));
    }

    /**
     * Handles clicks in both menu kinds. Because && binds tighter than ||, the early return covers
     * a null clicked inventory, or a player-inventory click that is neither a shift-click nor a
     * double-click. Shift and double clicks from the player's own inventory still reach the cancel
     * below.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER
                && !event.getClick().isShiftClick() && event.getClick() != ClickType.DOUBLE_CLICK) {
            return;
        }

        // Menus are recognised by the holder type of the top inventory, not by title, so other
        // plugins' chests with the same title are left alone.
        Inventory top = event.getView().getTopInventory();
        var holder = top.getHolder();
        if (!(holder instanceof MainHolder) && !(holder instanceof CategoryHolder)) {
            return;
        }

        // The cancel happens before the slot range check, so shift and double clicks from the
        // lower inventory are also blocked from moving items into or out of the menu. Raw slots at
        // or beyond the top size belong to the player inventory and are ignored.
        event.setCancelled(true);
        if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) {
            return;
        }

        // The click sound plays for any top-slot click, including filler glass.
        GuiSound.click(player);
        if (holder instanceof MainHolder) {
            handleMainClick(player, event.getRawSlot());
            return;
        }

        CategoryHolder categoryHolder = (CategoryHolder) holder;
        // The back slot is checked before the category dispatch, so on every category page it wins
        // over any option placed on the same slot.
        if (event.getRawSlot() == categoryBackSlot) {
            openMain(player);
            return;
        }

        switch (categoryHolder.category) {
            case TAGS -> handleTagClick(player, event.getRawSlot());
            case VAULT -> handleVaultClick(player, event.getRawSlot());
            case CHAT -> handleChatStyleClick(player, event.getRawSlot());
            case GEMS -> handleGemClick(player, event.getRawSlot());
            default -> {
            }
        }
    }

    /**
     * The slots are compared in a fixed order. If config puts two entries on one slot, the earlier
     * check wins. The balance slot and filler fall through with no action.
     */
    private void handleMainClick(Player player, int slot) {
        if (slot == mainTagsSlot) {
            openTagShop(player);
            return;
        }
        if (slot == mainVaultSlot) {
            openVaultShop(player);
            return;
        }
        if (slot == mainChatSlot) {
            openChatShop(player);
            return;
        }
        if (slot == mainGemsSlot) {
            openGemShop(player);
        }
    }

    /**
     * Options are drawn in slot order over black glass. The clear, back and balance items are
     * placed afterwards, so they overwrite any tag configured onto those slots.
     */
    private void openTagShop(Player player) {
        CategoryHolder holder = new CategoryHolder(Category.TAGS);
        Inventory inventory = Bukkit.createInventory(holder, CATEGORY_SIZE, GuiTheme.title(player, "Coin Shop - Tags"));
        holder.bind(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, " ");

        List<TagOption> options = tagOptions.values().stream()
                .sorted(Comparator.comparingInt(o -> o.slot))
                .toList();
        PlayerData data = playerData(player.getUniqueId());

        for (TagOption option : options) {
            boolean owned = data.ownedTags.contains(option.id);
            boolean selected = option.id.equals(data.selectedTagId);

            List<String> lore = new ArrayList<>();
            lore.add("<gray>Preview: " + option.display);
            lore.add("<gray>Price: <gold>" + formatCoins(option.price) + " coins");
            // Equipped wins over owned, and owned wins over locked, so a selected tag always shows
            // Equipped.
            lore.add("<gray>Status: " + (selected ? "<green>Equipped" : owned ? "<yellow>Owned" : "<red>Locked"));
            if (selected) {
                lore.add("<green>Showing after your name");
            } else if (owned) {
                lore.add("<yellow>Click to equip");
            } else {
                lore.add("<yellow>Click to purchase and equip");
            }

            // Only the equipped tag glows. The display string doubles as the item title.
            inventory.setItem(option.slot, icon(option.material, option.display, lore, selected));
        }

        // The clear button stays clickable when nothing is equipped; handleTagClick then only
        // sends a notice.
        inventory.setItem(TAG_CLEAR_SLOT, icon(
                Material.GRAY_DYE,
                "<gray><bold>Clear Tag",
                data.selectedTagId == null ? "<dark_gray>No tag equipped" : "<yellow>Click to remove current tag"));
        inventory.setItem(categoryBackSlot, icon(Material.BARRIER, "<red>Back", "<gray>Return to coin shop"));
        inventory.setItem(CATEGORY_BALANCE_SLOT, coinBalanceIcon(player));

        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(player);
        }
    }

    /**
     * Builds the vault page. A vault counts as owned if it was bought here or if the player has
     * the matching numbered vault permission. An owned vault shows as a glowing lime shulker box
     * instead of its catalog material.
     */
    private void openVaultShop(Player player) {
        CategoryHolder holder = new CategoryHolder(Category.VAULT);
        Inventory inventory = Bukkit.createInventory(holder, CATEGORY_SIZE, GuiTheme.title(player, "Coin Shop - Vault"));
        holder.bind(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, " ");

        List<VaultOption> options = vaultOptions.values().stream()
                .sorted(Comparator.comparingInt(o -> o.slot))
                .toList();

        for (VaultOption option : options) {
            // The lookup runs per option but returns the same map entry each time.
            PlayerData data = playerData(player.getUniqueId());
            boolean owned = data.ownedVaults.contains(option.index)
                    || player.hasPermission("aiols.vault." + option.index);

            List<String> lore = new ArrayList<>();
            lore.add("<gray>Unlocks: <aqua>/vault #" + option.index);
            lore.add("<gray>Price: <gold>" + formatCoins(option.price) + " coins");
            lore.add("<gray>Status: " + (owned ? "<green>Owned" : "<red>Locked"));
            lore.add(owned ? "<green>Already unlocked" : "<yellow>Click to purchase");

            inventory.setItem(option.slot, icon(
                    owned ? Material.LIME_SHULKER_BOX : option.material,
                    "<aqua><bold>Vault " + option.index,
                    lore,
                    owned));
        }

        // The help book has no click handling of its own. A click on it only finds no vault option
        // at that slot, unless one was configured there.
        inventory.setItem(vaultHelpSlot, icon(
                Material.BOOK,
                "<gold>How to open",
                "<gray>Use <white>/vault <gray>to open",
                "<gray>the selector menu."));
        inventory.setItem(categoryBackSlot, icon(Material.BARRIER, "<red>Back", "<gray>Return to coin shop"));
        inventory.setItem(CATEGORY_BALANCE_SLOT, coinBalanceIcon(player));

        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(player);
        }
    }

    /**
     * The two section labels are placed before the options, so a style configured onto a label
     * slot replaces that label.
     */
    private void openChatShop(Player player) {
        CategoryHolder holder = new CategoryHolder(Category.CHAT);
        Inventory inventory = Bukkit.createInventory(holder, CATEGORY_SIZE, GuiTheme.title(player, "Coin Shop - Chat Styles"));
        holder.bind(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, " ");

        inventory.setItem(chatNormalLabelSlot, icon(
                Material.YELLOW_DYE,
                "<yellow><bold>Normal Colors",
                "<gray>Top section",
                "<gray>All normal colors use dyes."));
        inventory.setItem(chatGradientLabelSlot, icon(
                Material.WHITE_CANDLE,
                "<light_purple><bold>Gradient Colors",
                "<gray>Bottom section",
                "<gray>All gradients use candles."));

        List<ChatStyleOption> options = chatStyleOptions.values().stream()
                .sorted(Comparator.comparingInt(o -> o.slot))
                .toList();
        PlayerData data = playerData(player.getUniqueId());

        for (ChatStyleOption option : options) {
            boolean owned = data.ownedChatStyles.contains(option.id);
            boolean selected = option.id.equals(data.selectedChatStyleId);

            List<String> lore = new ArrayList<>();
            lore.add("<gray>Preview: " + option.preview);
            lore.add("<gray>Price: <gold>" + formatCoins(option.price) + " coins");
            lore.add("<gray>Status: " + (selected ? "<green>Equipped" : owned ? "<yellow>Owned" : "<red>Locked"));
            if (selected) {
                lore.add("<green>Applied to your chat");
            } else if (owned) {
                lore.add("<yellow>Click to equip");
            } else {
                lore.add("<yellow>Click to purchase and equip");
            }

            // As on the tag page, only the equipped style glows.
            inventory.setItem(option.slot, icon(option.material, option.display, lore, selected));
        }

        inventory.setItem(CHAT_CLEAR_SLOT, icon(
                Material.INK_SAC,
                "<gray><bold>Default Chat",
                data.selectedChatStyleId == null ? "<dark_gray>Default chat is active" : "<yellow>Click to remove chat style"));
        inventory.setItem(categoryBackSlot, icon(Material.BARRIER, "<red>Back", "<gray>Return to coin shop"));
        inventory.setItem(CATEGORY_BALANCE_SLOT, coinBalanceIcon(player));

        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(player);
        }
    }

    /**
     * Gems have no ownership state, so every entry is shown simply as purchasable. The lore list
     * is turned into an array to use the non-glowing varargs overload.
     */
    private void openGemShop(Player player) {
        CategoryHolder holder = new CategoryHolder(Category.GEMS);
        Inventory inventory = Bukkit.createInventory(holder, CATEGORY_SIZE, GuiTheme.title(player, "Coin Shop - Gems"));
        holder.bind(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, " ");

        List<GemOption> options = gemOptions.values().stream()
                .sorted(Comparator.comparingInt(o -> o.slot))
                .toList();
        // Drawing in slot order means an option configured onto the back or balance slot is
        // overwritten by those items placed after the loop.
        for (GemOption option : options) {
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + option.description);
            lore.add("<gray>Price: <gold>" + formatCoins(option.price) + " coins");
            lore.add("<yellow>Click to purchase");
            inventory.setItem(option.slot, icon(option.material, option.display, lore.toArray(new String[0])));
        }

        inventory.setItem(categoryBackSlot, icon(Material.BARRIER, "<red>Back", "<gray>Return to coin shop"));
        inventory.setItem(CATEGORY_BALANCE_SLOT, coinBalanceIcon(player));

        boolean playOpenSound = GuiSound.shouldPlayOpenSound(player);
        player.openInventory(inventory);
        if (playOpenSound) {
            GuiSound.click(player);
        }
    }

    /**
     * Each value is kept only if it fits the menu it belongs to, otherwise the default is used.
     * For example, tags-slot 30 on the 27-slot main menu fails 30 < 27, so 11 is used.
     */
    private void applyGuiConfig(FileConfiguration cfg) {
        mainTagsSlot = validSlot(cfg.getInt("gui.main.tags-slot", DEFAULT_MAIN_TAGS_SLOT), DEFAULT_MAIN_TAGS_SLOT, MAIN_SIZE);
        mainVaultSlot = validSlot(cfg.getInt("gui.main.vault-slot", DEFAULT_MAIN_VAULT_SLOT), DEFAULT_MAIN_VAULT_SLOT, MAIN_SIZE);
        mainChatSlot = validSlot(cfg.getInt("gui.main.chat-slot", DEFAULT_MAIN_CHAT_SLOT), DEFAULT_MAIN_CHAT_SLOT, MAIN_SIZE);
        mainGemsSlot = validSlot(cfg.getInt("gui.main.gems-slot", DEFAULT_MAIN_GEMS_SLOT), DEFAULT_MAIN_GEMS_SLOT, MAIN_SIZE);
        mainBalanceSlot = validSlot(cfg.getInt("gui.main.balance-slot", DEFAULT_MAIN_BALANCE_SLOT), DEFAULT_MAIN_BALANCE_SLOT, MAIN_SIZE);
        categoryBackSlot = validSlot(cfg.getInt("gui.category.back-slot", DEFAULT_CATEGORY_BACK_SLOT), DEFAULT_CATEGORY_BACK_SLOT, CATEGORY_SIZE);
        vaultHelpSlot = validSlot(cfg.getInt("gui.vault.help-slot", DEFAULT_VAULT_HELP_SLOT), DEFAULT_VAULT_HELP_SLOT, CATEGORY_SIZE);
        chatNormalLabelSlot = validSlot(cfg.getInt("gui.chat.normal-label-slot", DEFAULT_CHAT_NORMAL_LABEL_SLOT), DEFAULT_CHAT_NORMAL_LABEL_SLOT, CATEGORY_SIZE);
        chatGradientLabelSlot = validSlot(cfg.getInt("gui.chat.gradient-label-slot", DEFAULT_CHAT_GRADIENT_LABEL_SLOT), DEFAULT_CHAT_GRADIENT_LABEL_SLOT, CATEGORY_SIZE);
    }

    /**
     * Each section maps option ids, or vault numbers for vaults, to slot numbers. A missing
     * section leaves that catalog unchanged.
     */
    private void applyOptionSlotOverrides(FileConfiguration cfg) {
        applyTagSlotOverrides(cfg.getConfigurationSection("slots.tags"));
        applyVaultSlotOverrides(cfg.getConfigurationSection("slots.vaults"));
        applyChatSlotOverrides(cfg.getConfigurationSection("slots.chat-styles"));
        applyGemSlotOverrides(cfg.getConfigurationSection("slots.gems"));
    }

    /**
     * Config keys are lower-cased to match catalog ids, and unknown ids are skipped. The options
     * are immutable, so a copy with the new slot replaces the entry under the same id.
     */
    private void applyTagSlotOverrides(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            TagOption option = tagOptions.get(id.toLowerCase(Locale.ROOT));
            if (option == null) {
                continue;
            }
            int slot = validSlot(section.getInt(id, option.slot), option.slot, CATEGORY_SIZE);
            tagOptions.put(option.id, new TagOption(option.id, slot, option.material, option.display, option.price));
        }
    }

    /**
     * Vault keys must parse as integers; other keys, and numbers with no catalog entry, are
     * skipped silently.
     */
    private void applyVaultSlotOverrides(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            int index;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            VaultOption option = vaultOptions.get(index);
            if (option == null) {
                continue;
            }
            int slot = validSlot(section.getInt(key, option.slot), option.slot, CATEGORY_SIZE);
            vaultOptions.put(option.index, new VaultOption(option.index, slot, option.material, option.price));
        }
    }

    /**
     * This works like the tag overrides, copying every field except the slot into a new option.
     */
    private void applyChatSlotOverrides(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ChatStyleOption option = chatStyleOptions.get(id.toLowerCase(Locale.ROOT));
            if (option == null) {
                continue;
            }
            int slot = validSlot(section.getInt(id, option.slot), option.slot, CATEGORY_SIZE);
            chatStyleOptions.put(option.id, new ChatStyleOption(
                    option.id,
                    slot,
                    option.material,
                    option.display,
                    option.preview,
                    option.color,
                    option.gradientTo,
                    option.price));
        }
    }

    /**
     * This works like the tag overrides; the shard item and the price carry over unchanged.
     */
    private void applyGemSlotOverrides(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            GemOption option = gemOptions.get(id.toLowerCase(Locale.ROOT));
            if (option == null) {
                continue;
            }
            int slot = validSlot(section.getInt(id, option.slot), option.slot, CATEGORY_SIZE);
            gemOptions.put(option.id, new GemOption(
                    option.id,
                    slot,
                    option.material,
                    option.display,
                    option.description,
                    option.shardItem,
                    option.price));
        }
    }

    /**
     * Returns candidate when 0 <= candidate < size, otherwise fallback. With size 54, 53 is kept
     * while -1 and 54 fall back.
     */
    private int validSlot(int candidate, int fallback, int size) {
        return candidate >= 0 && candidate < size ? candidate : fallback;
    }

    /**
     * The clear slot is checked before any option lookup, so a tag configured onto slot 48 cannot
     * be picked here. Clearing saves at once, invalidates the chat cache for this player and
     * redraws the page.
     */
    private void handleTagClick(Player player, int slot) {
        if (slot == TAG_CLEAR_SLOT) {
            PlayerData data = playerData(player.getUniqueId());
            if (data.selectedTagId == null) {
                ColorUtil.send(player, "<yellow>No tag is currently equipped.");
                return;
            }
            data.selectedTagId = null;
            saveData();
            plugin.invalidateChatCache(player.getUniqueId());
            ColorUtil.send(player, "<green>Tag cleared.");
            openTagShop(player);
            return;
        }

        // The option is found by matching slot. If several share a slot, the first one in map
        // iteration order wins.
        TagOption option = tagOptions.values().stream()
                .filter(o -> o.slot == slot)
                .findFirst()
                .orElse(null);
        if (option == null) {
            return;
        }

        PlayerData data = playerData(player.getUniqueId());
        boolean owned = data.ownedTags.contains(option.id);
        // Only an unowned tag is charged. On failure withdrawCoins has already told the player,
        // and nothing changes. A successful purchase equips the tag in the same click.
        if (!owned) {
            if (!withdrawCoins(player, option.price)) {
                return;
            }
            data.ownedTags.add(option.id);
            ColorUtil.send(player, "<green>Purchased tag: " + option.display);
            GuiSound.purchaseSuccess(player);
        }

        // Re-clicking an equipped or owned tag reaches this step without a charge and just
        // re-saves the same selection.
        data.selectedTagId = option.id;
        saveData();
        plugin.invalidateChatCache(player.getUniqueId());
        ColorUtil.send(player, "<green>Selected tag: " + option.display);
        openTagShop(player);
    }

    /**
     * Ownership from this shop or from the numbered permission blocks a purchase before any coins
     * move. A bought vault is recorded by number, which ownsVault reports afterwards.
     */
    private void handleVaultClick(Player player, int slot) {
        VaultOption option = vaultOptions.values().stream()
                .filter(o -> o.slot == slot)
                .findFirst()
                .orElse(null);
        if (option == null) {
            return;
        }

        PlayerData data = playerData(player.getUniqueId());
        if (data.ownedVaults.contains(option.index) || player.hasPermission("aiols.vault." + option.index)) {
            ColorUtil.send(player, "<yellow>You already own vault <white>" + option.index + "<yellow>.");
            return;
        }

        if (!withdrawCoins(player, option.price)) {
            return;
        }
        data.ownedVaults.add(option.index);
        saveData();
        GuiSound.purchaseSuccess(player);
        ColorUtil.send(player, "<green>Purchased vault <white>" + option.index + "<green>. Use <white>/vault<green> to access it.");
        openVaultShop(player);
    }

    /**
     * This mirrors handleTagClick with the chat style fields: the clear slot first, a charge only
     * when not owned, then selection, save and redraw.
     */
    private void handleChatStyleClick(Player player, int slot) {
        if (slot == CHAT_CLEAR_SLOT) {
            PlayerData data = playerData(player.getUniqueId());
            if (data.selectedChatStyleId == null) {
                ColorUtil.send(player, "<yellow>Default chat is already active.");
                return;
            }
            data.selectedChatStyleId = null;
            saveData();
            ColorUtil.send(player, "<green>Chat style cleared.");
            openChatShop(player);
            return;
        }

        ChatStyleOption option = chatStyleOptions.values().stream()
                .filter(o -> o.slot == slot)
                .findFirst()
                .orElse(null);
        if (option == null) {
            return;
        }

        PlayerData data = playerData(player.getUniqueId());
        boolean owned = data.ownedChatStyles.contains(option.id);
        if (!owned) {
            if (!withdrawCoins(player, option.price)) {
                return;
            }
            data.ownedChatStyles.add(option.id);
            ColorUtil.send(player, "<green>Purchased chat style: " + option.display);
            GuiSound.purchaseSuccess(player);
        }

        data.selectedChatStyleId = option.id;
        saveData();
        ColorUtil.send(player, "<green>Selected chat style: " + option.display);
        openChatShop(player);
    }

    /**
     * The steps are ordered so a player with no room pays nothing: shard module check, reward
     * creation, a simulated fit, then the charge, then the real add. If the real add still leaves
     * leftovers, the full price is deposited back. Gems are not recorded in player data, so
     * nothing is saved.
     */
    private void handleGemClick(Player player, int slot) {
        GemOption option = gemOptions.values().stream()
                .filter(o -> o.slot == slot)
                .findFirst()
                .orElse(null);
        if (option == null) {
            return;
        }

        ShardShopModule shardShopModule = resolveShardShopModule();
        if (shardShopModule == null) {
            ColorUtil.send(player, "<red>Gems are unavailable right now.");
            return;
        }

        ItemStack reward = option.shardItem.createRewardItem(shardShopModule);
        if (reward == null || !canFit(player.getInventory(), reward)) {
            ColorUtil.send(player, "<red>You need at least one free inventory slot.");
            return;
        }

        if (!withdrawCoins(player, option.price)) {
            return;
        }

        // The reward is cloned before addItem, so the inventory never receives the instance that
        // canFit tested against.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(reward.clone());
        if (!leftovers.isEmpty()) {
            currencyManager.deposit(player.getUniqueId(), CurrencyType.COINS, option.price);
            ColorUtil.send(player, "<red>Not enough inventory space.");
            return;
        }

        GuiSound.purchaseSuccess(player);
        ColorUtil.send(player, "<green>Purchased gem: " + option.display);
        openGemShop(player);
    }

    /**
     * Returns the first enabled ShardShopModule, or null when it is missing or disabled. The
     * reward item is built through that module.
     */
    private ShardShopModule resolveShardShopModule() {
        return plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof ShardShopModule)
                .map(module -> (ShardShopModule) module)
                .filter(AbstractModule::isEnabled)
                .findFirst()
                .orElse(null);
    }

    /**
     * Simulates addItem on copies of the storage slots. It first tops up similar stacks to their
     * max size, then uses empty slots one max stack at a time. For example, one gem against a
     * similar stack of 63 out of 64 moves one and returns true. If every slot holds a dissimilar
     * item, 1 remains and it returns false.
     */
    private boolean canFit(PlayerInventory inventory, ItemStack incoming) {
        // Each stack is cloned so the setAmount calls below change only the simulation, never the
        // real inventory.
        ItemStack[] simulated = Arrays.stream(inventory.getStorageContents())
                .map(item -> item == null ? null : item.clone())
                .toArray(ItemStack[]::new);

        int remaining = incoming.getAmount();
        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            ItemStack existing = simulated[i];
            if (existing == null || existing.getType().isAir()) {
                continue;
            }
            if (!existing.isSimilar(incoming)) {
                continue;
            }
            int free = existing.getMaxStackSize() - existing.getAmount();
            if (free <= 0) {
                continue;
            }
            int move = Math.min(free, remaining);
            existing.setAmount(existing.getAmount() + move);
            remaining -= move;
        }

        for (int i = 0; i < simulated.length && remaining > 0; i++) {
            if (simulated[i] != null && !simulated[i].getType().isAir()) {
                continue;
            }
            int move = Math.min(incoming.getMaxStackSize(), remaining);
            simulated[i] = incoming.clone();
            simulated[i].setAmount(move);
            remaining -= move;
        }
        return remaining <= 0;
    }

    /**
     * Returns true only when the manager exists and accepts the withdrawal. Each failure sends its
     * own message, so callers just return.
     */
    private boolean withdrawCoins(Player player, double amount) {
        if (currencyManager == null) {
            ColorUtil.send(player, "<red>Coin economy is unavailable right now.");
            return false;
        }
        if (!currencyManager.withdraw(player.getUniqueId(), CurrencyType.COINS, amount)) {
            String formatted = currencyManager.format(CurrencyType.COINS, amount);
            ColorUtil.send(player, "<red>Not enough coins. You need <gold>" + formatted + "<red>.");
            return false;
        }
        return true;
    }

    /**
     * Replaces all in-memory state with the file's contents. Keys that are not valid UUIDs are
     * skipped. Stored ids are lower-cased and kept only if still in a catalog, and a selection
     * survives only if it is also owned. For example, selected-tag "ROYAL" with owned [royal]
     * becomes "royal", while an unowned selection stays null.
     */
    private void loadData() {
        FileConfiguration file = plugin.getDataManager().getDataFile(DATA_FILE);
        playerData.clear();

        ConfigurationSection section = file.getConfigurationSection("players");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            String base = "players." + key;
            PlayerData data = new PlayerData();

            List<String> tags = file.getStringList(base + ".owned-tags");
            tags.stream()
                    .map(value -> value == null ? "" : value.toLowerCase(Locale.ROOT))
                    .filter(tagOptions::containsKey)
                    .forEach(data.ownedTags::add);

            String selectedTag = normalize(file.getString(base + ".selected-tag"));
            if (selectedTag != null && data.ownedTags.contains(selectedTag)) {
                data.selectedTagId = selectedTag;
            }

            List<String> styles = file.getStringList(base + ".owned-chat-styles");
            styles.stream()
                    .map(value -> value == null ? "" : value.toLowerCase(Locale.ROOT))
                    .filter(chatStyleOptions::containsKey)
                    .forEach(data.ownedChatStyles::add);

            String selectedStyle = normalize(file.getString(base + ".selected-chat-style"));
            if (selectedStyle != null && data.ownedChatStyles.contains(selectedStyle)) {
                data.selectedChatStyleId = selectedStyle;
            }

            // Vault numbers not registered in the catalog are dropped, so only the sold vaults
            // persist.
            List<Integer> vaults = file.getIntegerList(base + ".owned-vaults");
            for (Integer vaultIndex : vaults) {
                if (vaultIndex == null) {
                    continue;
                }
                if (vaultOptions.containsKey(vaultIndex)) {
                    data.ownedVaults.add(vaultIndex);
                }
            }

            playerData.put(uuid, data);
        }
    }

    /**
     * The players section is rebuilt from memory, so players missing from the map are removed from
     * the file. The sets are copied into plain lists before being stored.
     */
    private void saveData() {
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        live.set("players", null);

        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            String base = "players." + entry.getKey();
            PlayerData data = entry.getValue();
            live.set(base + ".owned-tags", new ArrayList<>(data.ownedTags));
            live.set(base + ".selected-tag", data.selectedTagId);
            live.set(base + ".owned-chat-styles", new ArrayList<>(data.ownedChatStyles));
            live.set(base + ".selected-chat-style", data.selectedChatStyleId);
            live.set(base + ".owned-vaults", new ArrayList<>(data.ownedVaults));
        }

        // The asynchronous save receives a separate configuration built key by key from the live
        // one. Later edits to the live configuration therefore do not reach the file being
        // written.
        FileConfiguration clone = new YamlConfiguration();
        for (String key : live.getKeys(true)) {
            if (live.get(key) instanceof ConfigurationSection) clone.createSection(key);
            else clone.set(key, live.get(key));
        }
        plugin.getDataManager().saveAsync(DATA_FILE, clone);
    }

    /**
     * One filler stack is reused for every slot. Its name is a single space.
     */
    private void fill(Inventory inventory, Material material, String name) {
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.mm(name));
            filler.setItemMeta(meta);
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private ItemStack icon(Material material, String title, String... loreLines) {
        return icon(material, title, List.of(loreLines), false);
    }

    /**
     * If the material has no item meta, the bare stack is returned without a name or lore. Glow is
     * applied afterwards through ItemBuilder, which also hides the item flags.
     */
    private ItemStack icon(Material material, String title, List<String> loreLines, boolean glow) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.displayName(ColorUtil.mm(title));
        List<Component> lore = new ArrayList<>();
        for (String line : loreLines) {
            lore.add(GuiLore.mm(line));
        }
        meta.lore(lore);
        stack.setItemMeta(meta);
        if (glow) {
            stack = new ItemBuilder(stack).glow().hideFlags().build();
        }
        return stack;
    }

    /**
     * The head texture and title stay the same in both branches; only the lore shows either the
     * formatted balance or an unavailable notice.
     */
    private ItemStack coinBalanceIcon(Player player) {
        if (currencyManager == null) {
            return new ItemBuilder(Material.PLAYER_HEAD)
                    .skullTexture(COIN_BAG_HEAD_TEXTURE)
                    .name("<gold><bold>Your Coins")
                    .lore(List.of("<gray>Balance: <red>Unavailable right now."))
                    .build();
        }

        double balance = currencyManager.get(player.getUniqueId(), CurrencyType.COINS);
        String formatted = currencyManager.format(CurrencyType.COINS, balance);
        return new ItemBuilder(Material.PLAYER_HEAD)
                .skullTexture(COIN_BAG_HEAD_TEXTURE)
                .name("<gold><bold>Your Coins")
                .lore(List.of(
                        "<gray>Balance: <gold>" + formatted + " coins",
                        "<gray>Hover this item to check balance."))
                .build();
    }

    /**
     * Every lookup, including read-only queries from chat or name code, creates and keeps an
     * entry. Those empty entries are then written by the next save.
     */
    private PlayerData playerData(UUID playerId) {
        return playerData.computeIfAbsent(playerId, ignored -> new PlayerData());
    }

    /**
     * Null or blank input becomes null, so a missing selection in the file reads as no selection.
     */
    private String normalize(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        return input.toLowerCase(Locale.ROOT);
    }

    /**
     * Without a currency manager, whole amounts drop their decimals and others keep two, both with
     * grouping. For example, 1050.0 becomes "1,050" and 12.5 becomes "12.50".
     */
    private String formatCoins(double amount) {
        if (currencyManager != null) {
            return currencyManager.format(CurrencyType.COINS, amount);
        }
        if (amount % 1D == 0D) {
            return String.format(Locale.US, "%,.0f", amount);
        }
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Built-in slots avoid the page edges. Tags use 10–16, 19–25 and 28–33. Chat colours use 10–16
     * and 19–25, and gradients use 28–43 but skip 31, which is the default gradient label slot.
     */
    private void bootstrapOptions() {
        registerTag(new TagOption("royal", 10, Material.GOLD_INGOT, "<gradient:#FCD34D:#F59E0B><bold>[ROYAL]", 250D));
        registerTag(new TagOption("legend", 11, Material.NETHER_STAR, "<gradient:#FB7185:#F97316><bold>[LEGEND]", 325D));
        registerTag(new TagOption("void", 12, Material.ENDER_EYE, "<gradient:#A78BFA:#6366F1><bold>[VOID]", 300D));
        registerTag(new TagOption("blaze", 13, Material.BLAZE_POWDER, "<gradient:#F97316:#FACC15><bold>[BLAZE]", 280D));
        registerTag(new TagOption("aqua", 14, Material.HEART_OF_THE_SEA, "<gradient:#22D3EE:#2563EB><bold>[AQUA]", 290D));
        registerTag(new TagOption("sakura", 15, Material.PINK_TULIP, "<gradient:#FDA4AF:#FB7185><bold>[SAKURA]", 270D));
        registerTag(new TagOption("toxic", 16, Material.SLIME_BALL, "<gradient:#84CC16:#22C55E><bold>[TOXIC]", 260D));
        registerTag(new TagOption("vortex", 19, Material.AMETHYST_SHARD, "<gradient:#C084FC:#7C3AED><bold>[VORTEX]", 320D));
        registerTag(new TagOption("storm", 20, Material.TRIDENT, "<gradient:#38BDF8:#0284C7><bold>[STORM]", 300D));
        registerTag(new TagOption("venom", 21, Material.FERMENTED_SPIDER_EYE, "<gradient:#A3E635:#4D7C0F><bold>[VENOM]", 250D));
        registerTag(new TagOption("nova", 22, Material.FIRE_CHARGE, "<gradient:#FDE68A:#F59E0B><bold>[NOVA]", 300D));
        registerTag(new TagOption("frost", 23, Material.BLUE_ICE, "<gradient:#BFDBFE:#38BDF8><bold>[FROST]", 280D));
        registerTag(new TagOption("inferno", 24, Material.MAGMA_CREAM, "<gradient:#FB7185:#DC2626><bold>[INFERNO]", 315D));
        registerTag(new TagOption("cosmic", 25, Material.ENDER_PEARL, "<gradient:#67E8F9:#A78BFA><bold>[COSMIC]", 340D));
        registerTag(new TagOption("diamond", 28, Material.DIAMOND, "<gradient:#93C5FD:#0EA5E9><bold>[DIAMOND]", 220D));
        registerTag(new TagOption("emerald", 29, Material.EMERALD, "<gradient:#86EFAC:#16A34A><bold>[EMERALD]", 220D));
        registerTag(new TagOption("ruby", 30, Material.REDSTONE, "<gradient:#FCA5A5:#DC2626><bold>[RUBY]", 220D));
        registerTag(new TagOption("onyx", 31, Material.OBSIDIAN, "<gradient:#A1A1AA:#27272A><bold>[ONYX]", 240D));
        registerTag(new TagOption("sunrise", 32, Material.SUNFLOWER, "<gradient:#FDBA74:#FDE047><bold>[SUNRISE]", 260D));
        registerTag(new TagOption("moon", 33, Material.END_STONE, "<gradient:#E5E7EB:#60A5FA><bold>[MOON]", 260D));

        // Vaults 2 to 6 are sold; no entry exists for vault 1.
        registerVault(new VaultOption(2, 20, Material.YELLOW_SHULKER_BOX, 450D));
        registerVault(new VaultOption(3, 21, Material.ORANGE_SHULKER_BOX, 700D));
        registerVault(new VaultOption(4, 22, Material.PURPLE_SHULKER_BOX, 1050D));
        registerVault(new VaultOption(5, 23, Material.CYAN_SHULKER_BOX, 1400D));
        registerVault(new VaultOption(6, 24, Material.BLUE_SHULKER_BOX, 1900D));

        registerGem(new GemOption(
                "regeneration",
                20,
                Material.PINK_CANDLE,
                "<light_purple><bold>Regeneration Gem",
                "Hold in off-hand to gain regeneration effect.",
                ShardItem.REGENERATION_GEM,
                500D));
        registerGem(new GemOption(
                "strength",
                24,
                Material.RED_CANDLE,
                "<red><bold>Strength Gem",
                "Hold in off-hand to gain strength effect.",
                ShardItem.STRENGTH_GEM,
                500D));

        // Normal dyes (top section).
        registerChatStyle(new ChatStyleOption("gold", 10, Material.YELLOW_DYE, "<gold><bold>Gold", "<gold>Hello world", "gold", null, 150D));
        registerChatStyle(new ChatStyleOption("aqua", 11, Material.LIGHT_BLUE_DYE, "<aqua><bold>Aqua", "<aqua>Hello world", "aqua", null, 150D));
        registerChatStyle(new ChatStyleOption("lime", 12, Material.LIME_DYE, "<green><bold>Lime", "<green>Hello world", "green", null, 150D));
        registerChatStyle(new ChatStyleOption("pink", 13, Material.PINK_DYE, "<light_purple><bold>Pink", "<light_purple>Hello world", "light_purple", null, 150D));
        registerChatStyle(new ChatStyleOption("red", 14, Material.RED_DYE, "<red><bold>Red", "<red>Hello world", "red", null, 150D));
        registerChatStyle(new ChatStyleOption("blue", 15, Material.BLUE_DYE, "<blue><bold>Blue", "<blue>Hello world", "blue", null, 150D));
        registerChatStyle(new ChatStyleOption("white", 16, Material.WHITE_DYE, "<white><bold>White", "<white>Hello world", "white", null, 150D));
        registerChatStyle(new ChatStyleOption("black", 19, Material.BLACK_DYE, "<black><bold>Black", "<black>Hello world", "black", null, 150D));
        registerChatStyle(new ChatStyleOption("gray", 20, Material.GRAY_DYE, "<gray><bold>Gray", "<gray>Hello world", "gray", null, 150D));

        registerChatStyle(new ChatStyleOption("orange", 21, Material.ORANGE_DYE, "<#F97316><bold>Orange", "<#F97316>Hello world", "#F97316", null, 150D));
        registerChatStyle(new ChatStyleOption("purple", 22, Material.PURPLE_DYE, "<dark_purple><bold>Purple", "<dark_purple>Hello world", "dark_purple", null, 150D));
        registerChatStyle(new ChatStyleOption("cyan", 23, Material.CYAN_DYE, "<#06B6D4><bold>Cyan", "<#06B6D4>Hello world", "#06B6D4", null, 150D));
        registerChatStyle(new ChatStyleOption("brown", 24, Material.BROWN_DYE, "<#92400E><bold>Brown", "<#92400E>Hello world", "#92400E", null, 150D));
        registerChatStyle(new ChatStyleOption("yellow", 25, Material.YELLOW_DYE, "<yellow><bold>Yellow", "<yellow>Hello world", "yellow", null, 150D));

        // Gradient candles (bottom section).
        registerChatStyle(new ChatStyleOption("sunset", 28, Material.ORANGE_CANDLE, "<gradient:#F97316:#FB7185><bold>Sunset", "<gradient:#F97316:#FB7185>Hello world", "#F97316", "#FB7185", 260D));
        registerChatStyle(new ChatStyleOption("ocean", 29, Material.LIGHT_BLUE_CANDLE, "<gradient:#06B6D4:#2563EB><bold>Ocean", "<gradient:#06B6D4:#2563EB>Hello world", "#06B6D4", "#2563EB", 260D));
        registerChatStyle(new ChatStyleOption("toxic-wave", 30, Material.LIME_CANDLE, "<gradient:#84CC16:#22C55E><bold>Toxic Wave", "<gradient:#84CC16:#22C55E>Hello world", "#84CC16", "#22C55E", 260D));
        registerChatStyle(new ChatStyleOption("galaxy", 32, Material.PURPLE_CANDLE, "<gradient:#A78BFA:#EC4899><bold>Galaxy", "<gradient:#A78BFA:#EC4899>Hello world", "#A78BFA", "#EC4899", 300D));
        registerChatStyle(new ChatStyleOption("frostbite", 33, Material.CYAN_CANDLE, "<gradient:#BFDBFE:#0EA5E9><bold>Frostbite", "<gradient:#BFDBFE:#0EA5E9>Hello world", "#BFDBFE", "#0EA5E9", 300D));
        registerChatStyle(new ChatStyleOption("ember", 34, Material.RED_CANDLE, "<gradient:#F59E0B:#DC2626><bold>Ember", "<gradient:#F59E0B:#DC2626>Hello world", "#F59E0B", "#DC2626", 300D));
        registerChatStyle(new ChatStyleOption("royal-wave", 37, Material.BLUE_CANDLE, "<gradient:#60A5FA:#A78BFA><bold>Royal Wave", "<gradient:#60A5FA:#A78BFA>Hello world", "#60A5FA", "#A78BFA", 300D));
        registerChatStyle(new ChatStyleOption("aurora", 38, Material.GREEN_CANDLE, "<gradient:#22C55E:#06B6D4><bold>Aurora", "<gradient:#22C55E:#06B6D4>Hello world", "#22C55E", "#06B6D4", 300D));
        registerChatStyle(new ChatStyleOption("cotton-candy", 39, Material.PINK_CANDLE, "<gradient:#F9A8D4:#C4B5FD><bold>Cotton Candy", "<gradient:#F9A8D4:#C4B5FD>Hello world", "#F9A8D4", "#C4B5FD", 300D));
        registerChatStyle(new ChatStyleOption("lemon-lime", 40, Material.YELLOW_CANDLE, "<gradient:#FDE047:#84CC16><bold>Lemon Lime", "<gradient:#FDE047:#84CC16>Hello world", "#FDE047", "#84CC16", 300D));
        registerChatStyle(new ChatStyleOption("obsidian", 41, Material.BLACK_CANDLE, "<gradient:#6B7280:#111827><bold>Obsidian", "<gradient:#6B7280:#111827>Hello world", "#6B7280", "#111827", 320D));
        registerChatStyle(new ChatStyleOption("dawn", 42, Material.WHITE_CANDLE, "<gradient:#FDE68A:#FDBA74><bold>Dawn", "<gradient:#FDE68A:#FDBA74>Hello world", "#FDE68A", "#FDBA74", 280D));
        registerChatStyle(new ChatStyleOption("arcane", 43, Material.MAGENTA_CANDLE, "<gradient:#F472B6:#A855F7><bold>Arcane", "<gradient:#F472B6:#A855F7>Hello world", "#F472B6", "#A855F7", 320D));
    }

    /**
     * Registration is a plain put, so a later option with the same key replaces the earlier one.
     */
    private void registerTag(TagOption option) {
        tagOptions.put(option.id, option);
    }

    private void registerChatStyle(ChatStyleOption option) {
        chatStyleOptions.put(option.id, option);
    }

    private void registerVault(VaultOption option) {
        vaultOptions.put(option.index, option);
    }

    private void registerGem(GemOption option) {
        gemOptions.put(option.id, option);
    }

    /**
     * Records which page a CategoryHolder belongs to, so onClick can send the click to the right
     * handler.
     */
    private enum Category {
        TAGS,
        VAULT,
        CHAT,
        GEMS
    }

    /**
     * The sets come from concurrent maps, like the outer map. A null selected id means nothing is
     * equipped. loadData keeps each selected id within its owned set.
     */
    private static final class PlayerData {
        private final Set<String> ownedTags = ConcurrentHashMap.newKeySet();
        private final Set<Integer> ownedVaults = ConcurrentHashMap.newKeySet();
        private final Set<String> ownedChatStyles = ConcurrentHashMap.newKeySet();
        private String selectedTagId;
        private String selectedChatStyleId;
    }

    /**
     * Immutable, so a slot override builds a new instance. The display string serves as the icon
     * title, the lore preview and the name suffix.
     */
    private static final class TagOption {
        private final String id;
        private final int slot;
        private final Material material;
        private final String display;
        private final double price;

        private TagOption(String id, int slot, Material material, String display, double price) {
            this.id = id;
            this.slot = slot;
            this.material = material;
            this.display = display;
            this.price = price;
        }
    }

    private static final class VaultOption {
        private final int index;
        private final int slot;
        private final Material material;
        private final double price;

        private VaultOption(int index, int slot, Material material, double price) {
            this.index = index;
            this.slot = slot;
            this.material = material;
            this.price = price;
        }
    }

    /**
     * color is a MiniMessage colour name or a hex value. gradientTo is null for a single-colour
     * style and the end colour for a gradient.
     */
    private static final class ChatStyleOption {
        private final String id;
        private final int slot;
        private final Material material;
        private final String display;
        private final String preview;
        private final String color;
        private final String gradientTo;
        private final double price;

        private ChatStyleOption(
                String id,
                int slot,
                Material material,
                String display,
                String preview,
                String color,
                String gradientTo,
                double price) {
            this.id = id;
            this.slot = slot;
            this.material = material;
            this.display = display;
            this.preview = preview;
            this.color = color;
            this.gradientTo = gradientTo;
            this.price = price;
        }
    }

    /**
     * shardItem builds the actual reward stack through ShardShopModule. The material and display
     * are only used for the shop icon.
     */
    private static final class GemOption {
        private final String id;
        private final int slot;
        private final Material material;
        private final String display;
        private final String description;
        private final ShardItem shardItem;
        private final double price;

        private GemOption(
                String id,
                int slot,
                Material material,
                String display,
                String description,
                ShardItem shardItem,
                double price) {
            this.id = id;
            this.slot = slot;
            this.material = material;
            this.display = display;
            this.description = description;
            this.shardItem = shardItem;
            this.price = price;
        }
    }

    /**
     * Holds no data; its type alone marks the main menu. bind is called right after
     * createInventory, because the inventory can only be created once the holder exists.
     */
    private static final class MainHolder implements InventoryHolder {
        private Inventory inventory;

        private void bind(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Adds the page's category to the marker so that one holder type serves all four category
     * pages.
     */
    private static final class CategoryHolder implements InventoryHolder {
        private final Category category;
        private Inventory inventory;

        private CategoryHolder(Category category) {
            this.category = category;
        }

        private void bind(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

}
