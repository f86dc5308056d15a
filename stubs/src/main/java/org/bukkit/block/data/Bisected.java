// Stand-in for org.bukkit.block.data.Bisected (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    void setHalf(Half half);
}
