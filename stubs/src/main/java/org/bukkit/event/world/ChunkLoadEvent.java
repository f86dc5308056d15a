// Stand-in for org.bukkit.event.world.ChunkLoadEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * In this stub the class extends Event directly; in Bukkit it extends ChunkEvent, a WorldEvent.
 */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
        this.newChunk = newChunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    public boolean isNewChunk() {
        return newChunk;
    }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
