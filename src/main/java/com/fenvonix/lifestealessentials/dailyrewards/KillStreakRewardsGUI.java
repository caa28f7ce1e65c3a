/*
 * Shows the configured kill streak rewards as a paged chest menu and lets the viewer claim them.
 * The constructor copies the module's rewards and sorts them by milestone once. After that, render
 * rebuilds the whole inventory each time it runs, using that list and the viewer's reward data.
 * render also rebuilds clickMilestones, the map from reward slot to milestone that handleClick
 * reads, so the two always reflect the same page. A click changes page, returns to the rewards
 * center, closes the menu, or asks the module to claim one milestone, after which the menu is
 * rendered again.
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

public class KillStreakRewardsGUI extends BaseGUI {

    private static final int SIZE = 54;
    /**
     * Reward slots run 0 to 44, and this value equals BACK_SLOT, so no reward ever lands on a
     * navigation slot in the bottom row.
     */
    private static final int PAGE_SIZE = 45;
    private static final int BACK_SLOT = 45;
    private static final int PREV_SLOT = 48;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 50;
    private static final int CLOSE_SLOT = 53;

    private final DailyRewardsModule module;
    private final List<ChallengeReward> rewards;
    /**
     * Maps each slot on the current page to its milestone; only slots holding a reward have an
     * entry.
     */
    private final Map<Integer, Integer> clickMilestones = new HashMap<>();

    /**
     * Zero-based; a click can push it out of range, and the next render clamps it back.
     */
    private int page = 0;

    public KillStreakRewardsGUI(LifestealEssentialsPlugin plugin, DailyRewardsModule module, Player viewer) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Kill Streak Rewards")));
        this.module = module;
        // Copied so that sorting leaves the module's list untouched. Sorting makes "Milestone #n"
        // the n-th smallest milestone, not the milestone value itself.
        this.rewards = new ArrayList<>(module.getKillStreakRewards());
        this.rewards.sort(Comparator.comparingInt(ChallengeReward::getMilestone));
        render();
    }

    private void render() {
        // Cleared first so that a slot which held a reward on the previous page can no longer
        // trigger a claim.
        clickMilestones.clear();
        GuiTheme.fill(inventory, GuiTheme.filler());
        PlayerRewardData data = module.getRewardData(viewer);

        // Example: 50 rewards give ceil(50/45) = 2 pages; 0 rewards still give 1 page, so the
        // clamp below stays within range.
        int maxPages = Math.max(1, (int) Math.ceil(rewards.size() / (double) PAGE_SIZE));
        // Undoes a Previous click on page 0 or a Next click on the last page, so those clicks just
        // redraw the same page.
        page = Math.max(0, Math.min(page, maxPages - 1));

        int from = page * PAGE_SIZE;
        // Example: on page 1 with 50 rewards, from is 45 and to is 50, which fills slots 0 to 4.
        int to = Math.min(from + PAGE_SIZE, rewards.size());
        int slot = 0;

        for (int i = from; i < to; i++, slot++) {
            ChallengeReward reward = rewards.get(i);
            int displayIndex = i + 1;
            // A reward counts as unlocked only when the current streak reaches its milestone. The
            // claimed check comes first below, so a claimed reward shows as claimed even when it
            // is also unlocked.
            boolean unlocked = data.getCurrentKillStreak() >= reward.getMilestone();
            boolean claimed = data.getClaimedKillMilestones().contains(reward.getMilestone());

            List<String> lore = new ArrayList<>();
            lore.add("<gray>DESCRIPTION");
            lore.add("<aqua>Information:");
            lore.add("<white>Claim rewards once you have reached");
            lore.add("<white>a new personal best killstreak!");
            lore.add(" ");
            lore.add("<aqua>Requirements:");
            lore.add("<white>Kill Streak: <red>" + reward.getMilestone());
            lore.add(" ");
            lore.add("<aqua>Rewards:");
            if (reward.getMoney() > 0) {
                lore.add("<white>Money: <green>" + formatMoney(reward.getMoney()));
            }
            lore.add("<white>Item: <green>" + formatMaterial(reward.getItem().getType()) + " x" + reward.getItem().getAmount());
            if (claimed) {
                lore.add("<green>Already claimed");
            } else if (unlocked) {
                lore.add("<yellow>Click to Claim");
            } else {
                lore.add("<red>Locked");
            }

            inventory.setItem(slot, new ItemBuilder(Material.TNT_MINECART)
                    .name("<red>Milestone #" + displayIndex)
                    .lore(lore)
                    .build());
            clickMilestones.put(slot, reward.getMilestone());
        }

        inventory.setItem(BACK_SLOT, new ItemBuilder(Material.ARROW)
                .name("<yellow>Back")
                .lore(List.of("<gray>Return to rewards center."))
                .build());

        inventory.setItem(PREV_SLOT, GuiTheme.previousPageHead("<yellow>Previous Page", List.of("<gray>Go to previous page.")));
        inventory.setItem(INFO_SLOT, new ItemBuilder(Material.BOOK)
                .name("<gold>Kill Streak Progress")
                .lore(List.of(
                        "<gray>Your current streak: <white>" + data.getCurrentKillStreak(),
                        "<gray>Page: <white>" + (page + 1) + "/" + maxPages
                ))
                .build());
        inventory.setItem(NEXT_SLOT, GuiTheme.nextPageHead("<yellow>Next Page", List.of("<gray>Go to next page.")));
        inventory.setItem(CLOSE_SLOT, GuiTheme.closeHead("<red>Close", List.of("<gray>Close this menu.")));
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots 54 and above belong to the player's own inventory. They match none of the
        // checks or map entries, so they are ignored.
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
        if (slot == CLOSE_SLOT) {
            viewer.closeInventory();
            return;
        }

        Integer milestone = clickMilestones.get(slot);
        if (milestone == null) {
            return;
        }

        // The module decides whether the claim succeeds; this menu only reports the outcome and
        // then redraws so the lore and progress match the updated data.
        DailyRewardsModule.ChallengeClaimResult result = module.claimKillStreakReward(viewer, milestone);
        switch (result) {
            case CLAIMED -> ColorUtil.send(viewer, "<green>Kill streak reward claimed.");
            case ALREADY_CLAIMED -> ColorUtil.send(viewer, "<yellow>You already claimed this kill streak reward for your current streak.");
            case NOT_AVAILABLE -> ColorUtil.send(viewer, "<red>You have not reached that kill streak yet.");
            case NOT_FOUND -> ColorUtil.send(viewer, "<red>That reward does not exist.");
        }
        render();
    }

    private String formatMaterial(Material material) {
        if (material == null) {
            return "Unknown";
        }
        // Example: DIAMOND_SWORD becomes "Diamond Sword"; blank pieces left by repeated
        // underscores are skipped.
        String lower = material.name().toLowerCase().replace('_', ' ');
        String[] words = lower.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * The thresholds compare the absolute value, so negative amounts get the same suffixes. For
     * example, 1500 gives "1.5k", 2000000 gives "2M", -2500 gives "-2.5k", 7.0 gives "7" and 12.5
     * gives "12.50".
     */
    private String formatMoney(double money) {
        double abs = Math.abs(money);
        if (abs >= 1_000_000) {
            return formatCompact(money / 1_000_000) + "M";
        }
        if (abs >= 1_000) {
            return formatCompact(money / 1_000) + "k";
        }
        if (money == Math.rint(money)) {
            return String.valueOf((long) money);
        }
        return String.format(Locale.US, "%.2f", money);
    }

    /**
     * Formats to one decimal place and drops a trailing ".0": 2.0 becomes "2" while 1.5 stays
     * "1.5".
     */
    private String formatCompact(double value) {
        String formatted = String.format(Locale.US, "%.1f", value);
        if (formatted.endsWith(".0")) {
            return formatted.substring(0, formatted.length() - 2);
        }
        return formatted;
    }
}
