/*
 * Asks the pool manager to place pools in each chunk when it is first generated, so chunks loaded
 * again from disk are skipped.
 */
package me.dradaLor.Listeners;

import me.dradaLor.Data.PoolManager;
import me.dradaLor.DradaLor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public class ChunkLoadListener implements Listener {
    private final DradaLor plugin;
    private final PoolManager poolManager;

    public ChunkLoadListener(DradaLor plugin) {
        this.plugin = plugin;
        this.poolManager = plugin.getPoolManager();
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (event.isNewChunk()) {
            // The chunk's X and Z are chunk coordinates, not block coordinates.
            poolManager.generatePools(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
        }
    }
}
