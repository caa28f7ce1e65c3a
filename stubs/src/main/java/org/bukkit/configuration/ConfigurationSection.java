// Stand-in for the host's ConfigurationSection: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    protected ConfigurationSection() {
        this(null, "");
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    private Configuration getRoot() {
        ConfigurationSection s = this;
        while (s.parent != null) s = s.parent;
        return s instanceof Configuration c ? c : null;
    }

    private String getCurrentPath() {
        if (parent == null) return "";
        String up = parent.getCurrentPath();
        return up.isEmpty() ? name : up + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                child.getValues(true).forEach((k, v) -> values.put(e.getKey() + "." + k, v));
            }
        }
        return values;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, defaultFor(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        // Paths split on a fixed '.', whereas Bukkit uses the separator set in the root's options.
        while ((dot = path.indexOf('.', start)) != -1) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof ConfigurationSection child)) return def;
            section = child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    private Object defaultFor(String path) {
        Configuration root = getRoot();
        if (root == null || root.getDefaults() == null) return null;
        String full = getCurrentPath().isEmpty() ? path : getCurrentPath() + "." + path;
        return root.getDefaults().get(full);
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = this;
        if (dot != -1) {
            String head = path.substring(0, dot);
            section = getConfigurationSection(head);
            if (section == null) {
                if (value == null) return;
                section = createSection(head);
            }
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            Object existing = section.map.get(parts[i]);
            if (i < parts.length - 1 && existing instanceof ConfigurationSection child) {
                section = child;
            } else {
                ConfigurationSection child = new ConfigurationSection(section, parts[i]);
                section.map.put(parts[i], child);
                section = child;
            }
        }
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) section.createSection(key, m);
            else if (v instanceof ConfigurationSection s) section.createSection(key, s.getValues(false));
            else section.map.put(key, v);
        });
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) value = defaultFor(path);
        return value instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object d = defaultFor(path);
        return getString(path, d == null ? null : d.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, defaultFor(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) { return getLong(path, defaultFor(path) instanceof Number n ? n.longValue() : 0L); }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, defaultFor(path) instanceof Number n ? n.doubleValue() : 0D); }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, defaultFor(path) instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Bukkit also turns a Character entry into its char code; this stub skips Characters.
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped, as the host does
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Bukkit's getMapList keeps only Map entries; this stub also turns a nested section
            // into its shallow values.
            if (o instanceof Map<?, ?> m) out.add(m);
            else if (o instanceof ConfigurationSection s) out.add(s.getValues(false));
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
