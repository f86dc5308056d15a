/*
 * Lets a player without a race pick one by sending a fixed chat line. It then stores the race,
 * applies its effects, confirms the choice and removes the race selection book. Players who
 * already have a race, and any other text, leave the chat event untouched.
 */
package me.dradaLor.Listeners;

import me.dradaLor.DradaLor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class RaceSelectionListener implements Listener {
    private final DradaLor plugin;

    public RaceSelectionListener(DradaLor plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        // Trimming lets surrounding spaces through; apart from letter case, the comparison below
        // is otherwise exact.
        String message = event.getMessage().trim();
        
        // Only players who haven't chosen a race yet
        if (!plugin.getRaceManager().hasSelectedRace(player)) {
            // Each accepted line includes the square brackets: for example "[click to select
            // beast]" selects Beast, while "Beast" alone selects nothing.
            String selectedRace = null;
            
            // Check for race selection keywords
            if (message.equalsIgnoreCase("[Click to Select Heavenly]")) {
                selectedRace = "Heavenly";
            } else if (message.equalsIgnoreCase("[Click to Select Demonic]")) {
                selectedRace = "Demonic";
            } else if (message.equalsIgnoreCase("[Click to Select Beast]")) {
                selectedRace = "Beast";
            } else if (message.equalsIgnoreCase("[Click to Select Astral]")) {
                selectedRace = "Astral";
            }
            
            // applyRaceEffects receives only the player, so the race is stored before it is
            // called. The chat line is cancelled only on a successful selection, so ordinary chat
            // stays visible to others.
            if (selectedRace != null) {
                // Set the player's race
                plugin.getRaceManager().setPlayerRace(player, selectedRace);
                
                // Apply race effects immediately
                plugin.getRaceManager().applyRaceEffects(player);
                
                // Notify the player
                String selectedMessage = plugin.getMessageManager().getMessage("race.selected")
                        .replace("{race}", selectedRace);
                player.sendMessage(selectedMessage);
                
                // Remove the book from player's inventory
                ItemStack raceBook = player.getInventory().all(Material.WRITTEN_BOOK).values().stream()
                        .filter(item -> {
                            // Every written book in the inventory is checked, and the first one
                            // titled Race Selection, the title RaceSelectionBook gives its book,
                            // is kept; other written books are left alone.
                            if (item.getItemMeta() instanceof BookMeta) {
                                BookMeta meta = (BookMeta) item.getItemMeta();
                                return meta.getTitle().equals("Race Selection");
                            }
                            return false;
                        })
                        .findFirst()
                        .orElse(null);
                if (raceBook != null) {
                    player.getInventory().removeItemAnySlot(raceBook);
                }
                
                // Cancel the chat message to prevent others from seeing it
                event.setCancelled(true);
            }
        }
    }
}
