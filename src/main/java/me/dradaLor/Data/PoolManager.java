/*
 * Places, tracks and saves circular cultivation pools. Pool types come from the plugin config
 * under cultivation_pools.types. generatePools rolls one type per chunk, searches the chunk for
 * ground, builds the pool with createPool, records it in poolLocations and appends it to
 * spiritual_pool.yml. poolLocations is the shared store read by player checks, nearest-pool
 * lookups, saving and a repeating particle task. isPlayerInPool, getPlayerPoolType and
 * getPoolBoostMultiplier read a per-player map that only checkPlayerInPool fills, so they report
 * nothing for a player until it has run.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PoolManager {

    private final DradaLor plugin;
    /**
     * Player id to the type of the pool they were last found in. It is filled by checkPlayerInPool
     * and cleared by removePoolEffect, and the boost lookups read it.
     */
    private final HashMap<UUID, PoolType> activePools = new HashMap<>();
    /**
     * Every known pool, keyed by the block above its ground block. Location equality covers world,
     * coordinates, yaw and pitch, so lookups must use keys built the same way.
     */
    private final HashMap<Location, PoolType> poolLocations = new HashMap<>();
    /**
     * Chunk keys of chunks that already received a pool. A chunk is added only when a pool is
     * actually placed.
     */
    private final Set<Location> generatedPools = new HashSet<>();
    /**
     * Pool location a player was last matched to. It is written and removed in step with
     * activePools.
     */
    private final HashMap<UUID, Location> playersInPools = new HashMap<>();
    private final Random random = new Random();

    /**
     * These three limits keep their defaults until loadPoolTypesFromConfig overwrites them from
     * the config.
     */
    private int POOL_RADIUS = 5;
    private int MAX_SEARCH_RADIUS = 1000;
    private int MIN_DISTANCE_BETWEEN_POOLS = 500;
    private final HashMap<String, PoolType> poolTypes = new HashMap<>();

    private File poolFile;
    private FileConfiguration poolConfig;

    public static class PoolType {
        private final String name;
        private final double spawnChance;
        private final int qiBoostPercentage;
        private final String color;
        private final String qiLevel;
        private final String particleColor;

        public PoolType(String name, double spawnChance, int qiBoostPercentage, String color, String qiLevel, String particleColor) {
            this.name = name;
            this.spawnChance = spawnChance;
            this.qiBoostPercentage = qiBoostPercentage;
            this.color = color;
            this.qiLevel = qiLevel;
            this.particleColor = particleColor;
        }

        public String getName() { return name; }
        public double getSpawnChance() { return spawnChance; }
        public int getQiBoostPercentage() { return qiBoostPercentage; }
        public String getColor() { return color; }
        public String getQiLevel() { return qiLevel; }
        public String getParticleColor() { return particleColor; }
    }

    /**
     * Order matters: the file must be open before loadPools reads it, and types must be loaded
     * before loadPools resolves each saved rarity. The particle task starts last, once
     * poolLocations holds the loaded pools.
     */
    public PoolManager(DradaLor plugin) {
        this.plugin = plugin;
        setupPoolFile();
        loadPoolTypesFromConfig();
        loadPools();
        startParticleTask();
    }

    /**
     * Rebuilds poolTypes from scratch, so a second call drops types removed from the config.
     */
    private void loadPoolTypesFromConfig() {
        FileConfiguration config = plugin.getConfig();
        POOL_RADIUS = config.getInt("cultivation_pools.pool_radius", 5);
        MAX_SEARCH_RADIUS = config.getInt("cultivation_pools.max_search_radius", 1000);
        MIN_DISTANCE_BETWEEN_POOLS = config.getInt("cultivation_pools.min_distance_between_pools", 500);

        poolTypes.clear();
        if (config.contains("cultivation_pools.types")) {
            for (String key : config.getConfigurationSection("cultivation_pools.types").getKeys(false)) {
                String path = "cultivation_pools.types." + key;
                // Type names are stored upper-cased, and loadPools upper-cases saved rarities to
                // match. Keys that differ only in case collapse into one entry.
                String name = key.toUpperCase();
                // A type missing spawn_chance gets 0 and so takes no share of the generation roll.
                double spawnChance = config.getDouble(path + ".spawn_chance", 0.0);
                int qiBoostPercentage = config.getInt(path + ".qi_boost_percentage", 0);
                String color = config.getString(path + ".color", "Unknown");
                String qiLevel = config.getString(path + ".qi_level", "Unknown");
                String particleColor = config.getString(path + ".particle_color", "white");

                poolTypes.put(name, new PoolType(name, spawnChance, qiBoostPercentage, color, qiLevel, particleColor));
            }
        }
    }

    public void generatePools(World world, int chunkX, int chunkZ) {
        // Keyed by the chunk's origin corner at y 0 in that world; the key added once a pool is
        // placed must be built the same way. The set is not restored from the pool file, so after a
        // restart a chunk can be rolled again. The distance check against the loaded pools still
        // keeps any new pool away from them.
        if (generatedPools.contains(new Location(world, chunkX * 16, 0, chunkZ * 16))) {
            return;
        }

        // spawn_chance values act as percentages on one 0–100 roll and are summed in map order.
        // With 60 and 30, about 10% of rolls pick nothing. If the sum passes 100, the types
        // reached after the running total has passed 100 are never chosen. HashMap order decides
        // which types those are.
        double roll = random.nextDouble() * 100;
        // Stays null when the roll lands above the summed chances, and then the chunk gets no pool
        // and is not marked.
        PoolType selectedType = null;

        double cumulativeChance = 0.0;
        for (PoolType type : poolTypes.values()) {
            cumulativeChance += type.getSpawnChance();
            if (roll <= cumulativeChance) {
                selectedType = type;
                break;
            }
        }

        if (selectedType != null) {
            Location poolLocation = null;
            // Up to five random columns in the chunk are tried. For chunkX 2, x ranges over 32 to
            // 47.
            int maxAttempts = 5;

            for (int attempts = 0; attempts < maxAttempts; attempts++) {
                int x = chunkX * 16 + random.nextInt(16);
                int z = chunkZ * 16 + random.nextInt(16);
                int y;

                if (world.getEnvironment() == World.Environment.NETHER) {
                    // Nether search starts between y 60 and 80 inclusive and only scans down to
                    // 60, keeping clear of the roof.
                    y = 60 + random.nextInt(21);

                    // Scan downwards for solid ground with air above and no lava close by
                    for (int testY = y; testY >= 60; testY--) {
                        Block testBlock = world.getBlockAt(x, testY, z);
                        if (!testBlock.isEmpty() && testBlock.isSolid()) {
                            y = testY;
                            
                            boolean hasAirAbove = true;
                            for (int airCheckY = y + 1; airCheckY <= y + 2; airCheckY++) {
                                Block airCheckBlock = world.getBlockAt(x, airCheckY, z);
                                if (!airCheckBlock.isEmpty() && !airCheckBlock.isPassable()) {
                                    hasAirAbove = false;
                                    break;
                                }
                            }

                            if (hasAirAbove) {
                                boolean noLavaNearby = true;
                                for (int lx = -5; lx <= 5 && noLavaNearby; lx++) {
                                    for (int ly = -5; ly <= 5 && noLavaNearby; ly++) {
                                        for (int lz = -5; lz <= 5 && noLavaNearby; lz++) {
                                            // Squared distance 25 or less limits the 11 by 11 by
                                            // 11 cube to a sphere of radius 5.
                                            if ((lx * lx) + (ly * ly) + (lz * lz) <= 25) {
                                                Block checkBlock = world.getBlockAt(x + lx, y + ly, z + lz);
                                                if (checkBlock.getType() == Material.LAVA) {
                                                    noLavaNearby = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                if (noLavaNearby) {
                                    break;
                                }
                                y = testY - 1;
                            } else {
                                y = testY - 1;
                            }
                        }
                    }
                } else {
                    // Outside the Nether, the topmost block of the column is the candidate ground.
                    y = world.getHighestBlockYAt(x, z);
                }

                Block groundBlock = world.getBlockAt(x, y, z);
                // Leaves and logs are rejected by a substring match on the material name, which
                // covers every wood variant.
                if (!groundBlock.isEmpty() && groundBlock.isSolid() &&
                    !groundBlock.getType().toString().contains("LEAVES") &&
                    !groundBlock.getType().toString().contains("LOG")) {

                    // The pool sits one block above the ground block.
                    poolLocation = new Location(world, x, y + 1, z);

                    boolean validLocation = true;
                    // Only pools in the same world count. With the default of 500, a spot 499
                    // blocks from any pool is refused and the next attempt runs.
                    for (Location existingPool : poolLocations.keySet()) {
                        if (existingPool.getWorld().equals(world) &&
                            existingPool.distance(poolLocation) < MIN_DISTANCE_BETWEEN_POOLS) {
                            validLocation = false;
                            break;
                        }
                    }

                    if (validLocation) {
                        break;
                    }
                    poolLocation = null;
                }
            }

            // If all five attempts fail, nothing is stored and the chunk stays unmarked, so a
            // later call for it rolls again.
            if (poolLocation != null) {
                createPool(poolLocation, selectedType);
                poolLocations.put(poolLocation, selectedType);
                // Built exactly like the lookup key at the top of this method, so the chunk is
                // skipped from now on.
                generatedPools.add(new Location(world, chunkX * 16, 0, chunkZ * 16));

                // Appended to the file right away, so the pool survives a restart even if
                // saveAllPools never runs.
                savePool(poolLocation, selectedType);
            }
        }
    }

    /**
     * Builds the pool around the given block. Runs both for new pools and for every pool loaded at
     * startup, so saved pools are rewritten in place each load.
     */
    private void createPool(Location location, PoolType type) {
        World world = location.getWorld();
        if (world == null) return;

        // A fixed size, separate from POOL_RADIUS, which only sets how close a player must be to
        // count as inside.
        int radius = 3;
        int borderRadius = radius + 1;

        for (int x = -borderRadius; x <= borderRadius; x++) {
            for (int z = -borderRadius; z <= borderRadius; z++) {
                // The layer below becomes a stone disc of radius 4, so the liquid above has a
                // floor.
                if (x * x + z * z <= borderRadius * borderRadius) {
                    Block groundBlock = world.getBlockAt(
                            location.getBlockX() + x,
                            location.getBlockY() - 1,
                            location.getBlockZ() + z
                    );
                    groundBlock.setType(Material.STONE);
                }
            }
        }

        Material liquidType = world.getEnvironment() == World.Environment.NETHER
                ? Material.LAVA
                : Material.WATER;

        for (int x = -borderRadius; x <= borderRadius; x++) {
            for (int z = -borderRadius; z <= borderRadius; z++) {
                // At pool level, squared distance 9 or less holds liquid and 10 to 16 holds the
                // brick rim. For example, (3,0) gives 9 and is liquid, (3,1) gives 10 and (4,0)
                // gives 16, both rim.
                if (x * x + z * z <= radius * radius) {
                    Block block = world.getBlockAt(
                            location.getBlockX() + x,
                            location.getBlockY(),
                            location.getBlockZ() + z
                    );
                    block.setType(liquidType);
                } else if (x * x + z * z <= borderRadius * borderRadius) {
                    Block borderBlock = world.getBlockAt(
                            location.getBlockX() + x,
                            location.getBlockY(),
                            location.getBlockZ() + z
                    );
                    borderBlock.setType(Material.MOSSY_STONE_BRICKS);
                }
            }
        }

        spawnParticles(location, type);
    }

    public void checkPlayerInPool(Player player) {
        Location location = player.getLocation();

        // A meditating player's check point is raised by 2 before the distance test.
        if (plugin.getQiManager().isMeditating(player)) {
            location.setY(location.getY() + 2);
        }

        for (Location poolLocation : poolLocations.keySet()) {
            // Squared distances avoid a square root. With POOL_RADIUS 5 the limit is 25. The first
            // pool in map order that matches wins.
            if (location.getWorld().equals(poolLocation.getWorld()) &&
                location.distanceSquared(poolLocation) <= POOL_RADIUS * POOL_RADIUS) {

                playersInPools.put(player.getUniqueId(), poolLocation);
                activePools.put(player.getUniqueId(), poolLocations.get(poolLocation));
                applyPoolEffect(player, poolLocations.get(poolLocation));
                return;
            }
        }

        // No pool is in range, so both per-player maps are cleared for this player.
        playersInPools.remove(player.getUniqueId());
        removePoolEffect(player);
    }

    private void applyPoolEffect(Player player, PoolType type) {
    }

    private void removePoolEffect(Player player) {
        activePools.remove(player.getUniqueId());
    }

    public PoolType getPlayerPoolType(Player player) {
        return activePools.get(player.getUniqueId());
    }

    public boolean isPlayerInPool(Player player) {
        return activePools.containsKey(player.getUniqueId());
    }

    /**
     * Returns the closest pool in the player's world that is at most MAX_SEARCH_RADIUS away, or
     * null if there is none.
     */
    public Location findNearestPool(Player player) {
        Location playerLoc = player.getLocation();
        World playerWorld = playerLoc.getWorld();
        Location nearestPool = null;
        double minDistance = Double.MAX_VALUE;

        for (Location poolLoc : poolLocations.keySet()) {
            if (poolLoc.getWorld().equals(playerWorld)) {
                double distance = poolLoc.distance(playerLoc);
                if (distance < minDistance && distance <= MAX_SEARCH_RADIUS) {
                    minDistance = distance;
                    nearestPool = poolLoc;
                }
            }
        }

        return nearestPool;
    }

    private void spawnParticles(Location location, PoolType type) {
        World world = location.getWorld();
        if (world == null) return;

        // Particle count grows with the boost. A 150% boost gives 10, 200% or more gives 20, and
        // below 100% gives 5.
        int particleCount = 5;
        if (type.getQiBoostPercentage() >= 200) {
            particleCount = 20;
        } else if (type.getQiBoostPercentage() >= 100) {
            particleCount = 10;
        }

        for (int i = 0; i < particleCount; i++) {
            // Smoke is scattered within 1.5 blocks horizontally and up to 1.5 blocks above the
            // pool point.
            double offsetX = random.nextDouble() * 3 - 1.5;
            double offsetY = random.nextDouble() * 1.5;
            double offsetZ = random.nextDouble() * 3 - 1.5;

            world.spawnParticle(
                    Particle.CAMPFIRE_COSY_SMOKE,
                    location.getX() + offsetX,
                    location.getY() + offsetY,
                    location.getZ() + offsetZ,
                    1,
                    0, 0, 0,
                    0.05
            );
        }

        String particleColorName = type.getParticleColor();
        FileConfiguration config = plugin.getConfig();
        // The type's particle_color names an entry under cultivation_pools.particle_colors. This
        // is read from the config on every call, so changes made while the server runs apply on
        // the next tick of the task.
        String path = "cultivation_pools.particle_colors." + particleColorName;
        List<Double> colorValues = config.getDoubleList(path + ".color");
        double scale = config.getDouble(path + ".scale", 1.0);

        // Dust is drawn only when the entry holds exactly three numbers. Each is read as a 0 to 1
        // fraction and scaled to 0 to 255, so 0.5 becomes 127 after truncation.
        if (colorValues.size() == 3) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = random.nextDouble() * 3 - 1.5;
                double offsetY = random.nextDouble() * 1.5;
                double offsetZ = random.nextDouble() * 3 - 1.5;

                Particle.DustOptions dustOptions = new Particle.DustOptions(
                        Color.fromRGB(
                                (int) (colorValues.get(0) * 255),
                                (int) (colorValues.get(1) * 255),
                                (int) (colorValues.get(2) * 255)
                        ),
                        (float) scale
                );

                world.spawnParticle(
                        Particle.DUST,
                        location.getX() + offsetX,
                        location.getY() + offsetY + 1,
                        location.getZ() + offsetZ,
                        1, 0, 0, 0,
                        0,
                        dustOptions
                );
            }
        }
    }

    /**
     * Repeats with no start delay every 10 server ticks, which is twice a second at the normal 20
     * ticks per second. It runs on the main thread, where poolLocations is also changed.
     */
    private void startParticleTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Location location : poolLocations.keySet()) {
                    PoolType type = poolLocations.get(location);
                    spawnParticles(location, type);
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private void setupPoolFile() {
        poolFile = new File(plugin.getDataFolder(), "spiritual_pool.yml");
        if (!poolFile.exists()) {
            // On first run the bundled default file is copied out without overwriting.
            plugin.saveResource("spiritual_pool.yml", false);
        }
        poolConfig = YamlConfiguration.loadConfiguration(poolFile);
    }

    private void loadPools() {
        // Each entry holds a location string "world,x,y,z" and a rarity name.
        List<Map<?, ?>> poolList = poolConfig.getMapList("pools");
        for (Map<?, ?> poolData : poolList) {
            String locationStr = (String) poolData.get("location");
            String rarityStr = (String) poolData.get("rarity");

            if (locationStr != null && rarityStr != null) {
                String[] locParts = locationStr.split(",");
                // A world name containing a comma splits into more than four parts, and that entry
                // is skipped without a warning. The same happens for a world that is not loaded.
                if (locParts.length == 4) {
                    World world = plugin.getServer().getWorld(locParts[0]);
                    if (world != null) {
                        try {
                            double x = Double.parseDouble(locParts[1]);
                            double y = Double.parseDouble(locParts[2]);
                            double z = Double.parseDouble(locParts[3]);
                            Location location = new Location(world, x, y, z);

                            PoolType type = poolTypes.get(rarityStr.toUpperCase());
                            if (type != null) {
                                poolLocations.put(location, type);
                                createPool(location, type);
                            } else {
                                plugin.getLogger().warning("Unknown pool type: " + rarityStr);
                            }
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Failed to load pool location: " + locationStr);
                        }
                    }
                }
            }
        }
    }

    private void savePool(Location location, PoolType type) {
        // Reads the current list, appends one entry and rewrites the whole file. Each new pool
        // therefore costs a full save.
        List<Map<?, ?>> poolList = poolConfig.getMapList("pools");
        Map<String, String> poolData = new HashMap<>();
        // Coordinates are written as doubles, for example "world,100.0,65.0,-20.0", in the format
        // loadPools splits on commas.
        poolData.put("location", location.getWorld().getName() + "," + location.getX() + "," + location.getY() + "," + location.getZ());
        poolData.put("rarity", type.getName());
        poolList.add(poolData);
        poolConfig.set("pools", poolList);
        try {
            poolConfig.save(poolFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save pool data: " + e.getMessage());
        }
    }

    /**
     * Replaces the file's pool list with the in-memory pools. Entries in the file that are not in
     * poolLocations are dropped.
     */
    public void saveAllPools() {
        List<Map<String, String>> poolList = new ArrayList<>();
        for (Location location : poolLocations.keySet()) {
            PoolType type = poolLocations.get(location);
            Map<String, String> poolData = new HashMap<>();
            poolData.put("location", location.getWorld().getName() + "," + location.getX() + "," +
                    location.getY() + "," + location.getZ());
            poolData.put("rarity", type.getName());
            poolList.add(poolData);
        }
        poolConfig.set("pools", poolList);
        try {
            poolConfig.save(poolFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save all pool data: " + e.getMessage());
        }
    }

    public double getPoolBoostMultiplier(Player player) {
        if (isPlayerInPool(player)) {
            PoolType type = getPlayerPoolType(player);
            // A 150% boost gives 1.0 + 1.5 = 2.5. The value reflects the last checkPlayerInPool
            // call for this player.
            return 1.0 + (type.getQiBoostPercentage() / 100.0);
        }
        return 1.0;
    }
}
