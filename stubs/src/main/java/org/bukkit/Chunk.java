// Stand-in for org.bukkit.Chunk (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

import java.util.Objects;

/**
 * A 16 by 16 column of a world, named by its chunk coordinates.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }
}
