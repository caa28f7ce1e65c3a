/*
 * Keeps modules in a list in registration order. It enables them from front to back and disables
 * them from back to front, so each module is disabled before any module registered ahead of it.
 */
package com.fenvonix.lifestealessentials.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the modules in their enable order.
 */
public class ModuleManager {

    private final List<Module> modules = new ArrayList<>();

    public void register(Module module) {
        modules.add(module);
    }

    public List<Module> getModules() {
        // A read-only view: callers see later registrations but cannot add or remove modules
        // through it.
        return Collections.unmodifiableList(modules);
    }

    public void enableAll() {
        modules.forEach(Module::enable);
    }

    public void disableAll() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).disable();
        }
    }
}
