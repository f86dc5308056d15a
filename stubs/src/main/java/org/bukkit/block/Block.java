// Stand-in for org.bukkit.block.Block (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/**
 * A view of one position in a world; equal by world and coordinates, so blocks can sit in sets.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Biome getBiome() {
        return world.getBiome(x, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public boolean isEmpty() {
        return getType() == Material.AIR;
    }

    public boolean isSolid() {
        return getType().isSolid();
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    /**
     * Sign blocks give a Sign carrying their text.
     */
    public BlockState getState() {
        // Every type whose name does not end in _SIGN gives a plain BlockState here, where Paper
        // gives typed states for blocks such as chests or banners.
        return getType().name().endsWith("_SIGN") ? new Sign(this) : new BlockState(this);
    }

    /**
     * A copy of the data kept for this position, or the default data of its type: stairs are
     * Stairs, slabs are Slab, wall signs are Directional.
     */
    public BlockData getBlockData() {
        BlockData set = world.getBlockData(x, y, z);
        if (set != null) {
            return set.clone();
        }
        Material type = getType();
        // Any type other than stairs, slabs and wall signs falls through to plain data with no
        // extra state, where Paper gives each block type its own data with its properties.
        if (type.name().endsWith("_STAIRS")) {
            return new StairsData(type);
        } else if (type.name().endsWith("_SLAB")) {
            return new SlabData(type);
        } else if (type.name().endsWith("_WALL_SIGN")) {
            return new DirectionalData(type);
        }
        return new PlainData(type);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return getType() + " at " + world.getName() + " " + x + " " + y + " " + z;
    }

    private static class PlainData implements BlockData, Cloneable {
        private final Material material;

        PlainData(Material material) {
            this.material = material;
        }

        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public BlockData clone() {
            try {
                return (BlockData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class DirectionalData extends PlainData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        DirectionalData(Material material) {
            super(material);
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }
    }

    private static class StairsData extends DirectionalData implements Stairs {
        private Bisected.Half half = Bisected.Half.BOTTOM;

        StairsData(Material material) {
            super(material);
        }

        @Override
        public void setHalf(Bisected.Half half) {
            this.half = half;
        }
    }

    private static class SlabData extends PlainData implements Slab {
        private Slab.Type type = Slab.Type.BOTTOM;

        SlabData(Material material) {
            super(material);
        }

        @Override
        public void setType(Slab.Type type) {
            this.type = type;
        }
    }
}
