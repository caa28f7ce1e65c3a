/*
 * Holds one challenge milestone reward (an item stack, a money amount and command strings) and
 * builds it from a loosely typed map such as a parsed YAML list entry. Any missing or malformed
 * value is coerced or replaced with a default instead of failing.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ChallengeReward {
    private final int milestone;
    private final ItemStack item;
    private final double money;
    private final List<String> commands;
    public ChallengeReward(int milestone, ItemStack item, double money, List<String> commands) {
        this.milestone = milestone;
        this.item = item;
        this.money = money;
        this.commands = commands;
    }

    /**
     * The milestone is read from the value stored under milestoneKey, defaulting to 0. An absent
     * or unrecognized item name falls back to CHEST. Amount is raised to at least 1 and money to
     * at least 0, so amount "0" gives 1 and money -5 gives 0.0.
     */
    public static ChallengeReward fromMap(Map<?, ?> raw, String milestoneKey) {
        int milestone = toInt(raw.get(milestoneKey), 0);

        String itemStr = String.valueOf(rawValue(raw, "item", "CHEST"));
        Material type = Material.matchMaterial(itemStr);
        if (type == null) type = Material.CHEST;
        int amount = Math.max(1, toInt(rawValue(raw, "amount", 1), 1));
        double money = Math.max(0.0, toDouble(rawValue(raw, "money", 0.0), 0.0));

        List<String> commands = new ArrayList<>();
        Object commandsRaw = raw.get("commands");
        // Commands are taken only when the value is a list, so a single string is ignored; null
        // elements are dropped.
        if (commandsRaw instanceof List<?> list) {
            for (Object cmd : list) {
                if (cmd != null) commands.add(String.valueOf(cmd));
            }
        }
        return new ChallengeReward(milestone, new ItemStack(type, amount), money, commands);
    }

    public int getMilestone() { return milestone; }
    public ItemStack getItem() { return item; }
    public double getMoney() { return money; }
    public List<String> getCommands() { return commands; }

    /**
     * A Number is truncated by intValue, so 2.7 gives 2, but the string "2.7" fails parseInt and
     * gives the default. Null is parsed as "null" and also yields the default.
     */
    private static int toInt(Object value, int def) {
        if (value instanceof Number number) return number.intValue();
        try { return Integer.parseInt(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }

    private static double toDouble(Object value, double def) {
        if (value instanceof Number number) return number.doubleValue();
        try { return Double.parseDouble(String.valueOf(value)); } catch (Exception ignored) { return def; }
    }

    private static Object rawValue(Map<?, ?> raw, String key, Object def) {
        Object value = raw.get(key);
        return value == null ? def : value;
    }
}
