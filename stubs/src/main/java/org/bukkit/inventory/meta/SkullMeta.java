// Stand-in for the host's SkullMeta: a player head's owner profile (id, name, skin texture property).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

/**
 * Only an owner profile is kept here, and setOwningPlayer always returns true after copying just
 * the owner's id and name, with no profile properties.
 */
public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.profile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile == null ? null : profile.copy(); }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.profile = profile == null ? null : profile.copy();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (profile != null) {
            Map<String, Object> p = new LinkedHashMap<>();
            if (profile.getId() != null) p.put("id", profile.getId().toString());
            if (profile.getName() != null) p.put("name", profile.getName());
            List<Map<String, String>> props = new ArrayList<>();
            for (ProfileProperty prop : profile.getProperties()) props.add(Map.of("name", prop.getName(), "value", prop.getValue()));
            p.put("properties", props);
            out.put("skull-owner", p);
        }
        return out;
    }

    @Override
    public void deserialize(Map<?, ?> in) {
        super.deserialize(in);
        if (in.get("skull-owner") instanceof Map<?, ?> p) {
            Object id = p.get("id");
            Object name = p.get("name");
            profile = new PlayerProfile(id == null ? null : UUID.fromString(String.valueOf(id)), name == null ? null : String.valueOf(name));
            if (p.get("properties") instanceof List<?> props) {
                for (Object o : props) {
                    Map<?, ?> prop = (Map<?, ?>) o;
                    profile.setProperty(new ProfileProperty(String.valueOf(prop.get("name")), String.valueOf(prop.get("value"))));
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(((SkullMeta) o).profile, profile); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(profile); }
}
