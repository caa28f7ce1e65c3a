// Stand-in for the host's NamespacedKey: a namespace:key pair (plug-in keys use the lower-cased plug-in name).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Bukkit's constructor throws on characters outside its allowed set, upper case included; this
     * stub lower-cases both parts and accepts anything.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public static NamespacedKey fromString(String raw) {
        int colon = raw.indexOf(':');
        return colon < 0 ? minecraft(raw) : new NamespacedKey(colon == 0 ? "minecraft" : raw.substring(0, colon), raw.substring(colon + 1));
    }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
