// Stand-in for the host's Event: base class of every event fired through the plugin manager.
package org.bukkit.event;

/**
 * There is no getHandlers here, though Bukkit makes every event supply its own HandlerList.
 */
public abstract class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
