/*
 * Places, records and looks up multi-floor towers in the world, and keeps each player's floor
 * unlock progress. The constructor reads towers.yml and the plugin config, rebuilds the in-memory
 * tower map and the set of chunks that already hold a tower, then loads progress from
 * Server/player_progress.yml. generateTowers is given a chunk. It rolls the spawn chance, searches
 * up to ten random columns for a flat, clear spot away from other towers and online players,
 * builds the tower through TowerGenerator and appends it to towers.yml. Location lookups map a
 * block to a tower and a floor, and the unlock methods read and save progress per player, with
 * floor 1 as the default.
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
import me.dradaLor.Utils.TowerGenerator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TowerManager {
    private final DradaLor plugin;
    /**
     * Towers keyed by their random UUID string id. loadTowers and generateTowers fill it, and
     * getTowers hands it out live.
     */
    private final Map<String, TowerData> towers;
    /**
     * Chunk origins (the block x and z of the chunk corner, with y 0) that already hold a tower.
     * generateTowers returns early for these, so this manager builds at most one tower per chunk.
     */
    private final Set<Location> generatedTowers;
    /**
     * Per player, maps a tower id to the highest floor the player may enter. A missing entry means
     * floor 1.
     */
    private final Map<UUID, Map<String, Integer>> playerProgress;
    private final Random random;
    /**
     * A percentage from 0 to 100, compared against a roll in generateTowers. A value of 10.0
     * passes about one roll in ten.
     */
    private double towerSpawnChance;
    private int minDistanceBetweenTowers;
    private int minFloors;
    private boolean maxFloorsMatchRealms;
    private boolean towersIndestructible;
    private boolean lockedFloors;
    private int explorationCheckDistance;
    private File towerFile;
    private FileConfiguration towerConfig;

    /**
     * Immutable record of one tower: its id, the ground block chosen for it, its footprint size,
     * its floor height and its floor count, matching one entry in towers.yml.
     */
    public static class TowerData {
        private final String id;
        private final Location location;
        private final int width;
        private final int length;
        private final int floorHeight;
        private final int numberOfFloors;

        public TowerData(String id, Location location, int width, int length, int floorHeight, int numberOfFloors) {
            this.id = id;
            this.location = location;
            this.width = width;
            this.length = length;
            this.floorHeight = floorHeight;
            this.numberOfFloors = numberOfFloors;
        }

        public String getId() {
            return id;
        }

        public Location getLocation() {
            return location;
        }

        public int getWidth() {
            return width;
        }

        public int getLength() {
            return length;
        }

        public int getFloorHeight() {
            return floorHeight;
        }

        public int getNumberOfFloors() {
            return numberOfFloors;
        }
    }

    public TowerManager(DradaLor plugin) {
        this.plugin = plugin;
        this.towers = new HashMap<>();
        this.generatedTowers = new HashSet<>();
        this.playerProgress = new HashMap<>();
        this.random = new Random();

        // setupTowerFile must run first, because it assigns towerConfig and loadTowers reads it.
        setupTowerFile();
        loadConfigValues();
        loadTowers();
        loadPlayerProgress();
    }

    private void setupTowerFile() {
        towerFile = new File(plugin.getDataFolder(), "towers.yml");
        if (!towerFile.exists()) {
            try {
                towerFile.createNewFile();
                towerConfig = YamlConfiguration.loadConfiguration(towerFile);
                towerConfig.set("towers", new ArrayList<>());
                towerConfig.save(towerFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create towers.yml: " + e.getMessage());
            }
        } else {
            towerConfig = YamlConfiguration.loadConfiguration(towerFile);
        }
    }

    private void loadConfigValues() {
        FileConfiguration config = plugin.getConfig();
        towerSpawnChance = config.getDouble("cultivation_towers.spawn_chance", 10.0);
        minDistanceBetweenTowers = config.getInt("cultivation_towers.min_distance_between_towers", 1000);
        minFloors = config.getInt("cultivation_towers.min_floors", 3);
        maxFloorsMatchRealms = config.getBoolean("cultivation_towers.max_floors_match_realms", true);
        towersIndestructible = config.getBoolean("cultivation_towers.indestructible", true);
        lockedFloors = config.getBoolean("cultivation_towers.locked_floors", true);
        explorationCheckDistance = config.getInt("cultivation_towers.exploration_check_distance", 500);

    }

    /**
     * Takes chunk coordinates. Multiplying by 16 gives the chunk's block origin, so chunk (3, -2)
     * starts at block (48, -32).
     */
    public void generateTowers(World world, int chunkX, int chunkZ) {
        Location chunkLocation = new Location(world, chunkX * 16, 0, chunkZ * 16);
        // The chunk key is added only after a tower is built. A chunk whose roll or search failed
        // can therefore roll again on a later call.
        if (generatedTowers.contains(chunkLocation)) return;

        double roll = random.nextDouble() * 100;

        // Up to ten random columns inside the chunk are tried. Each failed try resets
        // towerLocation to null, so its value after the loop alone tells whether a spot was found.
        if (roll <= towerSpawnChance) {
            int maxAttempts = 10;
            Location towerLocation = null;
            for (int attempts = 0; attempts < maxAttempts; attempts++) {
                int x = chunkX * 16 + random.nextInt(16);
                int z = chunkZ * 16 + random.nextInt(16);
                int y = world.getHighestBlockYAt(x, z);

                Block groundBlock = world.getBlockAt(x, y, z);
                // Walks down from the highest block past non-solid blocks and past any block type
                // whose name contains LEAVES or LOG. The tower then sits on the ground under trees
                // rather than on their canopy.
                while (y > 0 && (!groundBlock.isSolid() ||
                        groundBlock.getType().toString().contains("LEAVES") ||
                        groundBlock.getType().toString().contains("LOG"))) {
                    y--;
                    groundBlock = world.getBlockAt(x, y, z);
                }
                // A column that reaches y 0 or ends on a non-solid block is dropped without
                // running the later checks.
                if (y <= 0 || groundBlock.isEmpty() || !groundBlock.isSolid()) {
                    continue;
                }

                towerLocation = new Location(world, x, y, z);
                boolean validLocation = true;
                int towerWidth = TowerGenerator.TOWER_WIDTH;
                int towerLength = TowerGenerator.TOWER_LENGTH;

                // The footprint must be flat ground with 30 blocks of free space above it
                int startX = x - towerWidth / 2;
                int startZ = z - towerLength / 2;
                int endX = x + towerWidth / 2;
                int endZ = z + towerLength / 2;
                int baseY = y;

                for (int checkX = startX; checkX <= endX && validLocation; checkX++) {
                    for (int checkZ = startZ; checkZ <= endZ && validLocation; checkZ++) {
                        // Each footprint column gets the same tree-skipping ground search and must
                        // end exactly at baseY, which is what makes the ground flat.
                        int highestY = world.getHighestBlockYAt(checkX, checkZ);
                        Block checkBlock = world.getBlockAt(checkX, highestY, checkZ);
                        while (highestY > 0 && (!checkBlock.isSolid() ||
                                checkBlock.getType().toString().contains("LEAVES") ||
                                checkBlock.getType().toString().contains("LOG"))) {
                            highestY--;
                            checkBlock = world.getBlockAt(checkX, highestY, checkZ);
                        }
                        if (highestY <= 0 || !checkBlock.isSolid()) {
                            validLocation = false;
                        }
                        if (highestY != baseY) {
                            validLocation = false;
                        }
                        // The block under each ground block must also be solid. This rejects
                        // ground that is a single solid layer over air or liquid.
                        if (highestY > 0) {
                            Block belowBlock = world.getBlockAt(checkX, highestY - 1, checkZ);
                            if (belowBlock.isEmpty() || !belowBlock.isSolid()) {
                                validLocation = false;
                            }
                        }
                        // The thirty blocks above each ground block must be empty. The
                        // validLocation condition in each loop stops the scan at the first
                        // failure.
                        for (int checkY = highestY + 1; checkY <= highestY + 30 && validLocation; checkY++) {
                            Block aboveBlock = world.getBlockAt(checkX, checkY, checkZ);
                            if (!aboveBlock.isEmpty()) {
                                validLocation = false;
                            }
                        }
                    }
                }

                // Location.distance throws when the two worlds differ, so the world is compared
                // first. It is a straight-line distance that includes height, and any tower in the
                // same world closer than minDistanceBetweenTowers rejects the spot.
                for (TowerData existingTower : towers.values()) {
                    Location existingLoc = existingTower.getLocation();
                    if (existingLoc.getWorld().equals(world) && existingLoc.distance(towerLocation) < minDistanceBetweenTowers) {
                        validLocation = false;
                        plugin.getLogger().info("Tower generation failed: Too close to existing tower at " +
                                existingLoc.getBlockX() + ", " + existingLoc.getBlockZ());
                        break;
                    }
                }

                // An online player in the same world within 50 blocks of the spot also rejects it.
                for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
                    Location playerLoc = onlinePlayer.getLocation();
                    if (playerLoc.getWorld().equals(world) && playerLoc.distance(towerLocation) < 50) {
                        validLocation = false;
                        plugin.getLogger().info("Tower generation failed: Too close to player at " +
                                playerLoc.getBlockX() + ", " + playerLoc.getBlockZ());
                        break;
                    }
                }

                if (validLocation) {
                    plugin.getLogger().info("Valid location found for tower at " + x + ", " + z);
                    break;
                }
                towerLocation = null;
            }

            // All ten attempts failed, so nothing is recorded and the chunk stays unmarked.
            if (towerLocation == null) {
                return;
            }

            // The biome test runs only after a spot is found. A biome whose name lacks PLAINS ends
            // the call without trying other columns, while any biome whose name contains PLAINS
            // passes.
            if (!towerLocation.getBlock().getBiome().toString().contains("PLAINS")) {
                plugin.getLogger().info("Tower generation skipped: Not in plains biome at " +
                        towerLocation.getBlockX() + ", " + towerLocation.getBlockZ());
                return;
            }

            // With max_floors_match_realms set, the cap is the number of realms the realm manager
            // returns. Otherwise the cap is read from the config, with 10 as the default.
            int maxFloors = maxFloorsMatchRealms ? plugin.getRealmManager().getAllRealms().size() :
                    plugin.getConfig().getInt("cultivation_towers.max_floors", 10);
            // The range includes both ends: min 3 and max 7 give nextInt(5), which returns 0 to 4,
            // so the tower gets 3 to 7 floors. If the cap is below minFloors, the bound is zero or
            // negative and nextInt throws IllegalArgumentException.
            int numberOfFloors = random.nextInt(maxFloors - minFloors + 1) + minFloors;
            String towerId = UUID.randomUUID().toString();
            TowerData towerData = new TowerData(towerId, towerLocation, TowerGenerator.TOWER_WIDTH,
                    TowerGenerator.TOWER_LENGTH, TowerGenerator.FLOOR_HEIGHT, numberOfFloors);
            // The tower is registered in memory before its blocks are placed, and written to disk
            // after.
            towers.put(towerId, towerData);
            generatedTowers.add(chunkLocation);

            TowerGenerator.generateTowerAtLocation(towerLocation, numberOfFloors);

            saveTower(towerData);

            // The broadcast text comes from the message manager, with %x%, %y%, %z% and %world%
            // replaced by the tower's block coordinates and world name.
            String message = plugin.getMessageManager().getMessage("tower.tower_generated")
                    .replace("%x%", String.valueOf(towerLocation.getBlockX()))
                    .replace("%y%", String.valueOf(towerLocation.getBlockY()))
                    .replace("%z%", String.valueOf(towerLocation.getBlockZ()))
                    .replace("%world%", towerLocation.getWorld().getName());
            plugin.getServer().broadcastMessage(message);
        }
    }

    /**
     * Reads the current list, appends one entry and rewrites the whole towers.yml, so each new
     * tower costs a full file save. The location is flattened to "world,x,y,z" with double
     * coordinates, the format that loadTowers splits.
     */
    private void saveTower(TowerData tower) {
        List<Map<?, ?>> towerList = towerConfig.getMapList("towers");
        Map<String, Object> towerData = new HashMap<>();
        towerData.put("id", tower.getId());
        towerData.put("location", tower.getLocation().getWorld().getName() + "," +
                tower.getLocation().getX() + "," +
                tower.getLocation().getY() + "," +
                tower.getLocation().getZ());
        towerData.put("width", tower.getWidth());
        towerData.put("length", tower.getLength());
        towerData.put("floor_height", tower.getFloorHeight());
        towerData.put("number_of_floors", tower.getNumberOfFloors());
        towerList.add(towerData);
        towerConfig.set("towers", towerList);
        try {
            towerConfig.save(towerFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save tower data: " + e.getMessage());
        }
    }

    /**
     * Rebuilds towers and generatedTowers from towers.yml. An entry is skipped without a message
     * if its location string is missing, does not split into exactly four comma-separated parts,
     * or names a world the server lacks. A world name containing a comma therefore never loads.
     */
    private void loadTowers() {
        List<Map<?, ?>> towerList = towerConfig.getMapList("towers");
        for (Map<?, ?> towerData : towerList) {
            String id = (String) towerData.get("id");
            String locationStr = (String) towerData.get("location");
            // Numeric fields are cast straight to Integer, the type saveTower wrote them as.
            int width = (Integer) towerData.get("width");
            int length = (Integer) towerData.get("length");
            int floorHeight = (Integer) towerData.get("floor_height");
            int numberOfFloors = (Integer) towerData.get("number_of_floors");

            if (locationStr != null) {
                String[] locParts = locationStr.split(",");
                if (locParts.length == 4) {
                    World world = plugin.getServer().getWorld(locParts[0]);
                    if (world != null) {
                        // Double.parseDouble throws NumberFormatException, a subclass of
                        // IllegalArgumentException. A bad coordinate therefore logs a warning and
                        // skips only that entry.
                        try {
                            double x = Double.parseDouble(locParts[1]);
                            double y = Double.parseDouble(locParts[2]);
                            double z = Double.parseDouble(locParts[3]);
                            Location location = new Location(world, x, y, z);
                            towers.put(id, new TowerData(id, location, width, length, floorHeight, numberOfFloors));
                            // Recomputes the chunk origin from the block position, and Math.floor
                            // handles negative coordinates. For x = -5, floor(-0.3125) = -1 gives
                            // origin -16, which matches chunkX * 16 in generateTowers.
                            generatedTowers.add(new Location(world, (int) Math.floor(x / 16) * 16, 0, (int) Math.floor(z / 16) * 16));
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Failed to load tower location: " + locationStr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads each top-level key as a player UUID, and its child keys as tower ids mapped to an
     * unlocked floor. getInt returns 1 when a value is not an integer. If the file is missing,
     * nothing loads, and keys that are not UUIDs are logged and skipped.
     */
    private void loadPlayerProgress() {
        // Player progress is stored in the Server subfolder of the data folder
        File serverFolder = new File(plugin.getDataFolder(),"Server");

        // Create the Server folder if it does not exist yet
        if (!serverFolder.exists()){
            serverFolder.mkdirs();
        }
        File progressFile = new File(serverFolder, "player_progress.yml");
        if (!progressFile.exists()) return;

        FileConfiguration progressConfig = YamlConfiguration.loadConfiguration(progressFile);
        for (String playerIdStr : progressConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(playerIdStr);
                Map<String, Integer> towerProgress = new HashMap<>();
                ConfigurationSection playerSection = progressConfig.getConfigurationSection(playerIdStr);
                if (playerSection != null) {
                    for (String towerId : playerSection.getKeys(false)) {
                        int unlockedFloor = playerSection.getInt(towerId, 1);
                        towerProgress.put(towerId, unlockedFloor);
                    }
                }
                playerProgress.put(playerId, towerProgress);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in player_progress.yml: " + playerIdStr);
            }
        }
    }

    public TowerData getTowerById(String id) {
        return towers.get(id);
    }

    /**
     * Scans every tower and returns the first whose box contains the location, or null if none
     * does. The box starts at the stored location as its low corner and extends by width, length,
     * and floorHeight times the floor count. Lower bounds are inclusive and upper bounds
     * exclusive, so a tower at x 100 with width 15 covers block x 98 through 116.
     */
    public TowerData getTowerAtLocation(Location location) {
        for (TowerData tower : towers.values()) {
            Location towerLoc = tower.getLocation();
            // Tower bounds extended by a 2 block margin on each side
            if (towerLoc.getWorld().equals(location.getWorld()) &&
                    // Width Condition
                    towerLoc.getBlockX() - 2 <= location.getBlockX() && location.getBlockX() < towerLoc.getBlockX() + tower.getWidth() + 2 &&
                    // Length Condition
                    towerLoc.getBlockZ() - 2 <= location.getBlockZ() && location.getBlockZ() < towerLoc.getBlockZ() + tower.getLength() + 2 &&
                    // Height Condition
                    towerLoc.getBlockY() - 2 <= location.getBlockY() && location.getBlockY() < towerLoc.getBlockY() + tower.getFloorHeight() * tower.getNumberOfFloors() + 2) {
                return tower;
            }
        }
        return null;
    }

    /**
     * Returns -1 for a null tower, and otherwise a floor numbered from 1.
     */
    public int getFloorNumber(Location location, TowerData tower) {
        if (tower == null) return -1;
        // Height above the tower base divided by the floor height
        int relativeY = location.getBlockY() - tower.getLocation().getBlockY();
        // With a floor height of 5, a block 12 above the base gives 12/5 + 1 = 3. Java division
        // truncates toward zero, so blocks 1 to 4 below the base still report floor 1.
        return (relativeY / tower.getFloorHeight()) + 1;
    }

    public boolean isTowerIndestructible() {
        return towersIndestructible;
    }

    public boolean areFloorsLocked() {
        return lockedFloors;
    }

    /**
     * Falls back to floor 1 when the player or the tower has no entry, and adds nothing to
     * playerProgress.
     */
    public int getUnlockedFloor(Player player, String towerId) {
        return playerProgress.getOrDefault(player.getUniqueId(), new HashMap<>()).getOrDefault(towerId, 1);
    }

    /**
     * Advances only when currentFloor is at or above the player's highest unlocked floor. With
     * floor 3 unlocked, finishing floor 3 unlocks 4, finishing floor 2 changes nothing, and
     * finishing floor 5 jumps to 6. A first-time player's new map is stored, and then only that
     * player is written to disk.
     */
    public void unlockNextFloor(Player player, String towerId, int currentFloor) {
        UUID playerId = player.getUniqueId();
        Map<String, Integer> playerTowerProgress = playerProgress.getOrDefault(playerId, new HashMap<>());
        int currentUnlocked = playerTowerProgress.getOrDefault(towerId, 1);
        if (currentFloor >= currentUnlocked) {
            playerTowerProgress.put(towerId, currentFloor + 1);
            playerProgress.put(playerId, playerTowerProgress);
            savePlayerProgress(playerId, playerTowerProgress);
        }
    }

    /**
     * Reloads player_progress.yml from disk and replaces only this player's section with a copy of
     * their map, so other players' saved entries are kept. A missing file loads as empty, and the
     * save creates it.
     */
    private void savePlayerProgress(UUID playerId, Map<String, Integer> towerProgress) {

        // Player progress is stored in the Server subfolder of the data folder
        File serverFolder = new File(plugin.getDataFolder(),"Server");

        // Create the Server folder if it does not exist yet
        if (!serverFolder.exists()){
            serverFolder.mkdirs();
        }
        File progressFile = new File(serverFolder, "player_progress.yml");

        FileConfiguration progressConfig = YamlConfiguration.loadConfiguration(progressFile);
        Map<String, Integer> progressMap = new HashMap<>(towerProgress);
        progressConfig.set(playerId.toString(), progressMap);
        try {
            progressConfig.save(progressFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player progress: " + e.getMessage());
        }
    }

    /**
     * Returns the live map, so changes made by callers affect lookups and the distance checks
     * during generation.
     */
    public Map<String, TowerData> getTowers() {
        return towers;
    }

    public int getExplorationCheckDistance() {
        return explorationCheckDistance;
    }

    /**
     * Sets every block in the square around center to air, covering width/2 and length/2 on either
     * side, inclusive. It clears from the center's y up to height plus 10 blocks above it.
     */
    private void clearAreaAroundTower(World world, Location center, int width, int length, int height) {
        int startX = center.getBlockX() - width / 2;
        int startZ = center.getBlockZ() - length / 2;
        int startY = center.getBlockY();
        int endX = center.getBlockX() + width / 2;
        int endZ = center.getBlockZ() + length / 2;
        int endY = startY + height + 10; // Additional space for tree/structure removal

        for (int x = startX; x <= endX; x++) {
            for (int z = startZ; z <= endZ; z++) {
                for (int y = startY; y <= endY; y++) {
                    world.getBlockAt(x, y, z).setType(Material.AIR);
                }
            }
        }
    }
}
