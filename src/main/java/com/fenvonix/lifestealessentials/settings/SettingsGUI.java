/*
 * Builds a 27-slot settings menu for one viewer. Each setting appears as an item whose colour,
 * status and action text reflect that viewer's current value. The constructor reads the title slot
 * and the per-setting slots from settings.yml before the first render, because render depends on
 * both. A click on a setting item toggles that setting through the manager and redraws the whole
 * menu, so the display always follows the stored state.
 */
package com.fenvonix.lifestealessentials.settings;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class SettingsGUI extends BaseGUI {

    private final PlayerSettingsManager settingsManager;
    /**
     * Rebuilt on every render; filler and title slots have no entry, so clicks on them do nothing.
     */
    private final Map<Integer, SettingType> slotMap = new HashMap<>();
    /**
     * Filled for every type by loadConfiguredSlots and read-only afterwards.
     */
    private final Map<SettingType, Integer> configuredSlots = new HashMap<>();
    private final int titleSlot;

    public SettingsGUI(LifestealEssentialsPlugin plugin, Player viewer, PlayerSettingsManager settingsManager) {
        super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Settings")));
        this.settingsManager = settingsManager;
        // Both reads must happen before render, which uses titleSlot and configuredSlots.
        this.titleSlot = readTitleSlot();
        loadConfiguredSlots();
        render();
    }

    private void render() {
        // If two types share a configured slot, the later put overwrites both the item and this
        // mapping; with TPA_REQUESTS and DEATH_MESSAGES both at 10, slot 10 shows and toggles
        // DEATH_MESSAGES.
        slotMap.clear();
        // Filler goes first so the title and setting items placed afterwards replace it.
        GuiTheme.fill(inventory, GuiTheme.accentFiller());

        // A title slot outside 0 to 26, such as -1, leaves the title out without an error.
        if (titleSlot >= 0 && titleSlot < inventory.getSize()) {
            inventory.setItem(titleSlot, new ItemBuilder(Material.CLOCK)
                    .name("<gold>Settings")
                    .lore(List.of("<gray>Toggle your personal preferences here."))
                    .build());
        }

        // Because configuredSlots has an entry for every type, these literal fallbacks apply only
        // if that map is empty; they match defaultSlot.
        put(slotOf(SettingType.TPA_REQUESTS, 10), SettingType.TPA_REQUESTS, Material.ENDER_PEARL,
                "Don't like teleportation requests?", "Disable them by clicking here.");
        put(slotOf(SettingType.TPAHERE_REQUESTS, 11), SettingType.TPAHERE_REQUESTS, Material.ENDER_EYE,
                "Don't like /tpahere requests?", "Disable them by clicking here.");
        put(slotOf(SettingType.PAYMENT_SENDING, 12), SettingType.PAYMENT_SENDING, Material.EMERALD,
                "Don't like payment messages?", "Disable them by clicking here.");
        put(slotOf(SettingType.PRIVATE_MESSAGES, 13), SettingType.PRIVATE_MESSAGES, Material.BARRIER,
                "Want players to send private messages again?", "Enable them by clicking here.");
        put(slotOf(SettingType.SCOREBOARD_VISIBILITY, 15), SettingType.SCOREBOARD_VISIBILITY, Material.RED_STAINED_GLASS_PANE,
                "Don't like the scoreboard?", "Disable it by clicking here.");
        put(slotOf(SettingType.HEALTH_INDICATOR, 16), SettingType.HEALTH_INDICATOR, Material.NETHER_WART,
                "Don't like seeing other players' hearts?", "Disable them by clicking here.");
        put(slotOf(SettingType.DEATH_MESSAGES, 17), SettingType.DEATH_MESSAGES, Material.REDSTONE,
                "Don't like death messages?", "Disable them by clicking here.");
    }

    private void put(int slot, SettingType type, Material material, String infoLine1, String infoLine2) {
        // Read at render time, so the redraw after a click shows the new value.
        boolean enabled = settingsManager.isEnabled(viewer.getUniqueId(), type);
        String titleColor = enabled ? "<green>" : "<red>";
        String statusColor = enabled ? "<green>" : "<red>";
        // The action offered is the opposite of the current state, matching what a click will do.
        String action = enabled ? "Disable" : "Enable";
        inventory.setItem(slot, new ItemBuilder(material)
                .name(titleColor + type.title())
                .lore(List.of(
                        "<dark_gray>DESCRIPTION",
                        "",
                        "<aqua>Information:",
                        "<white>" + infoLine1,
                        "<white>" + infoLine2,
                        "",
                        statusColor + "| Status: " + (enabled ? "Enabled" : "Disabled"),
                        "",
                        "<yellow>► Click to " + action
                ))
                .build());
        slotMap.put(slot, type);
    }

    private void loadConfiguredSlots() {
        ConfigurationSection sec = plugin.getConfigManager()
                .get("settings.yml")
                .getConfigurationSection("gui.slots");

        for (SettingType type : SettingType.values()) {
            int fallback = defaultSlot(type);
            // A missing section or key falls back to the default; gui.slots.tpa_requests: 19 gives
            // 19, and no entry gives 10.
            int slot = sec == null ? fallback : sec.getInt(type.key(), fallback);
            configuredSlots.put(type, slot);
        }
    }

    private int slotOf(SettingType type, int fallback) {
        return configuredSlots.getOrDefault(type, fallback);
    }

    private int readTitleSlot() {
        // The default 4 is the centre of the top row of nine.
        return plugin.getConfigManager().get("settings.yml").getInt("gui.title-slot", 4);
    }

    private int defaultSlot(SettingType type) {
        // The switch has no default branch, so it must cover every constant; adding a type without
        // a case here fails to compile.
        return switch (type) {
            case TPA_REQUESTS -> 10;
            case TPAHERE_REQUESTS -> 11;
            case PAYMENT_SENDING -> 12;
            case PRIVATE_MESSAGES -> 13;
            case SCOREBOARD_VISIBILITY -> 15;
            case HEALTH_INDICATOR -> 16;
            case DEATH_MESSAGES -> 17;
        };
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Only the slots recorded during the last render map to a type; every other raw slot
        // returns null and is ignored.
        SettingType type = slotMap.get(event.getRawSlot());
        if (type == null) return;
        settingsManager.toggle(viewer.getUniqueId(), type);
        // Redraws every item, not only the clicked one.
        render();
    }
}
