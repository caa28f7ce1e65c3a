package com.fenvonix.lifestealessentials.core;

/**
 * Represents a toggleable feature module.
 */
public interface Module {

    /**
     * @return unique name of this module
     */
    String getName();

    /**
     * Called when the module is being enabled (start listeners, add commands, etc.)
     */
    void enable();

    /**
     * Called when the module is being disabled (stop listeners, cleanup, etc.)
     */
    void disable();

    /**
     * @return whether this module is currently active
     */
    boolean isEnabled();

    /**
     * Reload the module (disable + enable cycle).
     */
    default void reload() {
        // Disable runs first. On an already disabled AbstractModule it does nothing, so reload
        // then simply enables it.
        disable();
        enable();
    }
}
