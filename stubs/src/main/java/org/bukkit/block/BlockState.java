// Stand-in for org.bukkit.block.BlockState (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/**
 * A snapshot of a block and its data; update() writes the snapshot back to the world, so a change
 * made to the block after the snapshot was taken is replaced by the snapshot's data.
 */
public class BlockState {
    protected final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data.clone();
    }

    public boolean update() {
        block.setBlockData(data);
        return true;
    }
}
