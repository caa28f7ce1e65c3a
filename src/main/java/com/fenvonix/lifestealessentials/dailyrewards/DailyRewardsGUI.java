/*
 * Shows one player a paged chest menu of daily rewards sorted by day, marking each as claimed,
 * claimable or locked from the player's last claimed day. Clicks on a reward go to the module's
 * claim logic. render rebuilds the whole inventory and the slot-to-day map that handleClick
 * consults, so each page turn or claim is followed by another render. The bottom row holds buttons
 * that open the rewards center or the streak rewards menu, change page or close the view.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class DailyRewardsGUI extends BaseGUI {
    /**
     * Six rows of nine slots: rewards fill slots 0-44 (the first five rows) and the bottom row,
     * slots 45-53, holds the control buttons, so reward and control slots never overlap.
     */
    private static final int SIZE = 54;
    private static final int PAGE_SIZE = 45;
    private static final int BACK_SLOT = 45;
    private static final int PREV_SLOT = 48;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 50;
        private static final int DAILY_STREAK_SLOT = 52;
    private static final int CLOSE_SLOT = 53;

    private final DailyRewardsModule module;
    private final List<Reward> rewards;
    /**
     * Maps an inventory slot to the reward day shown there; it is cleared and refilled on each
     * render so it matches the current page.
     */
    private final Map<Integer, Integer> clickDays = new HashMap<>();
    private int page = 0;

    public DailyRewardsGUI(LifestealEssentialsPlugin plugin, DailyRewardsModule module, Player player) {
        super(plugin, player, Bukkit.createInventory(null, SIZE, GuiTheme.title(player, "Daily Rewards")));
        this.module = module;
        // The module's list is copied before sorting, so the ordering here does not reorder the
        // module's own list.
        this.rewards = new ArrayList<>(module.getRewards());
        this.rewards.sort(Comparator.comparingInt(Reward::getDay));
        render();
    }

    private void render() {
        clickDays.clear();
        GuiTheme.fill(inventory, GuiTheme.filler());
        PlayerRewardData data = module.getRewardData(viewer);
        // The page is clamped here rather than in handleClick, so previous and next may step past
        // the ends freely. With 100 rewards, maxPages is ceil(100/45) = 3, so page -1 becomes 0
        // and page 3 becomes 2. With no rewards, maxPages is still 1.
        int maxPages = Math.max(1, (int) Math.ceil(rewards.size() / (double) PAGE_SIZE));
        page = Math.max(0, Math.min(page, maxPages - 1));

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, rewards.size());
        int slot = 0;
        for (int index = start; index < end; index++, slot++) {
            Reward reward = rewards.get(index);
                        // The milestone number is the reward's position in the day-sorted list,
                        // which can differ from its day when days are skipped.
                        int milestone = index + 1;
            int day = reward.getDay();
            // With a last claimed day of 3, days 1 to 3 show as claimed, day 4 as claimable and
            // day 5 onward as locked. These flags only choose the lore text; whether a click
            // succeeds is decided by module.claim.
            boolean claimable = day == data.getLastClaimedDay() + 1;
            boolean claimed = data.getLastClaimedDay() >= day;
                        double moneyReward = parseMoney(reward.getCommands());

            List<String> lore = new ArrayList<>();
                        lore.add("<gray>DESCRIPTION");
                        lore.add("<aqua>Information:");
                        lore.add("<white>Claim rewards once you have reached");
                        lore.add("<white>the next daily reward day!");
                        lore.add(" ");
                        lore.add("<aqua>Requirements:");
                        lore.add("<white>Day: <gold>" + day);
                        lore.add(" ");
                        lore.add("<aqua>Rewards:");
                        lore.add("<white>Item: <green>" + formatMaterial(reward.getItem().getType()) + " x" + reward.getItem().getAmount());
                        if (moneyReward > 0.0) {
                                lore.add("<white>Money: <green>" + formatMoney(moneyReward));
                        }
            if (claimed) lore.add("<green>Already claimed");
            else if (claimable) lore.add("<yellow>Click to Claim");
            else lore.add("<red>Locked");

                        inventory.setItem(slot, new ItemBuilder(Material.CLOCK)
                            .name("<gold>Milestone #" + milestone)
                                .lore(lore)
                        .build());
                        // Every reward slot is registered, including claimed and locked ones, so
                        // clicking them still reaches module.claim and shows its refusal message.
                        clickDays.put(slot, day);
                }

                inventory.setItem(BACK_SLOT, new ItemBuilder(Material.ARROW)
                        .name("<yellow>Back")
                        .lore(List.of("<gray>Return to rewards center."))
                        .build());

                inventory.setItem(PREV_SLOT, GuiTheme.previousPageHead(
                    "<yellow>Previous Page",
                    List.of("<gray>Go to previous page.")
                ));

                // The progress figure is the last claimed day number shown against the reward
                // count, not a count of claimed rewards.
                inventory.setItem(INFO_SLOT, new ItemBuilder(Material.BOOK)
                        .name("<gold>Daily Reward Progress")
                        .lore(List.of(
                            "<gray>Daily progress: <white>" + data.getLastClaimedDay() + "/" + rewards.size(),
                            "<gray>Page: <white>" + (page + 1) + "/" + maxPages
                        ))
                        .build());

                inventory.setItem(NEXT_SLOT, GuiTheme.nextPageHead(
                    "<yellow>Next Page",
                    List.of("<gray>Go to next page.")
                ));

                        inventory.setItem(DAILY_STREAK_SLOT, new ItemBuilder(Material.BLAZE_POWDER)
                                .name("<aqua>Daily Streak Rewards")
                                .lore(List.of("<gray>Open daily streak rewards list."))
                                .build());

                inventory.setItem(CLOSE_SLOT, GuiTheme.closeHead(
                    "<red>Close",
                    List.of("<gray>Close this menu.")
                ));
        }

        @Override
        protected void handleClick(InventoryClickEvent event) {
                // Raw slots 0-53 belong to this menu. Clicks in the player's own inventory have
                // higher raw slots that match neither a control slot nor clickDays, so they are
                // ignored.
                int slot = event.getRawSlot();
                if (slot == BACK_SLOT) {
                        new RewardsCenterGUI(plugin, module, viewer).open();
                        return;
                }
                if (slot == PREV_SLOT) {
                        page--;
                        render();
                        return;
                }
                if (slot == NEXT_SLOT) {
                        page++;
                        render();
                        return;
                }
                if (slot == DAILY_STREAK_SLOT) {
                        new DailyStreakRewardsGUI(plugin, module, viewer).open();
                        return;
                }
                if (slot == CLOSE_SLOT) {
                        viewer.closeInventory();
                        return;
                }

                Integer day = clickDays.get(slot);
                if (day == null) return;

                DailyRewardsModule.ClaimResult result = module.claim(viewer, day);
                switch (result) {
                        case CLAIMED -> ColorUtil.send(viewer, "<green>Daily reward claimed.");
                        case ALREADY_CLAIMED_TODAY -> ColorUtil.send(viewer, "<red>You already claimed your daily reward today.");
                        case NOT_AVAILABLE -> ColorUtil.send(viewer, "<red>That daily reward is not available right now.");
                }
                // Re-rendering after the claim refreshes every reward's lore and the progress book
                // with the new last claimed day.
                render();
        }

        /**
         * Turns an enum name into capitalized words, e.g. DIAMOND_SWORD becomes "Diamond Sword";
         * blank pieces from repeated underscores are skipped.
         */
        private String formatMaterial(Material material) {
                if (material == null) return "Unknown";
                String raw = material.name().toLowerCase().replace('_', ' ');
                String[] parts = raw.split(" ");
                StringBuilder out = new StringBuilder();
                for (String part : parts) {
                        if (part.isBlank()) continue;
                        if (!out.isEmpty()) out.append(' ');
                        out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                }
                return out.toString();
        }

        // Sums the amounts that follow a "money" token in the reward commands.
        private double parseMoney(List<String> commands) {
                double total = 0.0D;
                for (String command : commands) {
                        if (command == null || command.isBlank()) continue;
                        String[] split = command.trim().split("\\s+");
                        // A "money" token counts only if another token follows it, hence the loop
                        // bound. Repeated tokens are summed and unparsable amounts skipped, so for
                        // commands "give money 250" and "money abc" the total is 250.
                        for (int i = 0; i < split.length - 1; i++) {
                                if (!"money".equalsIgnoreCase(split[i])) continue;
                                try {
                                        total += Double.parseDouble(split[i + 1]);
                                } catch (NumberFormatException ignored) {
                                }
                        }
                }
                return total;
        }

        /**
         * Thresholds use the absolute value so negatives are shortened too, keeping their sign.
         * For example, 1,500,000 gives "1.5M", 2,000 gives "2k", 250 gives "250" and 12.5 gives
         * "12.50".
         */
        private String formatMoney(double value) {
                double abs = Math.abs(value);
                if (abs >= 1_000_000.0D) {
                        return formatCompact(value / 1_000_000.0D) + "M";
                }
                if (abs >= 1_000.0D) {
                        return formatCompact(value / 1_000.0D) + "k";
                }
                if (value == Math.rint(value)) {
                        return String.valueOf((long) value);
                }
                return String.format(Locale.US, "%.2f", value);
        }

        /**
         * Rounds to one decimal and drops a trailing ".0", so 2.0 prints as "2" but 1.5 stays
         * "1.5".
         */
        private String formatCompact(double value) {
                String out = String.format(Locale.US, "%.1f", value);
                if (out.endsWith(".0")) {
                        return out.substring(0, out.length() - 2);
                }
                return out;
        }
}
