package me.dradaLor.Commands.Ability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Flight paid for with Qi: 10 Qi per second while actually flying. State is kept only in memory,
 * keyed by UUID.
 */
public class FlyAbility implements Listener {

    private final DradaLor plugin;
    /**
     * Membership here decides on/off. Each entry gets a drain task in qiDrainTasks, and both are
     * removed together in deactivateFlying; a player who quits while flying is put back, without a
     * task, for the join handler.
     */
    private final HashSet<UUID> flyingPlayers = new HashSet<>();
    private final HashMap<UUID, BukkitRunnable> qiDrainTasks = new HashMap<>();

    public FlyAbility(DradaLor plugin) {
        this.plugin = plugin;
        // Register the event listener for join and quit events
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public boolean handleCommand(Player player, boolean enable, boolean toggle) {
        // Check if the player has the necessary permission
        if (!player.hasPermission("dradalor.ability.fly")) {
            player.sendMessage(plugin.getMessageManager().getMessage("fly.no_permission"));
            return true;
        }

        UUID playerUUID = player.getUniqueId();
        boolean isCurrentlyFlying = flyingPlayers.contains(playerUUID);

        // Handle toggling
        if (toggle) {
            // Based on this set, not player.isFlying(), so flight from any other source does not
            // count as active.
            enable = !isCurrentlyFlying;
        }

        if (enable) {
            // Check if flying is already enabled
            if (isCurrentlyFlying) {
                player.sendMessage(plugin.getMessageManager().getMessage("fly.already_activated"));
                return true;
            }

            // Check if the player has enough Qi to start flying
            long currentQi = plugin.getQiManager().getQi(player);
            // Starting needs only more than zero Qi. The drain task stops flight below 10, so a
            // player with 5 Qi is switched off on its first run.
            if (currentQi <= 0) {
                player.sendMessage(plugin.getMessageManager().getMessage("fly.insufficient_qi"));
                return true;
            }

            // Enable flying
            activateFlying(player);

        } else {
            // Check if flying is already disabled
            if (!isCurrentlyFlying) {
                player.sendMessage(plugin.getMessageManager().getMessage("fly.already_deactivated"));
                return true;
            }

            // Disable flying
            deactivateFlying(player);
        }

        return true;
    }

    private void activateFlying(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Add player to flying list and enable flight
        flyingPlayers.add(playerUUID);
        player.setAllowFlight(true);
        player.setFlying(true);
        player.sendMessage(plugin.getMessageManager().getMessage("fly.activated"));

        // Start the Qi draining task
        BukkitRunnable qiDrainTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops the task if the player left the set without going through
                // deactivateFlying.
                if (!flyingPlayers.contains(playerUUID)) {
                    cancel();
                    return;
                }

                long currentQi = plugin.getQiManager().getQi(player);
                // The threshold equals the cost, so draining never pushes Qi below zero, e.g. 25
                // -> 15 -> 5 -> stop.
                if (currentQi < 10) {
                    // Not enough Qi, deactivate flying
                    deactivateFlying(player);
                    cancel();
                } else {
                    // Drain Qi
                    if (player.isFlying()) {
                        plugin.getQiManager().setQi(player, currentQi - 10);
                    }
                }
            }
        };

        qiDrainTasks.put(playerUUID, qiDrainTask);
        // Delay 0 means the first check and drain happen on the next tick.
        qiDrainTask.runTaskTimer(plugin, 0L, 20L); // Run every 1 second (20 ticks)
    }

    /**
     * Always sends the deactivated message, including on quit and when Qi runs out.
     */
    private void deactivateFlying(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Remove player from flying list and disable flight
        flyingPlayers.remove(playerUUID);
        player.setAllowFlight(false);
        player.setFlying(false);

        // Cancel the Qi draining task
        if (qiDrainTasks.containsKey(playerUUID)) {
            qiDrainTasks.get(playerUUID).cancel();
            qiDrainTasks.remove(playerUUID);
        }

        player.sendMessage(plugin.getMessageManager().getMessage("fly.deactivated"));
    }

    // Handle player join event
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Check if player was flying; the entry the quit handler kept is used up here
        if (flyingPlayers.remove(playerUUID)) {
            // Find the distance to solid ground below the player
            Block blockBelow = player.getLocation().getBlock();
            int distanceToGround = 0;
            // Steps down from the block at the player's feet. Air and liquid do not count as
            // ground.
            for (int i = 1; i <= 4; i++) { // Check up to 4 blocks below
                blockBelow = blockBelow.getRelative(BlockFace.DOWN);
                if (!blockBelow.isEmpty() && !blockBelow.isLiquid()) {
                    distanceToGround = i;
                    break;
                }
            }

            // Flight is restored only if there is no solid block within 4 below (distance 0) or
            // the first one is exactly 4 down. Ground 1-3 blocks below leaves flight off.
            if (distanceToGround <= 3 && distanceToGround != 0) {
                // Player is too close to the ground, don't reactivate flying
                return;
            }

            // Check if the player has enough Qi to start flying
            long currentQi = plugin.getQiManager().getQi(player);
            if (currentQi <= 0) {
                // Not enough Qi to fly
                return;
            }

            // Re-enable flying
            activateFlying(player);
        }
    }

    // Handle player quit event
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // If player is flying, disable flying and stop the Qi drain task
        if (flyingPlayers.contains(playerUUID)) {
            // Also cancels the drain task, which holds this Player object.
            deactivateFlying(player);
            // Kept so the join handler can restore flight.
            flyingPlayers.add(playerUUID);
        }
    }
}
