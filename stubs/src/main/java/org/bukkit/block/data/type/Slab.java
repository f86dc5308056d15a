// Stand-in for org.bukkit.block.data.type.Slab (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    enum Type {
        TOP, BOTTOM
    }

    void setType(Type type);
}
