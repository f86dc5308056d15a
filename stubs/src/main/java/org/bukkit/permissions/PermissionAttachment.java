// Stand-in for org.bukkit.permissions.PermissionAttachment (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Permissions a plug-in sets on one player.
 */
public class PermissionAttachment {
    private final Player permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Player permissible) {
        this.permissible = permissible;
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public boolean remove() {
        return permissible.removeAttachment(this);
    }
}
