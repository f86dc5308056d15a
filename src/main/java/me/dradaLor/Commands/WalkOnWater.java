package me.dradaLor.Commands;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import me.dradaLor.Commands.Ability.WalkOnWaterAbility;
import me.dradaLor.DradaLor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Toggles water walking. While it is active, water under the player turns into a 3x3 barrier
 * platform that follows them, and Qi drains while they stand on it.
 */
public class WalkOnWater implements CommandExecutor, Listener {
    private final DradaLor plugin;
    private final HashSet<UUID> waterWalkers = new HashSet<>();
    /**
     * Barriers placed by this class. Blocks are only reverted to water through this set, so
     * barriers from other sources are left alone.
     */
    private final HashSet<Block> placedBlocks = new HashSet<>();
    /**
     * One drain task per active walker, keyed by UUID.
     */
    private final HashMap<UUID, BukkitRunnable> qiDrainTasks = new HashMap<>();

    public WalkOnWater(DradaLor plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.player_only"));
            return true;
        }

        Player player = (Player) sender;

        // Check if the player has permission
        if (!player.hasPermission("dradalor.walkonwater")) {
            player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.no_permission"));
            return true;
        }

        // Get the player's UUID
        UUID playerUUID = player.getUniqueId();

        // Toggle water walking
        if (waterWalkers.contains(playerUUID)) {
            deactivateWaterWalking(player);
        } else {
            // Check if the player has enough Qi
            if (plugin.getQiManager().getQi(player) <= 0) {
                player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.insufficient_qi"));
                return true;
            }

            // Activate water walking
            activateWaterWalking(player);
        }

        return true;
    }

    private void activateWaterWalking(Player player) {
        UUID playerUUID = player.getUniqueId();
        waterWalkers.add(playerUUID);

        // Inform the player
        player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.activated"));

        // Start the Qi drain task
        BukkitRunnable qiDrainTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops itself if the player left the walkers set without this task being
                // cancelled.
                if (!waterWalkers.contains(playerUUID)) {
                    cancel();
                    return;
                }

                long currentQi = plugin.getQiManager().getQi(player);
                if (currentQi <= 0) {
                    deactivateWaterWalking(player);
                    cancel();
                    return;
                }

                // Drain Qi only if the player is standing on "barrier" blocks created by this plugin
                Block blockBelow = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
                // Drains only when the block below is a barrier and is also in placedBlocks, so
                // other barriers cost nothing. The rate is 1 Qi per 2 seconds, e.g. 60 Qi lasts 2
                // minutes on the platform.
                if (blockBelow.getType() == Material.BARRIER && placedBlocks.contains(blockBelow)) {
                    plugin.getQiManager().setQi(player, currentQi - 1);
                }
            }
        };

        qiDrainTasks.put(playerUUID, qiDrainTask);
        // Starts immediately, then repeats every 40 ticks.
        qiDrainTask.runTaskTimer(plugin, 0, 40); // Run every 2 seconds (40 ticks)
    }

    private void deactivateWaterWalking(Player player) {
        UUID playerUUID = player.getUniqueId();
        waterWalkers.remove(playerUUID);

        // Cancel the Qi drain task
        if (qiDrainTasks.containsKey(playerUUID)) {
            qiDrainTasks.get(playerUUID).cancel();
            qiDrainTasks.remove(playerUUID);
        }

        // Remove the placed barrier blocks, except those under another active walker's platform
        for (Block block : new HashSet<>(placedBlocks)) {
            if (block.getType() == Material.BARRIER
                    && !WalkOnWaterAbility.isPartOfOtherPlatform(block, player, waterWalkers)) {
                block.setType(Material.WATER);
                placedBlocks.remove(block);
            }
        }

        // Inform the player
        player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.deactivated"));
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Check if the player is walking on water
        if (!waterWalkers.contains(player.getUniqueId())) {
            return;
        }

        // Check if the player has enough Qi
        if (plugin.getQiManager().getQi(player) <= 0) {
            deactivateWaterWalking(player);
            return;
        }

        // Block directly under the player, center of the platform
        Block centerBlock = player.getLocation().getBlock().getRelative(BlockFace.DOWN);

        // First, remove any previously placed blocks that are no longer needed by any walker
        placedBlocks.removeIf(block -> {
            if (!isPartOfCurrentPlatform(block, centerBlock)
                    && !WalkOnWaterAbility.isPartOfOtherPlatform(block, player, waterWalkers)
                    && block.getType() == Material.BARRIER) {
                block.setType(Material.WATER);
                return true;
            }
            return false;
        });

        // Check if the player is above water
        if (centerBlock.getType() == Material.WATER) {
            // Create a 3x3 platform of barrier blocks
            create3x3Platform(centerBlock);

            // Prevent fall damage
            player.setFallDistance(0);
        }
    }

    private boolean isPartOfCurrentPlatform(Block block, Block center) {
        // Check if the block is part of the current 3x3 platform
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Checks all 9 offsets from -1 to 1 on X and Z at the centre's height.
                if (block.equals(center.getRelative(x, 0, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void create3x3Platform(Block center) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Block block = center.getRelative(x, 0, z);
                // Only water is replaced, so solid blocks beside the platform are untouched and
                // never enter placedBlocks.
                if (block.getType() == Material.WATER) {
                    block.setType(Material.BARRIER);
                    placedBlocks.add(block);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Reverts the platform and stops the drain task on logout, so barriers are not left in the
        // water.
        if (waterWalkers.contains(player.getUniqueId())) {
            deactivateWaterWalking(player);
        }
    }
}
