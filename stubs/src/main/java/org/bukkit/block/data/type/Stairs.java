// Stand-in for org.bukkit.block.data.type.Stairs (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Stairs extends Directional, Bisected {
}
