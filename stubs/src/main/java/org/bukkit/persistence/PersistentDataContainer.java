// Stand-in for the host's PersistentDataContainer: typed values stored under namespaced keys on items and entities.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    private final Map<NamespacedKey, PersistentDataType<?, ?>> types = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
        types.put(key, type);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        // The stored type is matched by identity here, so a value read or checked with another
        // type over the same primitive, such as BOOLEAN over BYTE, throws or gives false, while
        // Bukkit converts it.
        if (types.get(key) != type) {
            throw new IllegalArgumentException("The found tag " + key + " is a " + types.get(key).name() + ", not a " + type.name());
        }
        return type.complexType().cast(value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return values.containsKey(key) && types.get(key) == type;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
        types.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        copy.types.putAll(types);
        return copy;
    }

    /** Plain map form (key -> {type, value}) used when items are written out. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), Map.of("type", types.get(key).name(), "value", value)));
        return out;
    }

    public static PersistentDataContainer fromMap(Map<?, ?> map) {
        PersistentDataContainer pdc = new PersistentDataContainer();
        map.forEach((key, raw) -> {
            Map<?, ?> entry = (Map<?, ?>) raw;
            PersistentDataType<?, ?> type = PersistentDataType.byName(String.valueOf(entry.get("type")));
            NamespacedKey nk = NamespacedKey.fromString(String.valueOf(key));
            pdc.values.put(nk, type.fromStored(entry.get("value")));
            pdc.types.put(nk, type);
        });
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer p && p.values.equals(values) && p.types.equals(types);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
