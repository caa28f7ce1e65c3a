/*
 * Filters chat for spam and listed abusive words, then rebuilds each accepted line as a cached,
 * hoverable player name followed by the message. Bracket tokens become clickable inventory, ender
 * chest or held-item previews, and @name becomes a highlighted mention. In onAsyncChat a message
 * passes isBlockedByChatProtection, then getDisplayName, then parseMessage. Each preview gets a
 * random token in the previews map, and clicking runs /aiols_preview with that token, which
 * onPreviewCommand intercepts to open a read-only PreviewHolder inventory. The previews and
 * lastMessagesByPlayer maps are shared between the async chat thread and scheduled main-thread
 * tasks. Mention tab completions are rebuilt for every online player on enable, join and quit.
 */
package com.fenvonix.lifestealessentials.chat;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.coinshop.CoinShopModule;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as its own listener in onEnable and unregistered in onDisable, which also empties
 * every cache below.
 */
public class ChatHoverModule extends AbstractModule implements Listener {

    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    /**
     * Matched case-insensitively and only with a trailing space; preview click events run it
     * followed by the token.
     */
    private static final String PREVIEW_COMMAND = "/aiols_preview";
    /**
     * A token stays usable for 60 seconds; expired entries are purged lazily on each chat message
     * and each preview command.
     */
    private static final long PREVIEW_EXPIRY_MILLIS = 60_000L;

    private static final Pattern SPECIAL_PATTERN = Pattern.compile("(?i)\\[(inv|echest|item|i)]|(?<!\\S)@([a-zA-Z0-9_]{1,16})");
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s+");
    private static final Pattern NON_ALNUM_PATTERN = Pattern.compile("[^a-z0-9]+");
    private static final Pattern NON_LETTER_PATTERN = Pattern.compile("[^a-z]+");

    /**
     * Keyed by the 32-character token; written on the async chat thread and read by the command
     * handler, hence the concurrent map.
     */
    private final Map<String, PreviewPayload> previews = new ConcurrentHashMap<>();
    /**
     * Remembers the completion set each viewer was last given so it can be removed before a new
     * set is added.
     */
    private final Map<UUID, Set<String>> mentionCompletionsByViewer = new HashMap<>();
    /**
     * Holds each player's last accepted normalized message and the time a repeat becomes allowed;
     * removed on quit.
     */
    private final Map<UUID, LastMessageState> lastMessagesByPlayer = new ConcurrentHashMap<>();
    /**
     * The cached name includes the hover built by buildHover at cache time, so balance, coins,
     * kills and deaths shown there stay stale until invalidate removes the entry.
     */
    private final Map<UUID, Component> nameCache = new ConcurrentHashMap<>();
    private CurrencyManager currencyManager;
    private CoinShopModule coinShopModule;
    private RankModule rankModule;

    /**
     * These defaults are replaced by loadChatProtectionConfig on every enable.
     */
    private boolean chatProtectionEnabled = true;
    private String chatProtectionBypassPermission = "aiols.chatprotection.bypass";
    private long repeatCooldownMillis = TimeUnit.MINUTES.toMillis(2);
    private int maxRepeatedCharacterRun = 5;
    private int repeatedPatternMinLength = 2;
    private int repeatedPatternMaxLength = 3;
    private int repeatedPatternMinRepetitions = 4;
    private int lowVarietyMinLength = 14;
    private int lowVarietyMaxUniqueCharacters = 3;
    private String msgDuplicate = "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Spam in chat";
    private String msgPatternSpam = "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Spam in chat";
    private String msgAbusive = "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Abuse in chat";
    /**
     * Stays null when no abusive words are configured, which turns that check off.
     */
    private Pattern abusiveWordPattern;

    public ChatHoverModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "chat-hover";
    }

    @Override
    protected void onEnable() {
        // Config is read before the listener is registered, so the first chat event already sees
        // the configured limits.
        loadChatProtectionConfig();
        // Each of these lookups may yield null if the module is absent; every later use checks for
        // null first.
        currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        coinShopModule = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CoinShopModule)
                .map(module -> (CoinShopModule) module)
                .findFirst()
                .orElse(null);
        rankModule = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof RankModule)
                .map(module -> (RankModule) module)
                .findFirst()
                .orElse(null);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Gives completions to players who are already online when the module enables.
        refreshMentionCompletionsForAll();
    }

    @Override
    protected void onDisable() {
        HandlerList.unregisterAll(this);
        previews.clear();
        lastMessagesByPlayer.clear();
        nameCache.clear();
        // Removes completions from clients before the tracking map is emptied; clearing the map
        // first would leave them unreachable.
        clearMentionCompletions();
        currencyManager = null;
        coinShopModule = null;
        rankModule = null;
        abusiveWordPattern = null;
    }

    /**
     * Dropping the entry makes the next chat message rebuild the name, hover stats and tag.
     */
    public void invalidate(UUID uuid) {
        nameCache.remove(uuid);
    }

    private Component getDisplayName(Player player) {
        // When the rank module is enabled it supplies both the name colour and the final
        // decoration; otherwise the name is white, not bold, and styled with the coin shop tag if
        // that module exists.
        return nameCache.computeIfAbsent(player.getUniqueId(), id -> {
            String baseColor = rankModule != null && rankModule.isEnabled()
                    ? rankModule.nameColor(id)
                    : "<white><!bold>";
            Component baseName = ColorUtil.mm(baseColor + player.getName())
                    .hoverEvent(HoverEvent.showText(buildHover(player)));
            String tag = coinShopModule == null ? "" : coinShopModule.selectedTagDisplay(id);
            return rankModule != null && rankModule.isEnabled()
                    ? rankModule.decorateName(baseName, id, tag)
                    : coinShopModule == null ? baseName : coinShopModule.styledNameWithTag(baseName, id);
        });
    }

    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        Player sourcePlayer = event.getPlayer();
        // Protection checks work on plain text, so formatting in the message cannot hide repeated
        // or listed words.
        String plainMessage = PLAIN_TEXT.serialize(event.message());

        // A blocked message returns before any preview token is registered or any mention is
        // notified.
        if (isBlockedByChatProtection(event, sourcePlayer, plainMessage)) {
            return;
        }

        Component name = getDisplayName(sourcePlayer);
        purgeExpiredPreviews();

        ParsedMessage parsed = parseMessage(sourcePlayer, event.message());
        if (!parsed.mentions.isEmpty()) {
            // Sound and action bar for mentions are sent from a main-thread task rather than from
            // the async chat thread.
            Bukkit.getScheduler().runTask(plugin, () -> notifyMentions(sourcePlayer, parsed.mentions));
        }

        UUID sourceId = sourcePlayer.getUniqueId();
        // A message containing a special token is rebuilt from plain text and skips the coin shop
        // chat style; other messages get that style or plain white.
        Component renderedMessage = parsed.specialHandled
                ? parsed.component
                : (coinShopModule != null && coinShopModule.hasSelectedChatStyle(sourceId)
                ? coinShopModule.styleChatMessage(sourceId, event.message())
                : defaultWhiteMessage(event.message()));

        Component renderedLine = name.append(ColorUtil.mm("<reset><gray>: <reset>")).append(renderedMessage);
        // Every viewer receives the same prebuilt line.
        event.renderer((source, sourceDisplayName, message, viewer) -> renderedLine);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Deferred by one tick so the completion list is rebuilt after the join event has
        // finished.
        Bukkit.getScheduler().runTask(plugin, this::refreshMentionCompletionsForAll);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastMessagesByPlayer.remove(event.getPlayer().getUniqueId());
        // Deferred by one tick so the rebuild runs after the quit has completed.
        Bukkit.getScheduler().runTask(plugin, this::refreshMentionCompletionsForAll);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreviewCommand(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage();
        if (raw == null) {
            return;
        }

        String normalized = raw.trim();
        // A bare "/aiols_preview" with no space falls through here and is not cancelled.
        if (!normalized.toLowerCase(Locale.ROOT).startsWith(PREVIEW_COMMAND + " ")) {
            return;
        }

        // Cancelled as soon as the prefix matches, so even a bad token never reaches normal
        // command handling.
        event.setCancelled(true);

        String token = normalized.substring((PREVIEW_COMMAND + " ").length()).trim();
        if (token.isEmpty()) {
            ColorUtil.send(event.getPlayer(), "<red>Invalid preview token.");
            return;
        }

        purgeExpiredPreviews();
        PreviewPayload payload = previews.get(token);
        // Unknown and expired tokens get the same reply.
        if (payload == null || payload.expiresAt < System.currentTimeMillis()) {
            previews.remove(token);
            ColorUtil.send(event.getPlayer(), "<red>This preview has expired.");
            return;
        }

        // The token is not consumed, so it can be reopened by anyone until it expires; contents
        // are read from the owner at this moment, not when the chat line was sent.
        openPreview(event.getPlayer(), payload);
    }

    @EventHandler
    public void onPreviewInventoryClick(InventoryClickEvent event) {
        // Any click is cancelled while the top inventory is a preview, including clicks in the
        // viewer's own inventory, which keeps the preview read-only.
        var top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }

        if (top.getHolder() instanceof PreviewHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPreviewInventoryDrag(InventoryDragEvent event) {
        var top = event.getView().getTopInventory();
        if (top == null) {
            return;
        }

        if (top.getHolder() instanceof PreviewHolder) {
            event.setCancelled(true);
        }
    }

    private ParsedMessage parseMessage(Player sourcePlayer, Component message) {
        String plain = PLAIN_TEXT.serialize(message);

        Matcher matcher = SPECIAL_PATTERN.matcher(plain);
        if (!matcher.find()) {
            return new ParsedMessage(Component.empty(), false, Collections.emptySet());
        }

        // Names are lowercased so a mention matches regardless of case; the map is only built once
        // a match exists.
        Map<String, Player> onlineByName = new HashMap<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            onlineByName.put(online.getName().toLowerCase(Locale.ROOT), online);
        }

        Component out = Component.empty();
        Set<UUID> mentioned = new HashSet<>();
        int cursor = 0;

        do {
            int start = matcher.start();
            int end = matcher.end();

            // Text between matches is kept as white, non-bold plain text.
            if (start > cursor) {
                out = out.append(plainTextComponent(plain.substring(cursor, start)));
            }

            String previewToken = matcher.group(1);
            if (previewToken != null) {
                // Each occurrence registers its own token, so "[inv] [inv]" creates two previews.
                out = out.append(previewComponent(sourcePlayer, previewToken));
                cursor = end;
                // In a do-while loop, continue jumps straight to the matcher.find() condition, so
                // the next match is still processed.
                continue;
            }

            String mentionName = matcher.group(2);
            if (mentionName != null) {
                Player mentionedPlayer = onlineByName.get(mentionName.toLowerCase(Locale.ROOT));
                String rawMention = plain.substring(start, end);

                // An unknown name stays plain white; a self-mention is highlighted but never added
                // to the notify set.
                if (mentionedPlayer != null) {
                    out = out.append(Component.text(rawMention)
                            .color(NamedTextColor.AQUA)
                            .decoration(TextDecoration.BOLD, false));
                    if (!mentionedPlayer.getUniqueId().equals(sourcePlayer.getUniqueId())) {
                        mentioned.add(mentionedPlayer.getUniqueId());
                    }
                } else {
                    out = out.append(plainTextComponent(rawMention));
                }

                cursor = end;
            }
        } while (matcher.find());

        // Appends whatever text follows the last match.
        if (cursor < plain.length()) {
            out = out.append(plainTextComponent(plain.substring(cursor)));
        }

        return new ParsedMessage(out, true, mentioned);
    }

    private Component plainTextComponent(String raw) {
        return Component.text(raw)
                .color(NamedTextColor.WHITE)
                .decoration(TextDecoration.BOLD, false);
    }

    private Component previewComponent(Player sourcePlayer, String rawToken) {
        String tokenName = rawToken.toLowerCase(Locale.ROOT);
        PreviewType type;
        String label;

        // The "item" and "i" keywords both fall through to ITEM.
        if (tokenName.equals("inv")) {
            type = PreviewType.INVENTORY;
            label = "[" + sourcePlayer.getName() + "'s inventory]";
        } else if (tokenName.equals("echest")) {
            type = PreviewType.ENDER_CHEST;
            label = "[" + sourcePlayer.getName() + "'s echest]";
        } else {
            type = PreviewType.ITEM;
            // Reads the held item, which may block this async thread for up to 500 ms.
            label = itemLabel(sourcePlayer);
        }

        String previewToken = registerPreview(sourcePlayer.getUniqueId(), sourcePlayer.getName(), type);
        return Component.text(label)
                .color(NamedTextColor.AQUA)
                .decoration(TextDecoration.BOLD, false)
                .hoverEvent(HoverEvent.showText(Component.text("Click to view").color(NamedTextColor.GRAY)))
                .clickEvent(ClickEvent.runCommand(PREVIEW_COMMAND + " " + previewToken));
    }

    private String registerPreview(UUID ownerId, String ownerName, PreviewType type) {
        long now = System.currentTimeMillis();
        // A random UUID with dashes removed gives a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        previews.put(token, new PreviewPayload(ownerId, ownerName, type, now + PREVIEW_EXPIRY_MILLIS));
        return token;
    }

    private void purgeExpiredPreviews() {
        long now = System.currentTimeMillis();
        // Removes every entry whose expiry is already in the past.
        previews.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    private void notifyMentions(Player sourcePlayer, Collection<UUID> mentionedPlayers) {
        for (UUID mentionedId : mentionedPlayers) {
            Player target = Bukkit.getPlayer(mentionedId);
            // The target may have left between the chat event and this task.
            if (target == null || !target.isOnline()) {
                continue;
            }

            target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.35f);
            target.sendActionBar(ColorUtil.mm("<aqua>" + sourcePlayer.getName() + " pinged you"));
        }
    }

    /**
     * Each player's completion list contains every online name, their own included.
     */
    private void refreshMentionCompletionsForAll() {
        Set<String> allMentions = new HashSet<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            allMentions.add("@" + online.getName());
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            applyMentionCompletions(viewer, allMentions);
        }
    }

    /**
     * The previous set is removed before the current one is added, so names of players who left
     * disappear from completions.
     */
    private void applyMentionCompletions(Player viewer, Set<String> currentMentions) {
        Set<String> previous = mentionCompletionsByViewer.get(viewer.getUniqueId());
        if (previous != null && !previous.isEmpty()) {
            invokeChatCompletionMethod(viewer, "removeCustomChatCompletions", previous);
        }

        if (!currentMentions.isEmpty()) {
            invokeChatCompletionMethod(viewer, "addCustomChatCompletions", currentMentions);
        }

        // Stores a copy so the shared set built by the caller is not tracked by reference.
        mentionCompletionsByViewer.put(viewer.getUniqueId(), new HashSet<>(currentMentions));
    }

    private void clearMentionCompletions() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            Set<String> previous = mentionCompletionsByViewer.get(online.getUniqueId());
            if (previous != null && !previous.isEmpty()) {
                invokeChatCompletionMethod(online, "removeCustomChatCompletions", previous);
            }
        }
        mentionCompletionsByViewer.clear();
    }

    // Called reflectively so servers without the chat completion API are silently skipped.
    private void invokeChatCompletionMethod(Player player, String methodName, Collection<String> values) {
        // Also skips empty sets, so no reflective call is made when there is nothing to add or
        // remove.
        if (player == null || values == null || values.isEmpty()) {
            return;
        }

        try {
            // Looked up on the player's runtime class; any failure, including a missing method or
            // an invocation error, is ignored.
            Method method = player.getClass().getMethod(methodName, Collection.class);
            method.invoke(player, values);
        } catch (Exception ignored) {
        }
    }

    private void openPreview(Player viewer, PreviewPayload payload) {
        // Previews need the owner online, because contents are read live from the owner.
        Player owner = Bukkit.getPlayer(payload.ownerId);
        if (owner == null || !owner.isOnline()) {
            ColorUtil.send(viewer, "<red>This preview is unavailable because the player is offline.");
            return;
        }

        if (payload.type == PreviewType.INVENTORY) {
            openInventoryPreview(viewer, owner, payload.ownerName);
            return;
        }

        if (payload.type == PreviewType.ENDER_CHEST) {
            openEnderChestPreview(viewer, owner, payload.ownerName);
            return;
        }

        openMainHandPreview(viewer, owner, payload.ownerName);
    }

    private void openInventoryPreview(Player viewer, Player owner, String ownerName) {
        PreviewHolder holder = new PreviewHolder();
        // A 54-slot chest is used; titles longer than 32 characters are truncated by previewTitle.
        Inventory inventory = Bukkit.createInventory(holder, 54, previewTitle(ownerName + " Inventory"));
        holder.inventory = inventory;

        // Main storage fills the first three rows, the hotbar skips one row.
        var storage = owner.getInventory().getStorageContents();
        for (int i = 0; i < Math.min(36, storage.length); i++) {
            // For example, hotbar index 4 goes to slot 40 and storage index 20 goes to slot 11,
            // leaving slots 27 to 35 empty.
            int slot = i < 9 ? i + 36 : i - 9;
            inventory.setItem(slot, cloneStack(storage[i]));
        }

        var armor = owner.getInventory().getArmorContents();
        // Armor is placed in getArmorContents order into slots 45 to 48, and the offhand goes to
        // slot 53.
        int[] armorSlots = new int[]{45, 46, 47, 48};
        for (int i = 0; i < Math.min(armor.length, armorSlots.length); i++) {
            inventory.setItem(armorSlots[i], cloneStack(armor[i]));
        }

        inventory.setItem(53, cloneStack(owner.getInventory().getItemInOffHand()));
        viewer.openInventory(inventory);
    }

    private void openEnderChestPreview(Player viewer, Player owner, String ownerName) {
        PreviewHolder holder = new PreviewHolder();
        Inventory inventory = Bukkit.createInventory(holder, 54, previewTitle(ownerName + " Ender Chest"));
        holder.inventory = inventory;

        var contents = owner.getEnderChest().getContents();
        // Copies at most 54 slots, the preview's size; any remaining preview slots stay empty.
        for (int i = 0; i < Math.min(54, contents.length); i++) {
            inventory.setItem(i, cloneStack(contents[i]));
        }

        viewer.openInventory(inventory);
    }

    private void openMainHandPreview(Player viewer, Player owner, String ownerName) {
        PreviewHolder holder = new PreviewHolder();
        // A 27-slot chest with the item in slot 13, the centre of the three rows.
        Inventory inventory = Bukkit.createInventory(holder, 27, previewTitle(ownerName + " Item"));
        holder.inventory = inventory;

        ItemStack mainHand = cloneStack(owner.getInventory().getItemInMainHand());
        // An empty hand shows a barrier named "No item in main hand" instead of an empty slot.
        if (mainHand == null || mainHand.getType().isAir()) {
            ItemStack none = new ItemStack(Material.BARRIER);
            ItemMeta meta = none.getItemMeta();
            if (meta != null) {
                meta.displayName(ColorUtil.mm("<red>No item in main hand"));
                none.setItemMeta(meta);
            }
            inventory.setItem(13, none);
        } else {
            inventory.setItem(13, mainHand);
        }

        viewer.openInventory(inventory);
    }

    private ItemStack cloneStack(ItemStack stack) {
        // Clones keep preview items separate from the owner's real stacks; null slots stay null.
        return stack == null ? null : stack.clone();
    }

    private String itemLabel(Player sourcePlayer) {
        ItemStack stack = mainHandSnapshot(sourcePlayer);
        if (stack == null || stack.getType().isAir()) {
            return "[" + sourcePlayer.getName() + "'s item]";
        }

        // For example, a DIAMOND_SWORD stack of 1 gives "[Diamond Sword x1]"; Math.max keeps the
        // count at least 1.
        return "[" + prettyMaterialName(stack.getType()) + " x" + Math.max(1, stack.getAmount()) + "]";
    }

    // Reads the main hand on the server thread, waiting briefly when called from the async chat thread.
    private ItemStack mainHandSnapshot(Player player) {
        if (Bukkit.isPrimaryThread()) {
            return cloneStack(player.getInventory().getItemInMainHand());
        }

        // A timeout, interruption or task failure returns null, and the label falls back to
        // "[name's item]".
        try {
            return Bukkit.getScheduler()
                    .callSyncMethod(plugin, () -> cloneStack(player.getInventory().getItemInMainHand()))
                    .get(500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String prettyMaterialName(Material material) {
        if (material == null) {
            return "Item";
        }

        // Blank parts produced by repeated underscores are skipped, so no double spaces appear.
        String[] split = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : split) {
            if (part.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.length() == 0 ? "Item" : out.toString();
    }

    private String previewTitle(String raw) {
        if (raw == null) {
            return "";
        }
        // Longer titles are cut to their first 32 characters.
        if (raw.length() > 32) {
            return raw.substring(0, 32);
        }
        return raw;
    }

    private Component defaultWhiteMessage(Component message) {
        return ColorUtil.mm("<white><!bold>")
                .append(message.decoration(TextDecoration.BOLD, false));
    }

    private Component buildHover(Player player) {
        // Without a currency manager both balances show as zero, formatted with two and zero
        // decimals.
        double money = currencyManager == null ? 0.0 : currencyManager.get(player.getUniqueId(), CurrencyType.MONEY);
        double coins = currencyManager == null ? 0.0 : currencyManager.get(player.getUniqueId(), CurrencyType.COINS);
        // Negative statistic values are shown as zero.
        int kills = Math.max(0, player.getStatistic(Statistic.PLAYER_KILLS));
        int deaths = Math.max(0, player.getStatistic(Statistic.DEATHS));

        String formattedMoney = currencyManager == null
                ? String.format(Locale.US, "%.2f", money)
                : currencyManager.format(CurrencyType.MONEY, money);
        String formattedCoins = currencyManager == null
                ? String.format(Locale.US, "%.0f", coins)
                : currencyManager.format(CurrencyType.COINS, coins);

        return ColorUtil.mm("<gold><bold>" + player.getName() + "'s Profile"
                + "<newline><gray>\uD83D\uDCB0 Balance: <green>$" + formattedMoney
                + "<newline><gray>\uD83E\uDE99 Coins: <yellow>" + formattedCoins
                + "<newline><gray>\u2694 Kills: <red>" + kills
                + "<newline><gray>\u2620 Deaths: <red>" + deaths);
    }

    private void loadChatProtectionConfig() {
        // A missing section is created in memory so every getter below falls back to its default.
        FileConfiguration cfg = configManager.get("chat.yml");
        ConfigurationSection section = cfg.getConfigurationSection("chat-protection");
        if (section == null) {
            section = cfg.createSection("chat-protection");
        }

        chatProtectionEnabled = section.getBoolean("enabled", true);
        chatProtectionBypassPermission = section.getString("bypass-permission", "aiols.chatprotection.bypass");
        // Seconds are converted to milliseconds with a one-second floor; for example, 120 becomes
        // 120000.
        repeatCooldownMillis = Math.max(1L, section.getLong("repeat-message-cooldown-seconds", 120L)) * 1000L;
        // Each limit here has a lower bound, so config values cannot make the checks stricter than
        // these floors; the pattern maximum is raised to at least the minimum.
        maxRepeatedCharacterRun = Math.max(3, section.getInt("max-repeated-character-run", 5));
        repeatedPatternMinLength = Math.max(1, section.getInt("repeated-pattern.min-length", 2));
        repeatedPatternMaxLength = Math.max(repeatedPatternMinLength, section.getInt("repeated-pattern.max-length", 3));
        repeatedPatternMinRepetitions = Math.max(3, section.getInt("repeated-pattern.min-repetitions", 4));
        lowVarietyMinLength = Math.max(8, section.getInt("low-variety.min-length", 14));
        lowVarietyMaxUniqueCharacters = Math.max(2, section.getInt("low-variety.max-unique-characters", 3));
        msgDuplicate = section.getString("messages.duplicate", "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Spam in chat");
        msgPatternSpam = section.getString("messages.pattern-spam", "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Spam in chat");
        msgAbusive = section.getString("messages.abusive-word", "&6&lCHAT PROTECTION &r&7| &bYou are not allowed to Abuse in chat");

        Set<String> abusiveWords = new LinkedHashSet<>();
        for (String raw : section.getStringList("abusive-words")) {
            // Words are normalized like messages, so "Bad-Word" becomes "bad word" and matches
            // "bad_word" typed in chat.
            String normalized = normalizeAbusiveWord(raw);
            if (!normalized.isBlank()) {
                abusiveWords.add(normalized);
            }
        }

        if (abusiveWords.isEmpty()) {
            abusiveWordPattern = null;
            return;
        }

        // Each word is quoted, so regex characters in the config are matched literally.
        String joined = String.join("|", abusiveWords.stream().map(Pattern::quote).toList());
        // The lookarounds require a word to stand alone between non-alphanumerics; for example,
        // with "foo" listed, "foo!" matches but "food" does not.
        abusiveWordPattern = Pattern.compile("(?i)(?<![a-z0-9])(?:(" + joined + "))(?![a-z0-9])");
    }

    private boolean isBlockedByChatProtection(AsyncChatEvent event, Player player, String rawMessage) {
        // A blank or null permission means nobody bypasses.
        boolean bypass = chatProtectionBypassPermission != null
                && !chatProtectionBypassPermission.isBlank()
                && player != null
                && player.hasPermission(chatProtectionBypassPermission);
        if (!chatProtectionEnabled || player == null || bypass) {
            return false;
        }

        String normalizedMessage = normalizeMessage(rawMessage);
        // Empty or whitespace-only messages are always allowed through.
        if (normalizedMessage.isBlank()) {
            return false;
        }

        // Checks run in a fixed order: abusive words, then pattern spam, then duplicates; the
        // first hit decides which message is shown.
        if (containsAbusiveWord(normalizedMessage)) {
            blockChatMessage(event, player, msgAbusive);
            return true;
        }

        if (looksLikePatternSpam(normalizedMessage)) {
            blockChatMessage(event, player, msgPatternSpam);
            return true;
        }

        long now = System.currentTimeMillis();
        LastMessageState previous = lastMessagesByPlayer.get(player.getUniqueId());
        // Messages are compared after normalization, so "Hello" and "  hello" count as the same
        // message.
        if (previous != null && previous.message.equals(normalizedMessage) && previous.allowRepeatAt > now) {
            // The remaining time is rounded up; for example, 1500 ms left gives (1500 + 999) /
            // 1000 = 2 seconds.
            long remainingSeconds = Math.max(1L, (previous.allowRepeatAt - now + 999L) / 1000L);
            // Only the duplicate message fills the %seconds% placeholder.
            blockChatMessage(event, player, msgDuplicate.replace("%seconds%", String.valueOf(remainingSeconds)));
            return true;
        }

        // Only accepted messages are recorded, so a blocked repeat does not restart the cooldown.
        lastMessagesByPlayer.put(player.getUniqueId(), new LastMessageState(normalizedMessage, now + repeatCooldownMillis));
        return false;
    }

    private void blockChatMessage(AsyncChatEvent event, Player player, String message) {
        // The event is cancelled on the chat thread, while the warning is sent from a main-thread
        // task and skipped if the player has left.
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                ColorUtil.send(player, message);
            }
        });
    }

    private boolean containsAbusiveWord(String normalizedMessage) {
        if (abusiveWordPattern == null) {
            return false;
        }

        // Runs of non-alphanumeric characters become single spaces, matching how the configured
        // words were normalized.
        String compact = NON_ALNUM_PATTERN.matcher(normalizedMessage).replaceAll(" ").trim();
        if (compact.isBlank()) {
            return false;
        }

        return abusiveWordPattern.matcher(compact).find();
    }

    private boolean looksLikePatternSpam(String normalizedMessage) {
        // Only a to z are kept, so "h e l l o" becomes "hello" before the spam checks.
        String lettersOnly = NON_LETTER_PATTERN.matcher(normalizedMessage).replaceAll("");
        if (lettersOnly.isBlank()) {
            return false;
        }

        if (hasLongRepeatedCharacterRun(lettersOnly)) {
            return true;
        }

        if (hasRepeatedShortPattern(lettersOnly)) {
            return true;
        }

        // Catches long messages built from few letters; with defaults, 14 or more letters using at
        // most 3 distinct ones.
        return lettersOnly.length() >= lowVarietyMinLength
                && uniqueCharacterCount(lettersOnly) <= lowVarietyMaxUniqueCharacters;
    }

    private boolean hasLongRepeatedCharacterRun(String lettersOnly) {
        if (lettersOnly.length() <= 1) {
            return false;
        }

        // With the default limit of 5, "aaaaa" passes but "aaaaaa" is caught at the sixth letter.
        int run = 1;
        for (int i = 1; i < lettersOnly.length(); i++) {
            if (lettersOnly.charAt(i) == lettersOnly.charAt(i - 1)) {
                run++;
                if (run > maxRepeatedCharacterRun) {
                    return true;
                }
            } else {
                run = 1;
            }
        }
        return false;
    }

    // Detects a short chunk repeated back to back, e.g. "abababab".
    private boolean hasRepeatedShortPattern(String lettersOnly) {
        // The limits are clamped again here, so the check still works before the config has
        // loaded.
        int minLen = Math.max(1, repeatedPatternMinLength);
        int maxLen = Math.max(minLen, repeatedPatternMaxLength);
        int minRepetitions = Math.max(2, repeatedPatternMinRepetitions);

        for (int patternLen = minLen; patternLen <= maxLen; patternLen++) {
            // A start is only tried if enough letters remain for the minimum number of copies; for
            // example, with a length of 2 and 4 repetitions, "abababab" matches "ab" at offsets 2,
            // 4 and 6 and returns true.
            for (int start = 0; start + (patternLen * minRepetitions) <= lettersOnly.length(); start++) {
                String pattern = lettersOnly.substring(start, start + patternLen);
                int repetitions = 1;
                int cursor = start + patternLen;

                while (cursor + patternLen <= lettersOnly.length()
                        && lettersOnly.regionMatches(cursor, pattern, 0, patternLen)) {
                    repetitions++;
                    cursor += patternLen;
                    if (repetitions >= minRepetitions) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int uniqueCharacterCount(String text) {
        // One flag per letter a to z; other characters are skipped.
        boolean[] seen = new boolean[26];
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 'a' || ch > 'z') {
                continue;
            }
            int idx = ch - 'a';
            if (!seen[idx]) {
                seen[idx] = true;
                count++;
            }
        }
        return count;
    }

    private String normalizeMessage(String raw) {
        if (raw == null) {
            return "";
        }
        String lowered = raw.toLowerCase(Locale.ROOT).trim();
        // Whitespace runs collapse to one space, so spacing tricks do not get around the duplicate
        // check.
        return MULTI_SPACE_PATTERN.matcher(lowered).replaceAll(" ");
    }

    private String normalizeAbusiveWord(String raw) {
        if (raw == null) {
            return "";
        }
        String lowered = raw.toLowerCase(Locale.ROOT).trim();
        return NON_ALNUM_PATTERN.matcher(lowered).replaceAll(" ").trim();
    }

    /**
     * The component is only meaningful when specialHandled is true.
     */
    private record ParsedMessage(Component component, boolean specialHandled, Set<UUID> mentions) {
    }

    private record LastMessageState(String message, long allowRepeatAt) {
    }

    private enum PreviewType {
        INVENTORY,
        ENDER_CHEST,
        ITEM
    }

    /**
     * Stores who, what and when but no item data; contents are read from the owner when the
     * preview opens.
     */
    private record PreviewPayload(UUID ownerId, String ownerName, PreviewType type, long expiresAt) {
    }

    /**
     * Marks preview inventories for the click and drag handlers; the inventory field is set right
     * after the inventory is created.
     */
    private static final class PreviewHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
