// Stand-in for org.bukkit.event.block.BlockSpreadEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper, this extends BlockEvent directly rather than BlockFormEvent, and has no
 * getNewState.
 */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    private final Block source;

    public BlockSpreadEvent(Block block, Block source) {
        super(block);
        this.source = source;
    }

    public Block getSource() {
        return source;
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
