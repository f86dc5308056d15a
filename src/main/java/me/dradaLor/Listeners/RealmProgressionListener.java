/*
 * Grants sect permissions when a PlayerRealmChangeEvent reports a new realm of Foundation, matched
 * ignoring case, and tells the player that sects are unlocked.
 */
package me.dradaLor.Listeners;

import me.dradaLor.Events.PlayerRealmChangeEvent;
import me.dradaLor.DradaLor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionAttachment;

public class RealmProgressionListener implements Listener {
    private final DradaLor plugin;

    public RealmProgressionListener(DradaLor plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onRealmChange(PlayerRealmChangeEvent event) {
        Player player = event.getPlayer();
        String newRealm = event.getNewRealm();

        // Unlock sect features when reaching Foundation
        if (newRealm.equalsIgnoreCase("Foundation")) {
            // Grant temporary permissions that will be valid for this session
            PermissionAttachment attachment = player.addAttachment(plugin);
            // A permission attachment exists only in memory, so these grants end when the player
            // leaves or the server restarts, and every Foundation event adds another attachment.
            attachment.setPermission("dradalor.sect.create", true);
            attachment.setPermission("dradalor.sect.manage", true);
            
            // Send notification about sect features unlocked
            player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.foundation_sect"));
        }
    }
}
