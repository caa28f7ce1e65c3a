/*
 * Lists the per-player toggles, each with a storage key and a display title.
 */
package com.fenvonix.lifestealessentials.settings;

public enum SettingType {
    DEATH_MESSAGES("death_messages", "Death Message Notifications"),
    HEALTH_INDICATOR("health_indicator", "Health Indicator"),
    PAYMENT_SENDING("payment_sending", "Payment Sending"),
    PRIVATE_MESSAGES("private_messages", "Private Messages"),
    SCOREBOARD_VISIBILITY("scoreboard_visibility", "Scoreboard Visibility"),
    TPA_REQUESTS("tpa_requests", "TPA Requests"),
    TPAHERE_REQUESTS("tpahere_requests", "TPAHere Requests");

    /**
     * Used as the YAML key in the player data file and in the gui.slots config, so changing it
     * orphans saved values and slot overrides.
     */
    private final String key;
    private final String title;

    SettingType(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String key() {
        return key;
    }

    public String title() {
        return title;
    }
}
