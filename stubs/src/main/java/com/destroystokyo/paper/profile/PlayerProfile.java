// Stand-in for the host's PlayerProfile: a player id, name and properties (skin textures), as held by player heads.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public Set<ProfileProperty> getProperties() {
        // Returns an unmodifiable copy, unlike Paper's profile, whose property set is a live view
        // through which properties can be added or removed.
        return Set.copyOf(properties.values());
    }

    public PlayerProfile copy() {
        PlayerProfile copy = new PlayerProfile(id, name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name) && p.properties.equals(properties);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name, properties); }
}
