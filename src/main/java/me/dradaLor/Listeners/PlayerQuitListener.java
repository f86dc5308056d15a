/*
 * On quit, saves the player's general data and spirit stone boost data, then detaches and forgets
 * the player's boost boss bar.
 */
package me.dradaLor.Listeners;

import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
    private final DradaLor plugin;

    public PlayerQuitListener(DradaLor plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Save player data
        plugin.getPlayerDataManager().savePlayerData(player);
        
        // Save and clean up boost data
        plugin.getSpiritStoneManager().saveBoostData(player);
        UUID playerId = player.getUniqueId();
        // The bar is removed from all its viewers and its map entry is deleted, so a later join
        // starts without a stale bar; with no active bar the lookup is null and nothing is done.
        BossBar bossBar = plugin.getSpiritStoneManager().getBossBars().get(playerId);
        if (bossBar != null) {
            bossBar.removeAll();
            plugin.getSpiritStoneManager().getBossBars().remove(playerId);
        }
    }
}
