// Stand-in for org.bukkit.event.block.Action (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
