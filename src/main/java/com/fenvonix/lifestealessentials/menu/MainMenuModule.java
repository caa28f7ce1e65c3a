/*
 * Registers the /menu command, which opens a 54-slot hub inventory for the player who ran it. The
 * hub has buttons that each run another command, plus a profile item summarising the viewer's
 * balances, rank, stats and combat state. onEnable attaches the executor, and onCommand builds a
 * MenuGUI whose constructor finds optional sibling modules by scanning the plugin's module list
 * and then renders once. A click goes to handleClick, which maps the raw slot to a command through
 * commandForSlot, closes the inventory and runs that command on a later scheduler tick. The
 * command text shown in each button's lore and the command actually run are written in two
 * separate places, so render and commandForSlot must be kept in step.
 */
package com.fenvonix.lifestealessentials.menu;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.combat.CombatModule;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.rank.RankModule;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class MainMenuModule extends AbstractModule implements CommandExecutor {

    /**
     * Six rows of nine slots, so slot indices run 0 to 53 and slot 49 is the centre of the bottom
     * row.
     */
    private static final int SIZE = 54;

    public MainMenuModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "main-menu";
    }

    @Override
    protected void onEnable() {
        // getCommand returns null when "menu" is not declared in the plugin descriptor; checking
        // first avoids a NullPointerException at enable time.
        if (plugin.getCommand("menu") != null) {
            plugin.getCommand("menu").setExecutor(this);
        }
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get a message instead; returning true in both branches stops Bukkit
        // from printing the command's usage text.
        if (!(sender instanceof Player player)) {
            ColorUtil.send(sender, "<red>Only players can use this command.");
            return true;
        }

        // A new GUI is built on every use, so the profile values are a snapshot taken when the
        // menu opens and are not refreshed while it stays open.
        new MenuGUI(plugin, player).open();
        return true;
    }

    private static final class MenuGUI extends BaseGUI {
        /**
         * Each of these four dependencies is null when the matching module is not registered, and
         * every use below checks for null before calling it.
         */
        private final CurrencyManager currency;
        private final RankModule ranks;
        private final TeamModule teams;
        private final CombatModule combat;

        private MenuGUI(LifestealEssentialsPlugin plugin, Player viewer) {
            super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Lifesteal Hub")));
            // The lookup runs twice, once to test for null and once to fetch the manager; currency
            // stays null when no CurrencyModule is present.
            this.currency = module(plugin, CurrencyModule.class) == null ? null
                    : module(plugin, CurrencyModule.class).getCurrencyManager();
            this.ranks = module(plugin, RankModule.class);
            this.teams = module(plugin, TeamModule.class);
            this.combat = module(plugin, CombatModule.class);
            // Rendering must come after the fields are assigned, because profileItem and teamLore
            // read them.
            render();
        }

        private void render() {
            // The whole grid is filled first, and the loop and setItem calls below then overwrite
            // individual slots.
            GuiTheme.fill(inventory, GuiTheme.filler());

            // These twelve slots are the grid's four corners plus their two neighbours each: 0, 1,
            // 9 top-left; 7, 8, 17 top-right; 36, 45, 46 bottom-left; 44, 52, 53 bottom-right.
            for (int slot : List.of(0, 1, 7, 8, 9, 17, 36, 44, 45, 46, 52, 53)) {
                inventory.setItem(slot, GuiTheme.accentFiller());
            }

            inventory.setItem(4, profileItem());

            // The command argument given to action only appears as lore text; the command actually
            // run comes from commandForSlot, so changing a button means editing both.
            inventory.setItem(10, action(Material.NETHER_STAR, "<gradient:#F87171:#FACC15><bold>Lifesteal",
                    "hearts", "<gray>View hearts and claim heart items.", "<red>PvP progression core.")
                    .glow()
                    .build());
            inventory.setItem(11, action(Material.DIAMOND_SWORD, "<red><bold>Bounties",
                    "bounty", "<gray>Track and place bounties.", "<yellow>Hunt targets for payouts.")
                    .build());
            inventory.setItem(12, action(Material.CHEST, "<gold><bold>Auction House",
                    "ah", "<gray>Buy and sell player items.", "<yellow>Use /ah sell <price> while holding an item.")
                    .build());
            inventory.setItem(13, action(Material.EMERALD, "<green><bold>Server Shop",
                    "shop", "<gray>Buy blocks, gear, and supplies.", "<aqua>Economy sink and progression.")
                    .build());
            inventory.setItem(14, action(Material.HOPPER, "<aqua><bold>Sell GUI",
                    "sell", "<gray>Quickly sell farmed resources.", "<green>Turn grinding into money.")
                    .build());
            inventory.setItem(15, action(Material.PAPER, "<light_purple><bold>Player Orders",
                    "orders", "<gray>Create and fulfill market requests.", "<yellow>Good for server economy.")
                    .build());
            inventory.setItem(16, action(Material.TRIPWIRE_HOOK, "<gold><bold>Keys",
                    "claimkeys", "<gray>Claim pending crate keys.", "<dark_gray>Admins manage crates with /crate.")
                    .build());

            inventory.setItem(20, action(Material.NAME_TAG, "<gradient:#FDE68A:#FB7185><bold>Coin Shop",
                    "coinshop", "<gray>Tags, chat colors, vaults, and gems.", "<yellow>Cosmetics and upgrades.")
                    .glow()
                    .build());
            inventory.setItem(21, action(Material.PLAYER_HEAD, "<aqua><bold>Ranks & Kits",
                    "ranks", "<gray>View rank benefits.", "<yellow>Use /kits for claimable kits.")
                    .build());
            inventory.setItem(22, action(Material.CLOCK, "<green><bold>Daily Rewards",
                    "reward", "<gray>Daily streaks and kill-streak rewards.", "<aqua>Retention and progression.")
                    .build());
            inventory.setItem(23, action(Material.AMETHYST_SHARD, "<light_purple><bold>Shard Shop",
                    "shardshop", "<gray>Spend AFK shards on special gems.", "<dark_gray>Earn shards in AFK zones.")
                    .build());
            // Slot 24 is built with info and has no command, and commandForSlot returns null for
            // 24, so clicking it does nothing.
            inventory.setItem(24, info(Material.SPAWNER, "<dark_aqua><bold>Spawners",
                    "<gray>Place and right-click spawners to manage storage.", "<green>Passive economy engine."));

            // teamLore returns a List, so this call uses the List overload of action rather than
            // the varargs one.
            inventory.setItem(29, action(Material.SHIELD, "<blue><bold>Team",
                    "team menu", teamLore()).build());
            inventory.setItem(30, action(Material.ENDER_CHEST, "<dark_purple><bold>Vaults",
                    "vault", "<gray>Open private player vaults.", "<yellow>Unlock more in coin shop/ranks.")
                    .build());
            inventory.setItem(31, action(Material.RED_BED, "<green><bold>Homes",
                    "homes", "<gray>Open your home list.", "<yellow>Use /sethome to save a location.")
                    .build());
            inventory.setItem(32, action(Material.ENDER_PEARL, "<aqua><bold>Teleport",
                    "tpa", "<gray>Request teleport to another player.", "<dark_gray>Use /tpa <player>.")
                    .build());
            inventory.setItem(33, action(Material.COMPASS, "<yellow><bold>Spawn",
                    "spawn", "<gray>Teleport to server spawn.", "<red>Warzone/safezone rules apply.")
                    .build());

            inventory.setItem(40, action(Material.COMPARATOR, "<gray><bold>Settings",
                    "settings", "<gray>Toggle scoreboard, sounds, and preferences.", "<aqua>Personalize your UI.")
                    .build());

            // The close button skips action so it carries no command lines; handleClick tests slot
            // 49 before any other check.
            inventory.setItem(49, new ItemBuilder(Material.BARRIER)
                    .name("<red><bold>Close")
                    .lore(List.of("<gray>Close this menu."))
                    .build());
        }

        @Override
        protected void handleClick(InventoryClickEvent event) {
            // Raw slot numbering starts with this menu's top inventory, so values 0 to 53 address
            // the hub grid.
            int slot = event.getRawSlot();
            if (slot == 49) {
                viewer.closeInventory();
                return;
            }

            ItemStack clicked = inventory.getItem(slot);
            // Filler panes are not air and pass this check; they are ignored later because
            // commandForSlot has no case for their slots.
            if (clicked == null || clicked.getType().isAir()) {
                return;
            }

            String command = commandForSlot(slot);
            if (command == null || command.isBlank()) {
                return;
            }

            // Running the command through runTask moves it out of the click event, so a command
            // that opens another inventory does so after this one has closed.
            viewer.closeInventory();
            Bukkit.getScheduler().runTask(plugin, () -> viewer.performCommand(command));
        }

        private String commandForSlot(int slot) {
            // For example, slot 29 maps to "team menu", which performCommand runs as the team
            // command with the argument menu.
            return switch (slot) {
                case 10 -> "hearts";
                case 11 -> "bounty";
                case 12 -> "ah";
                case 13 -> "shop";
                case 14 -> "sell";
                case 15 -> "orders";
                case 16 -> "claimkeys";
                case 20 -> "coinshop";
                case 21 -> "ranks";
                case 22 -> "reward";
                case 23 -> "shardshop";
                case 29 -> "team menu";
                case 30 -> "vault";
                case 31 -> "homes";
                case 32 -> "tpa";
                case 33 -> "spawn";
                case 40 -> "settings";
                default -> null;
            };
        }

        private ItemStack profileItem() {
            UUID id = viewer.getUniqueId();
            // Without a currency module every balance shows as zero, formatted by the fallback in
            // format.
            double money = currency == null ? 0.0 : currency.get(id, CurrencyType.MONEY);
            double coins = currency == null ? 0.0 : currency.get(id, CurrencyType.COINS);
            double shards = currency == null ? 0.0 : currency.get(id, CurrencyType.SHARDS);

            // A disabled or missing rank module shows "Member"; otherwise the rank's name is
            // passed through pretty, so VIP_PLUS becomes "Vip Plus".
            String rank = ranks == null || !ranks.isEnabled()
                    ? "Member"
                    : pretty(ranks.getRank(id).name());

            // Negative statistic values are clamped to zero for display.
            int kills = Math.max(0, viewer.getStatistic(Statistic.PLAYER_KILLS));
            int deaths = Math.max(0, viewer.getStatistic(Statistic.DEATHS));

            String status = "<green>Safe";
            if (combat != null && combat.isInCombat(id)) {
                // Integer division drops the fraction of a second, so 4999 ms remaining is shown
                // as "4s".
                status = "<red>In Combat (" + (combat.getRemainingMillis(id) / 1000L) + "s)";
            }

            List<String> lore = new ArrayList<>();
            lore.add("<gray>Rank: <white>" + rank);
            lore.add("<gray>Money: <green>$" + format(CurrencyType.MONEY, money));
            lore.add("<gray>Coins: <gold>" + format(CurrencyType.COINS, coins));
            lore.add("<gray>Shards: <light_purple>" + format(CurrencyType.SHARDS, shards));
            lore.add("<gray>Kills: <red>" + kills + " <dark_gray>| <gray>Deaths: <red>" + deaths);
            // Health is counted in half-hearts, so a value of 17.0 is displayed as "8.5 hearts".
            lore.add("<gray>Health: <red>" + String.format(Locale.US, "%.1f", viewer.getHealth() / 2.0) + " hearts");
            lore.add("<gray>Combat: " + status);

            return new ItemBuilder(Material.PLAYER_HEAD)
                    .name("<gradient:#FDE68A:#93C5FD><bold>" + viewer.getName())
                    .lore(lore)
                    .build();
        }

        private List<String> teamLore() {
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Create, invite, manage home, and team chest.");
            // When the team module is unavailable or disabled, only the description line is
            // returned and no team status is shown.
            if (teams == null || !teams.isEnabled() || teams.getTeamManager() == null) {
                return lore;
            }
            Team team = teams.getTeamManager().getTeamByPlayer(viewer.getUniqueId());
            lore.add(team == null ? "<red>No team joined" : "<green>Team: <white>" + team.getName());
            return lore;
        }

        private ItemBuilder action(Material material, String title, String command, String... loreLines) {
            // List.of copies the varargs into an immutable list and throws if any lore line is
            // null.
            return action(material, title, command, List.of(loreLines));
        }

        private ItemBuilder action(Material material, String title, String command, List<String> loreLines) {
            // The lines are copied into an ArrayList because the incoming list may be immutable;
            // the command hint and click prompt always come after the caller's lines.
            List<String> lore = new ArrayList<>(loreLines);
            lore.add("<dark_gray>Command: /" + command);
            lore.add("<yellow>Click to open");
            // A builder is returned instead of an ItemStack so callers can add glow before calling
            // build.
            return new ItemBuilder(material)
                    .name(title)
                    .lore(lore)
                    .hideFlags();
        }

        private ItemStack info(Material material, String title, String... loreLines) {
            List<String> lore = new ArrayList<>(List.of(loreLines));
            lore.add("<dark_gray>Interact in-world");
            return new ItemBuilder(material)
                    .name(title)
                    .lore(lore)
                    .hideFlags()
                    .build();
        }

        private String format(CurrencyType type, double amount) {
            if (currency != null) {
                return currency.format(type, amount);
            }
            // Fallback formatting clamps negatives to zero and rounds to a whole number with
            // grouping, so 1234.6 becomes "1,235" and -5 becomes "0".
            return String.format(Locale.US, "%,.0f", Math.max(0.0, amount));
        }

        private String pretty(String raw) {
            // Empty pieces from doubled or leading underscores are skipped by the isBlank check,
            // so "A__B" becomes "A B"; trailing empty pieces are already dropped by split.
            String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
            StringBuilder out = new StringBuilder();
            for (String part : parts) {
                if (part.isBlank()) {
                    continue;
                }
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return out.toString();
        }

        /**
         * Returns the first registered module that is an instance of the type, or null if none
         * matches; the scan is linear and runs five times per menu open.
         */
        private static <T> T module(LifestealEssentialsPlugin plugin, Class<T> type) {
            for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
                if (type.isInstance(module)) {
                    return type.cast(module);
                }
            }
            return null;
        }
    }
}
