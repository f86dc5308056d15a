// Stand-in for org.bukkit.block.data.BlockData (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    BlockData clone();
}
