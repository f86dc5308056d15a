// Stand-in for org.bukkit.block.BlockState (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block;

/**
 * A snapshot of a block; update() writes the snapshot back to the world.
 */
public class BlockState {
    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean update() {
        return true;
    }
}
