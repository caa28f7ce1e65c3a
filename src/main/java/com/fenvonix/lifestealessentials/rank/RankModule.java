/*
 * Keeps each player's rank, cosmetic prefix rank and per-rank kit claim times in memory, loads
 * them from a YAML data file and writes them back to it, and derives rank perks such as auction
 * listing limits, vault counts, chat name prefixes and claimable kits from ranks.yml with built-in
 * fallbacks. On enable it reads the GUI slot layout, then benefits, then stored data, registers
 * the join and quit listeners and wires the rank, prefix, kits and ranks commands. On disable it
 * saves synchronously and clears all state. Every rank or prefix change and each successful kit
 * claim triggers an asynchronous save of a snapshot built from the three player maps. Players with
 * the ADMIN prefix rank get a permission attachment granting the kick command while online.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Acts as both the module and its own event listener, so registering it in onEnable and
 * unregistering it in onDisable covers the join and quit handlers below.
 */
public class RankModule extends AbstractModule implements Listener {

    /**
     * Path relative to the plugin data folder; saveSync writes the file at this path directly, and
     * the data manager is looked up with the same string.
     */
    public static final String DATA_FILE = "data/ranks.yml";
    /**
     * Permission granted through an attachment to online players whose prefix rank is ADMIN.
     */
    private static final String ADMIN_KICK_PERMISSION = "bukkit.command.kick";
    /**
     * Slot count of the rank and kit menus; claimSlot and validSlot accept only 0 to 44.
     */
    static final int GUI_SIZE = 45;
    /**
     * Six fallback positions; loadGuiSlots always returns an array of this length, so configured
     * lists longer than six are cut off.
     */
    private static final int[] DEFAULT_RANK_GUI_SLOTS = {10, 12, 14, 16, 29, 31};
    private static final int[] DEFAULT_KIT_GUI_SLOTS = {10, 12, 14, 16, 29, 31};

    /**
     * After loadData or setRank this holds only ranks above MEMBER, but onEnable and onJoin also
     * insert MEMBER entries, which onJoin's containsKey check then sees; absent keys read as
     * MEMBER.
     */
    private final Map<UUID, PlayerRank> playerRanks = new ConcurrentHashMap<>();
    /**
     * Only prefix ranks other than NONE are stored; missing keys read as NONE.
     */
    private final Map<UUID, PrefixRank> playerPrefixes = new ConcurrentHashMap<>();
    /**
     * Per player, the epoch-millisecond time each rank's kit was last claimed; loadData keeps only
     * positive values.
     */
    private final Map<UUID, EnumMap<PlayerRank, Long>> kitClaims = new ConcurrentHashMap<>();
    /**
     * At most one live attachment per player, replaced on every refresh and removed on quit or
     * disable.
     */
    private final Map<UUID, PermissionAttachment> adminKickAttachments = new ConcurrentHashMap<>();
    /**
     * Filled for every PlayerRank by loadBenefits during enable and emptied on disable.
     */
    private final Map<PlayerRank, RankBenefit> benefits = new EnumMap<>(PlayerRank.class);

    private RankCommand rankCommand;
    private PrefixCommand prefixCommand;
    private KitsCommand kitsCommand;
    private RanksCommand ranksCommand;
    /**
     * Remembered so onDisable skips saving and cleanup when onEnable returned early.
     */
    private boolean enabledInConfig;

    private int cooldownDays = 15;
    /**
     * Starting values until loadBenefits runs; cooldownMillis is always cooldownDays in
     * milliseconds, e.g. 15 days is 1,296,000,000 ms.
     */
    private long cooldownMillis = 15L * 24L * 60L * 60L * 1000L;
    private int defaultAhListings = 2;
    private int ranksHeaderSlot = 4;
    private int kitsHeaderSlot = 4;
    /**
     * Cloned so a configured layout never writes into the shared default arrays.
     */
    private int[] rankGuiSlots = DEFAULT_RANK_GUI_SLOTS.clone();
    private int[] kitGuiSlots = DEFAULT_KIT_GUI_SLOTS.clone();

    /**
     * Volatile because currency() may fill it lazily after enable; null means no enabled currency
     * module has been found yet.
     */
    private volatile CurrencyManager currencyManager;

    public RankModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "rank";
    }

    @Override
    protected void onEnable() {
        // The module switch is read first; when it is off, nothing is loaded, registered or wired.
        FileConfiguration cfg = configManager.get("ranks.yml");
        enabledInConfig = cfg.getBoolean("enabled", true);
        if (!enabledInConfig) {
            return;
        }

        // Loading runs before listener registration and command wiring, because claimKit,
        // maxAhListings and the menus read the benefits, layout and player maps filled here.
        loadGuiLayout(cfg);
        loadBenefits(cfg);
        loadData();
        currencyManager = resolveCurrencyManager();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online, for example after a reload, never fire a join event, so they get
        // a MEMBER entry and their admin kick permission here.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            UUID playerId = online.getUniqueId();
            if (playerId != null && !playerRanks.containsKey(playerId)) {
                playerRanks.put(playerId, PlayerRank.MEMBER);
            }
            refreshAdminKickPermission(online);
        }

        rankCommand = new RankCommand(this);
        // Each command is wired only if the plugin declares it, and a missing declaration is
        // skipped silently; rank and prefix also get tab completion, kits and ranks do not.
        var rankPluginCommand = plugin.getCommand("rank");
        if (rankPluginCommand != null) {
            rankPluginCommand.setExecutor(rankCommand);
            rankPluginCommand.setTabCompleter(rankCommand);
        }

        prefixCommand = new PrefixCommand(this);
        var prefixPluginCommand = plugin.getCommand("prefix");
        if (prefixPluginCommand != null) {
            prefixPluginCommand.setExecutor(prefixCommand);
            prefixPluginCommand.setTabCompleter(prefixCommand);
        }

        kitsCommand = new KitsCommand(plugin, this);
        var kitPluginCommand = plugin.getCommand("kits");
        if (kitPluginCommand != null) {
            kitPluginCommand.setExecutor(kitsCommand);
        }

        ranksCommand = new RanksCommand(plugin, this);
        var ranksPluginCommand = plugin.getCommand("ranks");
        if (ranksPluginCommand != null) {
            ranksPluginCommand.setExecutor(ranksCommand);
        }
    }

    @Override
    protected void onDisable() {
        if (!enabledInConfig) {
            return;
        }

        // Saves before the maps are cleared below, since the snapshot is built from them.
        saveSync();
        HandlerList.unregisterAll(this);
        rankCommand = null;
        prefixCommand = null;
        kitsCommand = null;
        ranksCommand = null;
        playerRanks.clear();
        playerPrefixes.clear();
        kitClaims.clear();
        // Removes every kick permission attachment so the disabled module leaves no granted
        // permission behind.
        clearAllAdminKickPermissions();
        benefits.clear();
        currencyManager = null;
    }

    /**
     * Null or unknown players count as MEMBER, never DEFAULT.
     */
    public PlayerRank getRank(UUID playerId) {
        if (playerId == null) {
            return PlayerRank.MEMBER;
        }
        return playerRanks.getOrDefault(playerId, PlayerRank.MEMBER);
    }

    /**
     * DEFAULT and MEMBER both remove the entry, so afterward getRank reports MEMBER; null
     * arguments return before any cache invalidation or save.
     */
    public void setRank(UUID playerId, PlayerRank rank) {
        if (playerId == null || rank == null) {
            return;
        }
        if (rank == PlayerRank.DEFAULT || rank == PlayerRank.MEMBER) {
            playerRanks.remove(playerId);
        } else {
            playerRanks.put(playerId, rank);
        }
        plugin.invalidateChatCache(playerId);
        saveAsync();
    }

    public PrefixRank getPrefixRank(UUID playerId) {
        if (playerId == null) {
            return PrefixRank.NONE;
        }
        return playerPrefixes.getOrDefault(playerId, PrefixRank.NONE);
    }

    /**
     * NONE removes the entry. For an online player the kick permission is recomputed at once, so
     * granting or revoking ADMIN takes effect without a rejoin; then the chat cache is invalidated
     * and a save is scheduled.
     */
    public void setPrefixRank(UUID playerId, PrefixRank prefixRank) {
        if (playerId == null || prefixRank == null) {
            return;
        }
        if (prefixRank == PrefixRank.NONE) {
            playerPrefixes.remove(playerId);
        } else {
            playerPrefixes.put(playerId, prefixRank);
        }
        Player online = plugin.getServer().getPlayer(playerId);
        if (online != null && online.isOnline()) {
            refreshAdminKickPermission(online);
        }
        plugin.invalidateChatCache(playerId);
        saveAsync();
    }

    /**
     * A null requirement always passes; otherwise the comparison is delegated to
     * PlayerRank.atLeast on the player's current rank.
     */
    public boolean canAccess(UUID playerId, PlayerRank required) {
        if (required == null) {
            return true;
        }
        PlayerRank current = getRank(playerId);
        return current.atLeast(required);
    }

    /**
     * Uses the loaded benefit for the rank, or defaultAhListings when none is loaded; both paths
     * clamp to at least 1.
     */
    public int maxAhListings(UUID playerId) {
        PlayerRank rank = getRank(playerId);
        RankBenefit benefit = benefits.get(rank);
        if (benefit == null) {
            return Math.max(1, defaultAhListings);
        }
        return Math.max(1, benefit.ahListings());
    }

    public int maxVaults(UUID playerId) {
        PlayerRank rank = getRank(playerId);
        return maxVaultsForRank(rank);
    }

    /**
     * Fixed table not read from configuration; loadBenefits stores these same values in each
     * RankBenefit. DEFAULT and null both give 1.
     */
    public int maxVaultsForRank(PlayerRank rank) {
        if (rank == null || rank == PlayerRank.DEFAULT) {
            return 1;
        }
        return switch (rank) {
            case MEMBER -> 1;
            case VIP -> 9;
            case VIP_PLUS -> 18;
            case MVP -> 27;
            case MVP_PLUS -> 36;
            case SUPREME -> 54;
            case DEFAULT -> 1;
        };
    }

    /**
     * Fixed icon per rank; this method does not consult the loaded benefits, and null falls back
     * to white dye.
     */
    public Material ranksGuiMaterial(PlayerRank rank) {
        if (rank == null) return Material.WHITE_DYE;
        return switch (rank) {
            case MEMBER -> Material.LIGHT_GRAY_DYE;
            case VIP -> Material.BROWN_DYE;
            case VIP_PLUS -> Material.WHITE_DYE;
            case MVP -> Material.YELLOW_DYE;
            case MVP_PLUS -> Material.GREEN_DYE;
            case SUPREME -> Material.LIGHT_BLUE_DYE;
            case DEFAULT -> Material.WHITE_DYE;
        };
    }

    /**
     * Same rank-to-color mapping as ranksGuiMaterial, using shulker boxes for the kits menu.
     */
    public Material kitsGuiMaterial(PlayerRank rank) {
        if (rank == null) return Material.WHITE_SHULKER_BOX;
        return switch (rank) {
            case MEMBER -> Material.LIGHT_GRAY_SHULKER_BOX;
            case VIP -> Material.BROWN_SHULKER_BOX;
            case VIP_PLUS -> Material.WHITE_SHULKER_BOX;
            case MVP -> Material.YELLOW_SHULKER_BOX;
            case MVP_PLUS -> Material.GREEN_SHULKER_BOX;
            case SUPREME -> Material.LIGHT_BLUE_SHULKER_BOX;
            case DEFAULT -> Material.WHITE_SHULKER_BOX;
        };
    }

    public int cooldownDays() {
        return cooldownDays;
    }

    public int ranksHeaderSlot() {
        return ranksHeaderSlot;
    }

    public int kitsHeaderSlot() {
        return kitsHeaderSlot;
    }

    /**
     * Returns a copy so callers cannot change the stored layout.
     */
    public int[] rankGuiSlots() {
        return rankGuiSlots.clone();
    }

    public int[] kitGuiSlots() {
        return kitGuiSlots.clone();
    }

    /**
     * Empty for DEFAULT, null, or a rank without a loaded benefit, which lets the blank checks in
     * decorateName and legacyNameWithTag drop the prefix.
     */
    public String rankPrefix(PlayerRank rank) {
        if (rank == null || rank == PlayerRank.DEFAULT) {
            return "";
        }
        RankBenefit benefit = benefits.get(rank);
        return benefit == null ? "" : benefit.prefix();
    }

    public RankBenefit benefit(PlayerRank rank) {
        return benefits.get(rank);
    }

    /**
     * A stored timestamp of zero or less means never claimed and gives 0. Example: with a 15-day
     * cooldown and a claim 14 days ago, next lies one day ahead and 86,400,000 is returned; once
     * that time has passed, max clamps the result to 0.
     */
    public long cooldownRemainingMillis(UUID playerId, PlayerRank rank) {
        if (playerId == null || rank == null) {
            return 0L;
        }
        long lastClaim = claimTimestamp(playerId, rank);
        if (lastClaim <= 0L) {
            return 0L;
        }
        long next = lastClaim + cooldownMillis;
        return Math.max(0L, next - System.currentTimeMillis());
    }

    /**
     * Checks run in a fixed order and the first failure is returned: missing benefit, rank access,
     * cooldown, inventory space, then economy availability. Nothing is given until all of them
     * pass, so a failed claim never starts the cooldown.
     */
    public KitClaimResult claimKit(Player player, PlayerRank rank) {
        if (player == null || rank == null || rank == PlayerRank.DEFAULT) {
            return KitClaimResult.MISSING_KIT;
        }

        RankBenefit benefit = benefits.get(rank);
        if (benefit == null) {
            return KitClaimResult.MISSING_KIT;
        }
        if (!canAccess(player.getUniqueId(), rank)) {
            return KitClaimResult.LOCKED;
        }
        if (cooldownRemainingMillis(player.getUniqueId(), rank) > 0L) {
            return KitClaimResult.ON_COOLDOWN;
        }
        // Space is checked against a simulated inventory first, so the real addItem below normally
        // leaves nothing over.
        if (!canFit(player, benefit.items())) {
            return KitClaimResult.NO_SPACE;
        }

        CurrencyManager manager = currency();
        // A currency manager is only required when the kit pays a positive coin amount; a kit
        // without coins can be claimed without one.
        if (benefit.kitCoins() > 0 && manager == null) {
            return KitClaimResult.NO_ECONOMY;
        }

        for (ItemStack item : benefit.items()) {
            if (item == null || item.getType().isAir()) continue;
            // Each template stack is cloned so the benefit's items are never handed out or
            // changed; any leftover is dropped at the player's location rather than lost.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
            leftovers.values().forEach(stack ->
                    player.getWorld().dropItemNaturally(player.getLocation(), stack)
            );
        }

        if (manager != null) {
            if (benefit.kitCoins() > 0) {
                manager.deposit(player.getUniqueId(), CurrencyType.COINS, benefit.kitCoins());
            }
        }

        // The claim time is recorded only after items and coins are given, then persisted.
        setClaimTimestamp(player.getUniqueId(), rank, System.currentTimeMillis());
        saveAsync();
        return KitClaimResult.CLAIMED;
    }

    /**
     * Shows the two largest units, or only minutes under an hour; negative input counts as zero.
     * Example: 90,061,000 ms is 90,061 s, which is 1 day, 1 hour and 1 minute, formatted as "1d
     * 1h"; 5,400,000 ms gives "1h 30m"; 59,000 ms gives "0m".
     */
    public String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (days > 0L) {
            return days + "d " + hours + "h";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    /**
     * Without a currency manager, amounts are rounded to whole numbers with US digit grouping,
     * e.g. 1234567.4 becomes "1,234,567".
     */
    public String formatMoney(double amount) {
        CurrencyManager manager = currency();
        if (manager == null) {
            return String.format(java.util.Locale.US, "%,.0f", amount);
        }
        return manager.format(CurrencyType.MONEY, amount);
    }

    /**
     * Same fallback as formatMoney, but formats through the coin currency when a manager exists.
     */
    public String formatCoins(double amount) {
        CurrencyManager manager = currency();
        if (manager == null) {
            return String.format(java.util.Locale.US, "%,.0f", amount);
        }
        return manager.format(CurrencyType.COINS, amount);
    }

    /**
     * Puts the active prefix, a reset tag and a space before the given name, and appends the tag
     * in gray after it; a blank prefix or a null or blank tag adds nothing. Only the prefix and
     * tag strings are parsed with ColorUtil.mm; the base component is reused as given.
     */
    public Component decorateName(Component baseName, UUID playerId, String tag) {
        Component out = baseName;
        String prefix = activeNamePrefix(playerId);
        if (!prefix.isBlank()) {
            out = ColorUtil.mm(prefix + "<reset> ").append(out);
        }
        if (tag != null && !tag.isBlank()) {
            out = out.append(ColorUtil.mm(" <gray>" + tag));
        }
        return out;
    }

    /**
     * Builds the same layout as decorateName as an unparsed markup string, with nameColor inserted
     * before the plain player name, so an ADMIN player gets the admin prefix, "<reset> ", then
     * "<red><!bold>" and the name.
     */
    public String legacyNameWithTag(UUID playerId, String playerName, String tag) {
        StringBuilder out = new StringBuilder();
        String prefix = activeNamePrefix(playerId);
        if (!prefix.isBlank()) {
            out.append(prefix).append("<reset> ");
        }
        out.append(nameColor(playerId)).append(playerName);
        if (tag != null && !tag.isBlank()) {
            out.append(" <gray>").append(tag);
        }
        return out.toString();
    }

    /**
     * Only the ADMIN prefix rank changes the name color; both branches also switch bold off.
     */
    public String nameColor(UUID playerId) {
        return getPrefixRank(playerId) == PrefixRank.ADMIN
                ? "<red><!bold>"
                : "<white><!bold>";
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Read before the map is touched; hasPlayedBefore is false only on a player's first visit
        // to the server.
        boolean firstJoin = !player.hasPlayedBefore();
        if (playerId != null && !playerRanks.containsKey(playerId)) {
            playerRanks.put(playerId, PlayerRank.MEMBER);
            refreshAdminKickPermission(player);
            if (!firstJoin) {
                return;
            }
            KitClaimResult result = claimKit(player, PlayerRank.MEMBER);
            if (result == KitClaimResult.CLAIMED) {
                ColorUtil.send(player, "<green>You received your <white>MEMBER<green> kit.");
            }
            return;
        }
        refreshAdminKickPermission(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the kick permission attachment so it does not outlive the session; onJoin
        // recreates it on the next join.
        clearAdminKickPermission(event.getPlayer().getUniqueId());
    }


    /**
     * Outcome of claimKit; each value after CLAIMED corresponds to one of its guard checks.
     */
    public enum KitClaimResult {
        CLAIMED,
        LOCKED,
        ON_COOLDOWN,
        NO_SPACE,
        NO_ECONOMY,
        MISSING_KIT
    }

    /**
     * A prefix rank other than NONE wins over the rank's own prefix; otherwise the loaded rank
     * prefix is used, which may be empty.
     */
    public String activeNamePrefix(UUID playerId) {
        PrefixRank prefixRank = getPrefixRank(playerId);
        if (prefixRank != PrefixRank.NONE) {
            return prefixRank.prefix();
        }
        return rankPrefix(getRank(playerId));
    }

    /**
     * Always removes the old attachment first, so repeated calls never stack attachments and
     * losing ADMIN revokes the permission; offline or null players are ignored.
     */
    private void refreshAdminKickPermission(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        clearAdminKickPermission(playerId);
        if (getPrefixRank(playerId) != PrefixRank.ADMIN) {
            return;
        }
        PermissionAttachment attachment = player.addAttachment(plugin);
        attachment.setPermission(ADMIN_KICK_PERMISSION, true);
        adminKickAttachments.put(playerId, attachment);
    }

    /**
     * The attachment is taken out of the map before being removed from the player; unknown or null
     * players are a no-op.
     */
    private void clearAdminKickPermission(UUID playerId) {
        if (playerId == null) {
            return;
        }
        PermissionAttachment attachment = adminKickAttachments.remove(playerId);
        if (attachment != null) {
            attachment.remove();
        }
    }

    /**
     * Used on disable; the map is cleared only after every attachment has been removed.
     */
    private void clearAllAdminKickPermissions() {
        for (PermissionAttachment attachment : adminKickAttachments.values()) {
            if (attachment != null) {
                attachment.remove();
            }
        }
        adminKickAttachments.clear();
    }

    /**
     * Rebuilds the whole benefit table. DEFAULT always uses its built-in benefit; a rank with no
     * ranks.<key> section uses its built-in benefit with high-rank enchants added; a configured
     * rank takes each field from its section and falls back to the built-in value. In both rank
     * paths vault counts come from maxVaultsForRank.
     */
    private void loadBenefits(FileConfiguration cfg) {
        benefits.clear();

        // Global values are read before the loop because defaultBenefit uses defaultAhListings for
        // MEMBER and DEFAULT. The cooldown is at least one day, so 0 or -3 becomes 1 day,
        // 86,400,000 ms; the long literals keep the multiplication out of int range.
        cooldownDays = Math.max(1, cfg.getInt("kit-cooldown-days", 15));
        cooldownMillis = cooldownDays * 24L * 60L * 60L * 1000L;
        defaultAhListings = Math.max(1, cfg.getInt("default-ah-max-listings", 2));

        for (PlayerRank rank : PlayerRank.values()) {
            if (rank == PlayerRank.DEFAULT) {
                benefits.put(rank, defaultBenefit(rank));
                continue;
            }

            RankBenefit defaults = defaultBenefit(rank);
            ConfigurationSection section = cfg.getConfigurationSection("ranks." + rank.key());

            if (section == null) {
                // Stacks are cloned before enchanting so the stored kit items are separate objects
                // from the built-in template.
                List<ItemStack> items = cloneItems(defaults.items());
                addDefaultHighRankEnchants(rank, items);
                benefits.put(rank, new RankBenefit(
                        defaults.prefix(),
                        defaults.ahListings(),
                        defaults.maxVaults(),
                        defaults.kitMoney(),
                        defaults.kitCoins(),
                        defaults.ranksGuiMaterial(),
                        defaults.kitsGuiMaterial(),
                        items,
                        defaults.extraBenefits()
                ));
                continue;
            }

            String prefix = section.getString("prefix", defaults.prefix());
            // The listing limit is clamped to at least 1 and the coin reward to at least 0; a
            // missing or unknown material name falls back to the built-in icon.
            int ahListings = Math.max(1, section.getInt("ah-max-listings", defaults.ahListings()));
            int maxVaults = maxVaultsForRank(rank);
            double kitMoney = 0.0;
            double kitCoins = Math.max(0.0, section.getDouble("kit-reward-coins", defaults.kitCoins()));
            Material ranksGuiMat = parseMaterial(section.getString("ranks-gui-material"), defaults.ranksGuiMaterial());
            Material kitsGuiMat = parseMaterial(section.getString("kits-gui-material"), defaults.kitsGuiMaterial());

            // An empty or missing benefits list keeps the built-in description lines.
            List<String> extra = section.getStringList("benefits");
            if (extra.isEmpty()) {
                extra = defaults.extraBenefits();
            }

            // If no configured entry yields a usable item, the built-in kit is used instead;
            // enchants are then added to whichever list was chosen, but only where the item lacks
            // that enchantment already.
            List<ItemStack> items = parseKitItems(section.getMapList("kit-items"));
            if (items.isEmpty()) {
                items = cloneItems(defaults.items());
            }
            addDefaultHighRankEnchants(rank, items);

            benefits.put(rank, new RankBenefit(prefix, ahListings, maxVaults, kitMoney, kitCoins, ranksGuiMat, kitsGuiMat, items, extra));
        }
    }

    /**
     * Header slots outside 0 to 44 fall back to 4; loadGuiSlots repairs the rank slot lists so
     * each result holds six distinct valid slots.
     */
    private void loadGuiLayout(FileConfiguration cfg) {
        ranksHeaderSlot = validSlot(cfg.getInt("gui.ranks.header-slot", 4), 4);
        kitsHeaderSlot = validSlot(cfg.getInt("gui.kits.header-slot", 4), 4);
        rankGuiSlots = loadGuiSlots(cfg.getIntegerList("gui.ranks.rank-slots"), DEFAULT_RANK_GUI_SLOTS);
        kitGuiSlots = loadGuiSlots(cfg.getIntegerList("gui.kits.rank-slots"), DEFAULT_KIT_GUI_SLOTS);
    }

    /**
     * Walks the positions in order and gives each one its configured slot, else the default for
     * that position, else the lowest free slot. Example with defaults {10,12,14,16,29,31} and
     * configured [10, 10, 50]: position 0 takes 10, position 1 finds 10 taken and takes 12,
     * position 2 rejects 50 and takes 14, and positions 3 to 5 take 16, 29 and 31.
     */
    private int[] loadGuiSlots(List<Integer> configured, int[] defaults) {
        int[] slots = defaults.clone();
        if (configured == null || configured.isEmpty()) {
            return slots;
        }

        Set<Integer> used = new HashSet<>();
        int limit = Math.min(slots.length, configured.size());
        for (int i = 0; i < limit; i++) {
            Integer configuredSlot = configured.get(i);
            // A null list element becomes -1, which claimSlot rejects in favor of the default.
            int candidate = configuredSlot == null ? -1 : configuredSlot;
            slots[i] = claimSlot(candidate, defaults[i], used);
        }
        // Unconfigured positions keep their defaults unless an earlier configured slot already
        // took one; e.g. configured [12] gives position 0 the slot 12, so position 1 finds both
        // its candidate and fallback taken and gets the lowest free slot, 0.
        for (int i = limit; i < slots.length; i++) {
            slots[i] = claimSlot(defaults[i], defaults[i], used);
        }
        return slots;
    }

    /**
     * Set.add is both the duplicate check and the reservation, so a slot is returned only if it
     * was not taken before. The final 0 is reached only if every slot from 0 to 44 is used, which
     * six positions cannot cause.
     */
    private int claimSlot(int candidate, int fallback, Set<Integer> used) {
        if (candidate >= 0 && candidate < GUI_SIZE && used.add(candidate)) {
            return candidate;
        }
        if (fallback >= 0 && fallback < GUI_SIZE && used.add(fallback)) {
            return fallback;
        }
        for (int i = 0; i < GUI_SIZE; i++) {
            if (used.add(i)) {
                return i;
            }
        }
        return 0;
    }

    private int validSlot(int candidate, int fallback) {
        return candidate >= 0 && candidate < GUI_SIZE ? candidate : fallback;
    }

    /**
     * Turns each map under kit-items into a stack; entries without a material, with an unknown
     * name or with air are skipped. Amounts come from a number or a numeric string and are clamped
     * to 1 to 64, so 100 becomes 64, 0 becomes 1 and "abc" becomes 1.
     */
    private List<ItemStack> parseKitItems(List<Map<?, ?>> rawList) {
        List<ItemStack> items = new ArrayList<>();
        for (Map<?, ?> raw : rawList) {
            Object materialRaw = raw.get("material");
            if (materialRaw == null) {
                continue;
            }
            Material material = Material.matchMaterial(String.valueOf(materialRaw));
            if (material == null || material.isAir()) {
                continue;
            }
            int amount = 1;
            Object amountRaw = raw.get("amount");
            if (amountRaw instanceof Number number) {
                amount = Math.max(1, Math.min(64, number.intValue()));
            } else if (amountRaw != null) {
                try {
                    amount = Math.max(1, Math.min(64, Integer.parseInt(String.valueOf(amountRaw))));
                } catch (NumberFormatException ignored) {
                    amount = 1;
                }
            }

            ItemStack stack = new ItemStack(material, amount);
            // Name and lore are parsed with ColorUtil.mm, and the meta is written back because
            // getItemMeta returns a copy.
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                Object nameRaw = raw.get("name");
                if (nameRaw != null && !String.valueOf(nameRaw).isBlank()) {
                    meta.displayName(ColorUtil.mm(String.valueOf(nameRaw)));
                }
                Object loreRaw = raw.get("lore");
                if (loreRaw instanceof List<?> loreList && !loreList.isEmpty()) {
                    List<Component> lore = new ArrayList<>();
                    for (Object line : loreList) lore.add(ColorUtil.mm(String.valueOf(line)));
                    meta.lore(lore);
                }
                stack.setItemMeta(meta);
            }

            // Enchants come as a name-to-level map; unknown names are skipped, levels go through
            // parseLevel, and addUnsafeEnchantment accepts levels above the normal maximum.
            Object enchRaw = raw.get("enchants");
            if (enchRaw instanceof Map<?, ?> enchMap) {
                for (Map.Entry<?, ?> enchEntry : enchMap.entrySet()) {
                    Enchantment enchantment = parseEnchantment(String.valueOf(enchEntry.getKey()));
                    if (enchantment == null) continue;
                    int level = parseLevel(enchEntry.getValue(), 1);
                    stack.addUnsafeEnchantment(enchantment, level);
                }
            }

            items.add(stack);
        }
        return items;
    }

    /**
     * Replaces all in-memory data with the players section of the data file. Keys that are not
     * UUIDs are skipped, MEMBER and DEFAULT ranks and NONE prefixes stay out of the maps, and kit
     * claims keep only non-DEFAULT ranks with positive timestamps; a player with no usable claims
     * gets no kitClaims entry.
     */
    private void loadData() {
        playerRanks.clear();
        playerPrefixes.clear();
        kitClaims.clear();
        FileConfiguration data = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return;
        }

        for (String key : players.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                continue;
            }

            // Missing values default to member and none, and neither of those ends up stored.
            String rankRaw = data.getString("players." + key + ".rank", "member");
            PlayerRank rank = PlayerRank.fromInput(rankRaw);
            if (rank != null && rank != PlayerRank.DEFAULT && rank != PlayerRank.MEMBER) {
                playerRanks.put(uuid, rank);
            }
            String prefixRaw = data.getString("players." + key + ".prefix", "none");
            PrefixRank prefixRank = PrefixRank.fromInput(prefixRaw);
            if (prefixRank != null && prefixRank != PrefixRank.NONE) {
                playerPrefixes.put(uuid, prefixRank);
            }

            ConfigurationSection claimSec = data.getConfigurationSection("players." + key + ".kit-claims");
            if (claimSec == null) {
                continue;
            }
            EnumMap<PlayerRank, Long> claims = new EnumMap<>(PlayerRank.class);
            for (String rankKey : claimSec.getKeys(false)) {
                PlayerRank claimedRank = PlayerRank.fromInput(rankKey);
                if (claimedRank == null || claimedRank == PlayerRank.DEFAULT) continue;
                long claimedAt = claimSec.getLong(rankKey, 0L);
                if (claimedAt > 0L) {
                    claims.put(claimedRank, claimedAt);
                }
            }
            if (!claims.isEmpty()) {
                kitClaims.put(uuid, claims);
            }
        }
    }

    /**
     * Builds the snapshot on the calling thread and mirrors its players section into the cached
     * data file, so later reads of that file see the change; the snapshot is then passed to the
     * data manager's asynchronous save.
     */
    private void saveAsync() {
        YamlConfiguration snapshot = buildSnapshot();
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        live.set("players", snapshot.get("players"));
        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }

    /**
     * Same mirroring as saveAsync, but the snapshot is written straight to the data folder on the
     * calling thread; a failure is logged, not thrown, so disable carries on.
     */
    private void saveSync() {
        YamlConfiguration snapshot = buildSnapshot();
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        live.set("players", snapshot.get("players"));
        try {
            snapshot.save(new File(plugin.getDataFolder(), DATA_FILE));
        } catch (Exception ex) {
            plugin.getLogger().severe("[Rank] Failed to save ranks data: " + ex.getMessage());
        }
    }

    /**
     * Writes only values that differ from the defaults: ranks above MEMBER, prefixes other than
     * NONE and any kit claims, keyed by enum name. A player with MEMBER, no prefix and no claims
     * produces no entry at all.
     */
    private YamlConfiguration buildSnapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (UUID id : collectPlayers()) {
            PlayerRank rank = getRank(id);
            if (rank != PlayerRank.DEFAULT && rank != PlayerRank.MEMBER) {
                yaml.set("players." + id + ".rank", rank.name());
            }
            PrefixRank prefixRank = getPrefixRank(id);
            if (prefixRank != PrefixRank.NONE) {
                yaml.set("players." + id + ".prefix", prefixRank.name());
            }
            EnumMap<PlayerRank, Long> claims = kitClaims.get(id);
            if (claims == null || claims.isEmpty()) {
                continue;
            }
            for (Map.Entry<PlayerRank, Long> e : claims.entrySet()) {
                yaml.set("players." + id + ".kit-claims." + e.getKey().name(), e.getValue());
            }
        }
        return yaml;
    }

    /**
     * Union of the keys of all three maps in first-seen order, with each UUID listed once.
     */
    private List<UUID> collectPlayers() {
        List<UUID> ids = new ArrayList<>();
        ids.addAll(playerRanks.keySet());
        for (UUID id : playerPrefixes.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        for (UUID id : kitClaims.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 0 stands for never claimed, matching the check in cooldownRemainingMillis.
     */
    private long claimTimestamp(UUID playerId, PlayerRank rank) {
        EnumMap<PlayerRank, Long> claims = kitClaims.get(playerId);
        if (claims == null) {
            return 0L;
        }
        return claims.getOrDefault(rank, 0L);
    }

    /**
     * Creates the player's claim map on the first claim; a later claim for the same rank
     * overwrites the timestamp.
     */
    private void setClaimTimestamp(UUID playerId, PlayerRank rank, long timestamp) {
        kitClaims.computeIfAbsent(playerId, ignored -> new EnumMap<>(PlayerRank.class))
                .put(rank, timestamp);
    }

    /**
     * A null, blank or unrecognized name returns the fallback.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(raw);
        return material == null ? fallback : material;
    }

    // Simulates adding the items to a copy of the storage contents without touching the real inventory.
    private boolean canFit(Player player, List<ItemStack> incomingItems) {
        // The simulated slots are shared across all incoming items, so slots filled by an earlier
        // kit item are no longer free for a later one.
        ItemStack[] simulated = java.util.Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? null : item.clone())
                .toArray(ItemStack[]::new);

        for (ItemStack incomingRaw : incomingItems) {
            if (incomingRaw == null || incomingRaw.getType().isAir()) continue;
            ItemStack incoming = incomingRaw.clone();

            // The first pass tops up similar stacks to their max size, and the second places the
            // rest into empty slots in chunks of the item's max stack size. Example: 24 cooked
            // beef next to a stack of 50 adds 14 to reach 64, then needs one empty slot for the
            // remaining 10.
            int remaining = incoming.getAmount();
            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                ItemStack existing = simulated[i];
                if (existing == null || existing.getType().isAir() || !existing.isSimilar(incoming)) {
                    continue;
                }
                int free = Math.max(0, existing.getMaxStackSize() - existing.getAmount());
                if (free <= 0) continue;
                int move = Math.min(free, remaining);
                existing.setAmount(existing.getAmount() + move);
                remaining -= move;
            }

            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                ItemStack existing = simulated[i];
                if (existing != null && !existing.getType().isAir()) continue;
                int move = Math.min(incoming.getMaxStackSize(), remaining);
                ItemStack placed = incoming.clone();
                placed.setAmount(move);
                simulated[i] = placed;
                remaining -= move;
            }

            // Any item that cannot be placed in full fails the whole kit.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the cached manager or looks one up again; a failed lookup leaves the field null, so
     * a currency module enabled later is found on the next call.
     */
    private CurrencyManager currency() {
        CurrencyManager cached = currencyManager;
        if (cached != null) return cached;
        currencyManager = resolveCurrencyManager();
        return currencyManager;
    }

    /**
     * Takes the first enabled CurrencyModule in the module manager's list, or null if there is
     * none.
     */
    private CurrencyManager resolveCurrencyManager() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof CurrencyModule currencyModule && currencyModule.isEnabled()) {
                return currencyModule.getCurrencyManager();
            }
        }
        return null;
    }

    /**
     * Built-in benefit for each rank, used when ranks.yml has no section for it or leaves a field
     * unset. MEMBER and DEFAULT read defaultAhListings, so this has to run after loadBenefits has
     * read that value. Each call builds new stacks.
     */
    private RankBenefit defaultBenefit(PlayerRank rank) {
        return switch (rank) {
            case MEMBER -> new RankBenefit(
                    "<gray>&l[MEMBER]",
                    Math.max(1, defaultAhListings),
                    maxVaultsForRank(PlayerRank.MEMBER),
                    0.0,
                    0.0,
                    Material.LIGHT_GRAY_DYE,
                    Material.LIGHT_GRAY_SHULKER_BOX,
                    List.of(
                        new ItemStack(Material.IRON_HELMET),
                        new ItemStack(Material.IRON_CHESTPLATE),
                        new ItemStack(Material.IRON_LEGGINGS),
                        new ItemStack(Material.IRON_BOOTS),
                        new ItemStack(Material.IRON_SWORD),
                        new ItemStack(Material.IRON_PICKAXE),
                        new ItemStack(Material.SHIELD),
                        new ItemStack(Material.COOKED_BEEF, 24)
                    ),
                    List.of(
                            "<gray>Base rank for all players",
                            "<gray>Can list <white>" + Math.max(1, defaultAhListings) + "<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.MEMBER) + "<gray> vault",
                            "<gray>Can claim MEMBER kit every cooldown"
                    )
            );
            // Ranks above MEMBER use fixed listing limits and coin rewards, and their vault counts
            // come from maxVaultsForRank so the description lines show the same number that is
            // stored.
            case VIP -> new RankBenefit(
                    "<#8B5A2B>&l[VIP]",
                    3,
                    maxVaultsForRank(PlayerRank.VIP),
                    0.0,
                    250.0,
                    Material.BROWN_DYE,
                    Material.BROWN_SHULKER_BOX,
                    List.of(
                        new ItemStack(Material.IRON_HELMET),
                        new ItemStack(Material.IRON_CHESTPLATE),
                        new ItemStack(Material.IRON_LEGGINGS),
                        new ItemStack(Material.IRON_BOOTS),
                        new ItemStack(Material.IRON_SWORD),
                        new ItemStack(Material.IRON_PICKAXE),
                        new ItemStack(Material.SHIELD),
                        new ItemStack(Material.GOLDEN_APPLE, 4),
                        new ItemStack(Material.COOKED_BEEF, 32)
                    ),
                    List.of(
                            "<gray>Can list <white>3<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.VIP) + "<gray> vaults",
                            "<gray>Gets VIP kit every cooldown"
                    )
            );
            case VIP_PLUS -> new RankBenefit(
                    "<white>&l[VIP+]",
                    4,
                    maxVaultsForRank(PlayerRank.VIP_PLUS),
                    0.0,
                    450.0,
                    Material.WHITE_DYE,
                    Material.WHITE_SHULKER_BOX,
                    List.of(
                        new ItemStack(Material.DIAMOND_HELMET),
                        new ItemStack(Material.IRON_CHESTPLATE),
                        new ItemStack(Material.IRON_LEGGINGS),
                        new ItemStack(Material.DIAMOND_BOOTS),
                        new ItemStack(Material.DIAMOND_SWORD),
                        new ItemStack(Material.DIAMOND_PICKAXE),
                        new ItemStack(Material.BOW),
                        new ItemStack(Material.ARROW, 32),
                        new ItemStack(Material.GOLDEN_APPLE, 6),
                        new ItemStack(Material.COOKED_BEEF, 48)
                    ),
                    List.of(
                            "<gray>Can list <white>4<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.VIP_PLUS) + "<gray> vaults",
                            "<gray>Can claim VIP and VIP+ kits"
                    )
            );
            case MVP -> new RankBenefit(
                    "<gold>&l[MVP]",
                    6,
                    maxVaultsForRank(PlayerRank.MVP),
                    0.0,
                    700.0,
                    Material.YELLOW_DYE,
                    Material.YELLOW_SHULKER_BOX,
                    List.of(
                        new ItemStack(Material.DIAMOND_HELMET),
                        new ItemStack(Material.DIAMOND_CHESTPLATE),
                        new ItemStack(Material.DIAMOND_LEGGINGS),
                        new ItemStack(Material.DIAMOND_BOOTS),
                        new ItemStack(Material.DIAMOND_SWORD),
                        new ItemStack(Material.DIAMOND_PICKAXE),
                        new ItemStack(Material.CROSSBOW),
                        new ItemStack(Material.ARROW, 64),
                        new ItemStack(Material.GOLDEN_APPLE, 8),
                        new ItemStack(Material.COOKED_BEEF, 64)
                    ),
                    List.of(
                            "<gray>Can list <white>6<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.MVP) + "<gray> vaults",
                            "<gray>Can claim VIP, VIP+, MVP kits"
                    )
            );
            case MVP_PLUS -> new RankBenefit(
                    "<green>&l[MVP+]",
                    8,
                    maxVaultsForRank(PlayerRank.MVP_PLUS),
                    0.0,
                    1000.0,
                    Material.GREEN_DYE,
                    Material.GREEN_SHULKER_BOX,
                    List.of(
                        new ItemStack(Material.DIAMOND_HELMET),
                        new ItemStack(Material.DIAMOND_CHESTPLATE),
                        new ItemStack(Material.DIAMOND_LEGGINGS),
                        new ItemStack(Material.DIAMOND_BOOTS),
                        new ItemStack(Material.NETHERITE_SWORD),
                        new ItemStack(Material.NETHERITE_PICKAXE),
                        new ItemStack(Material.TOTEM_OF_UNDYING),
                        new ItemStack(Material.GOLDEN_APPLE, 12),
                        new ItemStack(Material.COOKED_BEEF, 64),
                        new ItemStack(Material.EXPERIENCE_BOTTLE, 32)
                    ),
                    List.of(
                            "<gray>Can list <white>8<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.MVP_PLUS) + "<gray> vaults",
                            "<gray>Can claim all lower kits + MVP+"
                    )
            );
            case SUPREME -> new RankBenefit(
                    "<aqua>&l[SUPREME]",
                    10,
                    maxVaultsForRank(PlayerRank.SUPREME),
                    0.0,
                    1800.0,
                    Material.LIGHT_BLUE_DYE,
                    Material.LIGHT_BLUE_SHULKER_BOX,
                    List.of(
                            new ItemStack(Material.NETHERITE_HELMET),
                            new ItemStack(Material.NETHERITE_CHESTPLATE),
                            new ItemStack(Material.NETHERITE_LEGGINGS),
                            new ItemStack(Material.NETHERITE_BOOTS),
                            new ItemStack(Material.NETHERITE_SWORD),
                            new ItemStack(Material.NETHERITE_PICKAXE),
                            new ItemStack(Material.TOTEM_OF_UNDYING, 2),
                            new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 2),
                            new ItemStack(Material.GOLDEN_APPLE, 16),
                            new ItemStack(Material.COOKED_BEEF, 64),
                            new ItemStack(Material.EXPERIENCE_BOTTLE, 64)
                    ),
                    List.of(
                            "<gray>Can list <white>10<gray> items in AH",
                            "<gray>Access to <white>" + maxVaultsForRank(PlayerRank.SUPREME) + "<gray> vaults",
                            "<gray>Can claim every rank kit"
                    )
            );
            // DEFAULT has no kit items and no prefix; claimKit rejects DEFAULT before its benefit
            // is looked up.
            case DEFAULT -> new RankBenefit(
                    "",
                    Math.max(1, defaultAhListings),
                    1,
                    0.0,
                    0.0,
                    Material.STONE,
                    Material.CHEST,
                    List.of(),
                    List.of("<gray>Default player rank")
            );
        };
    }

    /**
     * After lowercasing and removing spaces and underscores, a few shorthand or misspelled names
     * are mapped to their namespaced key, so "Fire Aspect" or "fire_aspect" becomes fire_aspect
     * and "prot" becomes protection. Other names are lowercased and trimmed, with spaces turned
     * into underscores. Lookup tries the minecraft namespace first, then the legacy upper-case
     * name, and returns null if neither matches.
     */
    private Enchantment parseEnchantment(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String normalized = raw.toLowerCase(java.util.Locale.ROOT).replace(" ", "").replace("_", "");
        String key = switch (normalized) {
            case "sharpness" -> "sharpness";
            case "protection", "prot" -> "protection";
            case "efficiency", "eficiency", "eff" -> "efficiency";
            case "fortune" -> "fortune";
            case "unbreaking" -> "unbreaking";
            case "power" -> "power";
            case "fireaspect", "fire" -> "fire_aspect";
            default -> raw.toLowerCase(java.util.Locale.ROOT).trim().replace(' ', '_');
        };
        Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(key));
        if (enchantment != null) return enchantment;
        return Enchantment.getByName(key.toUpperCase(java.util.Locale.ROOT));
    }

    /**
     * Clamps to at least 1 with no upper bound; null or non-numeric text gives the fallback, which
     * is itself clamped to at least 1.
     */
    private int parseLevel(Object raw, int fallback) {
        if (raw instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        if (raw == null) return Math.max(1, fallback);
        try {
            return Math.max(1, Integer.parseInt(String.valueOf(raw)));
        } catch (NumberFormatException ignored) {
            return Math.max(1, fallback);
        }
    }

    /**
     * Only MVP, MVP_PLUS and SUPREME get enchants: protection 5, 6 or 7 on armor, sharpness 6 on
     * swords, and efficiency 6 plus fortune 4 on pickaxes. Items are matched by material name
     * suffix and changed in place, and enchants an item already has, such as ones from kit-items,
     * keep their level.
     */
    private void addDefaultHighRankEnchants(PlayerRank rank, List<ItemStack> items) {
        if (rank == null || items == null || items.isEmpty()) return;
        int protection = switch (rank) {
            case MVP -> 5;
            case MVP_PLUS -> 6;
            case SUPREME -> 7;
            default -> 0;
        };
        if (protection <= 0) return;
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) continue;
            Material type = item.getType();
            String name = type.name();
            if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
                Enchantment protectionEnchant = parseEnchantment("protection");
                if (protectionEnchant != null) {
                    addUnsafeIfMissing(item, protectionEnchant, protection);
                }
                continue;
            }
            if (name.endsWith("_SWORD")) {
                Enchantment sharpness = parseEnchantment("sharpness");
                if (sharpness != null) {
                    addUnsafeIfMissing(item, sharpness, 6);
                }
                continue;
            }
            if (name.endsWith("_PICKAXE")) {
                Enchantment efficiency = parseEnchantment("efficiency");
                Enchantment fortune = parseEnchantment("fortune");
                if (efficiency != null) {
                    addUnsafeIfMissing(item, efficiency, 6);
                }
                if (fortune != null) {
                    addUnsafeIfMissing(item, fortune, 4);
                }
            }
        }
    }

    /**
     * Skips any enchantment the item already has at any level, so configured levels are never
     * overwritten.
     */
    private void addUnsafeIfMissing(ItemStack item, Enchantment enchantment, int level) {
        if (item == null || enchantment == null || level <= 0) return;
        if (item.getEnchantmentLevel(enchantment) > 0) return;
        item.addUnsafeEnchantment(enchantment, level);
    }

    /**
     * Null entries are dropped, and a null source gives an empty mutable list.
     */
    private List<ItemStack> cloneItems(List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>();
        if (source == null) return copy;
        for (ItemStack item : source) {
            if (item == null) continue;
            copy.add(item.clone());
        }
        return copy;
    }

    /**
     * Per-rank settings built in loadBenefits; items are kit templates that claimKit clones before
     * giving, and kitCoins is paid in the coin currency.
     */
    public record RankBenefit(
            String prefix,
            int ahListings,
            int maxVaults,
            double kitMoney,
            double kitCoins,
            Material ranksGuiMaterial,
            Material kitsGuiMaterial,
            List<ItemStack> items,
            List<String> extraBenefits
    ) {
    }
}
