package me.dradaLor.Listeners;

import me.dradaLor.DradaLor;
import me.dradaLor.Items.RaceSelectionBook;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final DradaLor plugin;

    public PlayerJoinListener(DradaLor plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Load player data
        plugin.getPlayerDataManager().loadPlayerData(player);
        
        // Load boost data and update boss bar if needed
        plugin.getSpiritStoneManager().loadBoostData(player);
        // Remaining boost time is treated as milliseconds and added to now to get an absolute end
        // time; 90000 ms left gives an end 90 s from join.
        if (plugin.getSpiritStoneManager().hasActiveBoost(player)) {
            long endTime = System.currentTimeMillis() + plugin.getSpiritStoneManager().getRemainingBoostTime(player);
            plugin.getSpiritStoneManager().updateBossBar(player, endTime);
        }
        
        // Check if player has selected a race
        if (!plugin.getRaceManager().hasSelectedRace(player)) {
            // If this is their first time joining, give them the race selection book
            if (!plugin.getPlayerDataManager().hasReceivedBook(player)) {
                // The received flag is set right after, so the book is handed out once; a player
                // who loses it gets no copy on later joins.
                player.getInventory().addItem(RaceSelectionBook.createRaceSelectionBook());
                plugin.getPlayerDataManager().setHasReceivedBook(player, true);
                player.sendMessage(plugin.getMessageManager().getMessage("race.welcome"));
            }
        } else {
            // Apply race effects if they've already selected a race
            plugin.getRaceManager().applyRaceEffects(player);
        }
    }
}
