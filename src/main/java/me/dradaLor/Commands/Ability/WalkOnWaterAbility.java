/*
 * Keeps three pieces of shared state: the set of active walkers, every barrier block it has
 * placed, and one repeating Qi-drain task per walker. handleCommand turns a request into
 * activation or deactivation, and activateWaterWalking starts that player's drain timer.
 * onPlayerMove then rebuilds the 3x3 barrier square under each move target. The drain task, the
 * move handler, the quit handler and the command all end the ability through
 * deactivateWaterWalking, which stops the timer and turns barriers back into water. Because
 * placedBlocks is shared by all walkers, each reversion first asks isPartOfOtherPlatform.
 */
package me.dradaLor.Commands.Ability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Lets enabled players stand on water: the water in a 3x3 square under them becomes barrier
 * blocks. Those blocks turn back into water when the player moves off them or the ability ends,
 * unless they lie under another active walker's platform.
 */
public class WalkOnWaterAbility implements Listener {
    private final DradaLor plugin;
    /**
     * UUIDs of players with the ability on; the drain task and the move handler check membership
     * here before doing anything else.
     */
    private final HashSet<UUID> waterWalkers = new HashSet<>();
    /**
     * Every barrier this class turned from water, for all walkers together; only blocks listed
     * here are ever turned back, so barriers that already existed are left alone.
     */
    private final HashSet<Block> placedBlocks = new HashSet<>();
    /**
     * At most one drain timer per walker, keyed by UUID, so deactivation can find and cancel it.
     */
    private final HashMap<UUID, BukkitRunnable> qiDrainTasks = new HashMap<>();

    public WalkOnWaterAbility(DradaLor plugin) {
        this.plugin = plugin;
        // Registering in the constructor makes onPlayerMove and onPlayerQuit fire as soon as the
        // object exists.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Always returns true, even when permission or Qi is lacking. With toggle set, the enable
     * argument is ignored and replaced by the inverse of the current state, so a walker who
     * toggles is deactivated and anyone else is activated.
     */
    public boolean handleCommand(Player player, boolean enable, boolean toggle) {
        if (!player.hasPermission("dradalor.ability.walkonwater")) {
            player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.no_permission"));
            return true;
        }

        UUID playerUUID = player.getUniqueId();
        boolean isCurrentlyWalkingOnWater = waterWalkers.contains(playerUUID);
        
        if (toggle) {
            enable = !isCurrentlyWalkingOnWater;
        }

        if (enable) {
            if (isCurrentlyWalkingOnWater) {
                player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.already_activated"));
                return true;
            }
            
            // Verificar se tem Qi suficiente
            if (plugin.getQiManager().getQi(player) <= 0) {
                player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.insufficient_qi"));
                return true;
            }
            
            // Reached only when the player was not walking and has Qi above zero; at zero or below
            // they get insufficient_qi and nothing changes.
            activateWaterWalking(player);
        } else {
            if (!isCurrentlyWalkingOnWater) {
                player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.already_deactivated"));
                return true;
            }
            deactivateWaterWalking(player);
        }
        
        return true;
    }

    private void activateWaterWalking(Player player) {
        UUID playerUUID = player.getUniqueId();
        // The player joins the set before the timer is scheduled, because the first run happens
        // with no delay and would cancel itself if the UUID were missing.
        waterWalkers.add(playerUUID);
        player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.activated"));

        // Criar task para drenar Qi a cada 2 segundos
        BukkitRunnable qiDrainTask = new BukkitRunnable() {
            @Override
            public void run() {
                // A run that finds the player already removed cancels itself, so a timer never
                // outlives the ability.
                if (!waterWalkers.contains(playerUUID)) {
                    cancel();
                    return;
                }

                long currentQi = plugin.getQiManager().getQi(player);
                if (currentQi <= 0) {
                    // deactivateWaterWalking also cancels this task through qiDrainTasks; the
                    // return skips the drain step for this run.
                    deactivateWaterWalking(player);
                    cancel();
                    return;
                }

                // Só drena Qi se estiver sobre blocos colocados
                Block blockBelow = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
                // Qi drains only while standing on a barrier from placedBlocks, including one from
                // another walker's square; on land nothing is taken. At 1 Qi per 40-tick run, 100
                // Qi lasts about 200 seconds on a platform.
                if (blockBelow.getType() == Material.BARRIER && placedBlocks.contains(blockBelow)) {
                    plugin.getQiManager().setQi(player, currentQi - 1);
                }
            }
        };

        qiDrainTasks.put(playerUUID, qiDrainTask);
        // The first run starts immediately and the task repeats every 40 ticks.
        qiDrainTask.runTaskTimer(plugin, 0L, 40L); // 2 segundos = 40 ticks
    }

    private void deactivateWaterWalking(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Removing the UUID first lets a drain task that is still running see that the ability has
        // ended.
        waterWalkers.remove(playerUUID);
        
        // Cancelar task de drenar Qi
        if (qiDrainTasks.containsKey(playerUUID)) {
            qiDrainTasks.get(playerUUID).cancel();
            qiDrainTasks.remove(playerUUID);
        }
        
        // Limpar blocos colocados
        for (Block block : new HashSet<>(placedBlocks)) {
            // The loop walks a copy because it removes from placedBlocks inside the loop. A
            // barrier is kept only while it lies in the square under another walker's current
            // position. Entries that are no longer barriers are skipped and stay in the set.
            if (block.getType() == Material.BARRIER && !isPartOfOtherPlatform(block, player, waterWalkers)) {
                block.setType(Material.WATER);
                placedBlocks.remove(block);
            }
        }
        
        // Sent however the ability ended, including lack of Qi or quitting.
        player.sendMessage(plugin.getMessageManager().getMessage("walkOnWater.deactivated"));
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!waterWalkers.contains(player.getUniqueId())) return;

        // Verificar se ainda tem Qi
        if (plugin.getQiManager().getQi(player) <= 0) {
            // A move with no Qi left ends the ability before any square is built.
            deactivateWaterWalking(player);
            return;
        }

        // The platform goes under where the player moves to; during the event getLocation() is
        // still the old position.
        Block centerBlock = event.getTo().getBlock().getRelative(BlockFace.DOWN);
        
        // Remover barreiras antigas
        placedBlocks.removeIf(block -> {
            // Keeps blocks in the new square or in another walker's square and turns the rest back
            // to water. Example: moving one block east shifts the center from x=0 to x=1, so the
            // old square covers x -1..1 and the new one covers 0..2. Only the x=-1 column reverts,
            // and create3x3Platform then fills the x=2 column where it is water.
            if (!isPartOfCurrentPlatform(block, centerBlock) && !isPartOfOtherPlatform(block, player, waterWalkers)) {
                if (block.getType() == Material.BARRIER) {
                    block.setType(Material.WATER);
                    return true;
                }
            }
            return false;
        });

        // A square is built only when the block straight under the target is water; if that block
        // is land, nearby water stays as it is.
        if (centerBlock.getType() == Material.WATER) {
            create3x3Platform(centerBlock);
            // Clearing the fall distance means landing on the new barriers deals no fall damage.
            player.setFallDistance(0);
        }
    }

    /**
     * Matches only blocks at the center's own height, in the nine columns from -1 to +1 in x and z
     * around it.
     */
    private static boolean isPartOfCurrentPlatform(Block block, Block center) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (block.equals(center.getRelative(x, 0, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when block is part of the platform under one of walkers other than player, so it stays
     * a barrier. WalkOnWater asks the same of its own walkers.
     */
    public static boolean isPartOfOtherPlatform(Block block, Player player, Set<UUID> walkers) {
        for (UUID uuid : walkers) {
            // Walkers who are not online resolve to null and are skipped.
            Player other = Bukkit.getPlayer(uuid);
            // Other walkers are checked against their current location, not a pending move target,
            // and the given player is always skipped by UUID.
            if (other != null && !uuid.equals(player.getUniqueId())
                    && isPartOfCurrentPlatform(block, other.getLocation().getBlock().getRelative(BlockFace.DOWN))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only water blocks are converted and recorded, so solid blocks inside the square are
     * untouched; re-adding a block already in the set changes nothing.
     */
    private void create3x3Platform(Block center) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Block block = center.getRelative(x, 0, z);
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
        // Deactivating on quit cancels the timer and reverts this player's barriers, which nothing
        // else would do once they are offline.
        if (waterWalkers.contains(player.getUniqueId())) {
            deactivateWaterWalking(player);
        }
    }
}
