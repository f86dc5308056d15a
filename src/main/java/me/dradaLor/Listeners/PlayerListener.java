/*
 * Tracks online players for three concerns. On join it registers them with the action bar manager.
 * On quit it tears down their meditation, saves their data and drops their tracking. On movement
 * it tells them when their race's Qi multiplier starts or stops applying. Two maps keyed by player
 * UUID remember the last biome-and-environment key and the multiplier seen there; quit removes
 * both entries, so a returning player is treated as new.
 */
package me.dradaLor.Listeners;

import java.util.HashMap;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final DradaLor plugin;
    /**
     * Holds strings of the form BIOME|ENVIRONMENT, for example PLAINS|NORMAL.
     */
    private final HashMap<UUID, String> lastPlayerLocation;
    /**
     * Holds the multiplier recorded at the last key change; a missing entry marks a player who has
     * not been tracked since joining.
     */
    private final HashMap<UUID, Double> lastPlayerQiMultiplier;
    
    public PlayerListener(DradaLor plugin) {
        this.plugin = plugin;
        this.lastPlayerLocation = new HashMap<>();
        this.lastPlayerQiMultiplier = new HashMap<>();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Add player to action bar manager when they join
        plugin.getActionBarManager().addPlayer(event.getPlayer());
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Remove player from action bar manager before cleaning up meditation
        plugin.getActionBarManager().removePlayer(player);
        
        // Stop meditation if player is meditating
        if (plugin.getQiManager().isMeditating(player)) {
            plugin.getQiManager().setMeditating(player, false);
            
            // Remove armor stand if player disconnects while meditating
            for (Entity entity : player.getNearbyEntities(2.0, 2.0, 2.0)) {
                if (entity instanceof ArmorStand && entity.getPassengers().contains(player)) {
                    entity.remove();
                    break;
                }
            }
        }
        
        // Save player data on quit if configured
        if (plugin.getConfigManager().saveOnQuit()) {
            plugin.getPlayerDataManager().savePlayerData(player);
        }
        
        // Clean up tracking
        lastPlayerLocation.remove(player.getUniqueId());
        // Dropping both entries makes the next join start untracked, so the first move after it
        // shows a message only if a bonus or penalty applies.
        lastPlayerQiMultiplier.remove(player.getUniqueId());
    }
    
    /**
     * Movement that stays inside the same biome and environment does nothing, so the race
     * multiplier is only read on the first move and on area changes.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Get player's current biome and world
        String currentBiome = player.getLocation().getBlock().getBiome().name();
        String currentWorld = player.getWorld().getEnvironment().name();
        // The biome comes from the block at the player's feet and the environment from the world,
        // so two worlds with the same environment and biome give the same key.
        String locationKey = currentBiome + "|" + currentWorld;
        
        // Check if player has moved to a new area
        if (!lastPlayerLocation.containsKey(playerId) || !lastPlayerLocation.get(playerId).equals(locationKey)) {
            // Check if race bonus conditions have changed
            double raceMultiplier = plugin.getRaceManager().getQiMultiplier(player);
            
            // Show message only if race bonus condition changed
            if (lastPlayerQiMultiplier.containsKey(playerId)) {
                double previousMultiplier = lastPlayerQiMultiplier.get(playerId);
                
                // The first block reports leaving a bonus or penalty and the second reports
                // entering one, and both can fire on a single move. Example: going from 1.5 to 0.5
                // sends the lost-boost message and then the penalty message, while going from 1.5
                // to 1.0 sends only the lost-boost one.
                if (previousMultiplier > 1.0 && raceMultiplier <= 1.0) {
                    // Lost bonus
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    String message = "§eYour " + race + " race Qi boost no longer applies in this area.";
                    player.sendMessage(message);
                } else if (previousMultiplier < 1.0 && raceMultiplier >= 1.0) {
                    // Removed penalty
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    String message = "§eYour " + race + " race Qi penalty no longer applies in this area.";
                    player.sendMessage(message);
                }
            }
            
            // Check if entering bonus/penalty area
            if (lastPlayerQiMultiplier.containsKey(playerId)) {
                double previousMultiplier = lastPlayerQiMultiplier.get(playerId);
                
                if (raceMultiplier > 1.0 && previousMultiplier <= 1.0) {
                    // Entered bonus area
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    // The +50% and -50% in these texts are fixed and are not derived from
                    // raceMultiplier.
                    String message = "§eYour " + race + " race grants you a +50% Qi boost in this area!";
                    player.sendMessage(message);
                } else if (raceMultiplier < 1.0 && previousMultiplier >= 1.0) {
                    // Entered penalty area
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    String message = "§eYour " + race + " race causes a -50% Qi penalty in this area.";
                    player.sendMessage(message);
                }
            } else {
                // First time tracking this player, just display appropriate message
                if (raceMultiplier > 1.0) {
                    // With no earlier multiplier to compare against, only a current bonus or
                    // penalty is announced, and a neutral 1.0 area sends nothing.
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    String message = "§eYour " + race + " race grants you a +50% Qi boost in this area!";
                    player.sendMessage(message);
                } else if (raceMultiplier < 1.0) {
                    String race = plugin.getRaceManager().getPlayerRace(player);
                    String message = "§eYour " + race + " race causes a -50% Qi penalty in this area.";
                    player.sendMessage(message);
                }
            }
            
            // Update tracking
            lastPlayerLocation.put(playerId, locationKey);
            lastPlayerQiMultiplier.put(playerId, raceMultiplier);
        }
    }
}
