/*
 * Describes one daily reward, made up of its day, the item given and the attached commands, and
 * builds the item that represents it in a menu.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Reward {
    private final int day;
    private final ItemStack item;
    private final List<String> commands;

    public Reward(int day, ItemStack item, List<String> commands) {
        this.day = day;
        this.item = item;
        this.commands = commands;
    }

    /**
     * Expects day and amount as integers, item as an exact Material constant name, and commands as
     * a list of strings. A missing day or amount fails the int cast with a NullPointerException,
     * and an unknown material name makes valueOf throw IllegalArgumentException.
     */
    public static Reward fromMap(Map<String, Object> map) {
        int day = (int) map.get("day");
        String materialName = (String) map.get("item");
        int amount = (int) map.get("amount");
        @SuppressWarnings("unchecked")
        List<String> commands = (List<String>) map.get("commands");

        ItemStack item = new ItemStack(Material.valueOf(materialName), amount);
        return new Reward(day, item, commands);
    }

    public int getDay() {
        return day;
    }

    public ItemStack getItem() {
        return item;
    }

    public List<String> getCommands() {
        return commands;
    }

    public ItemStack getDisplayItem(boolean canClaim, boolean claimed, int lastClaimedDay) {
        // Cloned so that setting the display name and lore never alters the stored reward item.
        ItemStack display = item.clone();
        ItemMeta meta = display.getItemMeta();
        meta.setDisplayName("Day " + day);

        if (canClaim) {
            meta.setLore(List.of("✨ Click to claim your reward."));
        } else if (claimed) {
            meta.setLore(List.of("✅ Already claimed."));
        } else {
            // Example: day 5 with lastClaimedDay 2 reads "Unlocks in 2 more day(s)".
            meta.setLore(List.of("🔒 Unlocks in " + (day - lastClaimedDay - 1) + " more day(s)."));
        }
        display.setItemMeta(meta);
        return display;
    }
}
