/*
 * Turns pool membership into player feedback and keeps it current. Each move re-checks whether the
 * player stands in a pool and compares the state before and after the check to log and message
 * entries and exits. A right-click with a compass named Pool Compass reports the nearest pool's
 * block coordinates. A repeating task started from the constructor also re-checks every online
 * player once a second, so membership in PoolManager is refreshed while players stand still.
 */
package me.dradaLor.Listeners;

import me.dradaLor.Data.PoolManager;
import me.dradaLor.DradaLor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class PoolListener implements Listener {
    private final DradaLor plugin;
    private final PoolManager poolManager;

    public PoolListener(DradaLor plugin) {
        this.plugin = plugin;
        this.poolManager = plugin.getPoolManager();
        // Each construction schedules another repeating task.
        startPoolCheckTask();
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // isPlayerInPool is read on both sides of checkPlayerInPool, and only a change between the
        // two reads counts as entering or leaving.
        boolean wasInPool = poolManager.isPlayerInPool(player);
        poolManager.checkPlayerInPool(player);
        boolean isInPoolNow = poolManager.isPlayerInPool(player);

        if (!wasInPool && isInPoolNow) {
            // The type is read after the check, so it is the pool just entered; its name and Qi
            // boost percentage fill the {type} and {boost} placeholders.
            PoolManager.PoolType type = poolManager.getPlayerPoolType(player);
            // Log the pool entry
            long currentQi = plugin.getQiManager().getQi(player);
            plugin.getLogger().info("Player " + player.getName() + " entered a " + type.getName() + " pool. Current Qi: " + currentQi);
            
            // Send message
            String message = plugin.getMessageManager().getMessage("pool.enter")
                    .replace("{type}", type.getName())
                    .replace("{boost}", String.valueOf(type.getQiBoostPercentage()));
            player.sendMessage(message);
        } else if (wasInPool && !isInPoolNow) {
            // Log the pool exit
            long currentQi = plugin.getQiManager().getQi(player);
            plugin.getLogger().info("Player " + player.getName() + " left a pool. Current Qi: " + currentQi);
            
            // Send message
            String message = plugin.getMessageManager().getMessage("pool.leave");
            player.sendMessage(message);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Matching on the action name accepts both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
        if (event.getAction().toString().contains("RIGHT_CLICK")) {
            if (player.getInventory().getItemInMainHand().getType() == Material.COMPASS) {
                ItemStack item = player.getInventory().getItemInMainHand();
                // The display name must equal Pool Compass exactly, with no formatting codes.
                if (item.hasItemMeta() && item.getItemMeta().getDisplayName().equals("Pool Compass")) {
                    Location nearestPool = poolManager.findNearestPool(player);
                    // A null result means findNearestPool had no pool to report, which sends the
                    // not-found message instead of coordinates.
                    if (nearestPool != null) {
                        String message = plugin.getMessageManager().getMessage("pool.compass_found")
                                .replace("{x}", String.valueOf(nearestPool.getBlockX()))
                                .replace("{y}", String.valueOf(nearestPool.getBlockY()))
                                .replace("{z}", String.valueOf(nearestPool.getBlockZ()));
                        player.sendMessage(message);
                    } else {
                        String message = plugin.getMessageManager().getMessage("pool.compass_not_found");
                        player.sendMessage(message);
                    }
                }
            }
        }
    }

    private void startPoolCheckTask() {
        // The first run has no delay, and the 20-tick period matches one second at the server's
        // normal rate of 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    poolManager.checkPlayerInPool(player);
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Check every second
    }
}
