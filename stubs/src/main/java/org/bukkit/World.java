// Stand-in for org.bukkit.World (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world held in memory. The terrain is a function of the height with its top block at y
 * 64 (grass over dirt and stone on bedrock in the overworld, netherrack in the nether, end stone
 * in the end); every block set since lies in a map over it. No real generation, no renderer.
 */
public class World {
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    /** A block position; the key of the maps below. */
    private record Pos(int x, int y, int z) {
    }

    public static final int TOP = 64;
    private static final int MAX_HEIGHT = 320;

    private final String name;
    private final Environment environment;
    private final Map<Pos, Material> types = new HashMap<>();
    private final Map<Pos, BlockData> blockData = new HashMap<>();
    private final Map<Pos, String[]> signLines = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private int highestSet = TOP;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return location.getBlock();
    }

    /**
     * The y of the highest block that is not air in the column.
     */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = highestSet; y > 0; y--) {
            if (getType(x, y, z) != Material.AIR) {
                return y;
            }
        }
        return 0;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /**
     * Loads the chunk; the first load of a chunk counts as a new chunk and fires ChunkLoadEvent.
     */
    public boolean loadChunk(int x, int z) {
        if (loadedChunks.add(columnKey(x, z))) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z), true));
        }
        return true;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new LivingEntity(type, location);
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(location, item.clone());
        entities.add(drop);
        Bukkit.getServer().output("[" + name + "] " + item + " drops at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        return drop;
    }

    /**
     * A lightning strike that does no damage; the console shows where it struck.
     */
    public void strikeLightningEffect(Location location) {
        Bukkit.getServer().output("[" + name + "] lightning strikes " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
    }

    /**
     * No renderer: particles draw nothing.
     */
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                              double offsetY, double offsetZ, double extra) {
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                                  double offsetY, double offsetZ, double extra, T data) {
    }

    /**
     * The entities of this world that are not players.
     */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Biome getBiome(int x, int z) {
        Biome set = biomes.get(columnKey(x, z));
        if (set != null) {
            return set;
        }
        return environment == Environment.NORMAL ? Biome.PLAINS
                : environment == Environment.NETHER ? Biome.NETHER_WASTES : Biome.THE_END;
    }

    public void setBiome(int x, int z, Biome biome) {
        biomes.put(columnKey(x, z), biome);
    }

    /**
     * The block set at this position, or the terrain's.
     */
    public Material getType(int x, int y, int z) {
        Material set = types.get(new Pos(x, y, z));
        if (set != null) {
            return set;
        }
        if (y < 0 || y > TOP) {
            return Material.AIR;
        }
        switch (environment) {
            case NETHER:
                return y == 0 ? Material.BEDROCK : Material.NETHERRACK;
            case THE_END:
                return Material.END_STONE;
            default:
                return y == 0 ? Material.BEDROCK : y < 61 ? Material.STONE : y < TOP ? Material.DIRT : Material.GRASS_BLOCK;
        }
    }

    /**
     * Setting a type clears the block data and sign text kept for that position.
     */
    public void setType(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        types.put(pos, type);
        blockData.remove(pos);
        signLines.remove(pos);
        if (y > highestSet && y < MAX_HEIGHT) {
            highestSet = y;
        }
    }

    public BlockData getBlockData(int x, int y, int z) {
        return blockData.get(new Pos(x, y, z));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        setType(x, y, z, data.getMaterial());
        blockData.put(new Pos(x, y, z), data);
    }

    public String[] getSignLines(int x, int y, int z) {
        String[] lines = signLines.get(new Pos(x, y, z));
        return lines == null ? new String[] {"", "", "", ""} : lines.clone();
    }

    public void setSignLines(int x, int y, int z, String[] lines) {
        signLines.put(new Pos(x, y, z), lines.clone());
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
