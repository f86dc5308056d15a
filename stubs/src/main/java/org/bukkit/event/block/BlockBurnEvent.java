// Stand-in for org.bukkit.event.block.BlockBurnEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper, this stub takes no igniting block and has no getIgnitingBlock.
 */
public class BlockBurnEvent extends BlockEvent implements Cancellable {
    public BlockBurnEvent(Block block) {
        super(block);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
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
