// Stand-in for the host's PermissionAttachment: permissions a plug-in grants or denies one player.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public class PermissionAttachment {
    private final Consumer<PermissionAttachment> remover;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Consumer<PermissionAttachment> remover) {
        this.remover = remover;
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * Always true here; Bukkit returns false when the attachment was already removed.
     */
    public boolean remove() {
        remover.accept(this);
        return true;
    }
}
