// Stand-in for org.bukkit.block.data.Directional (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    void setFacing(BlockFace facing);
}
