package me.dradaLor.Utils;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Builds a 13 by 13 tower by setting blocks one by one, replacing whatever is there. The roof tip
 * ends at baseY + 6 × floors + 6, for example baseY + 24 with three floors.
 */
public class TowerGenerator {

    private static final int MIN_FLOORS = 3;
    private static final int MAX_FLOORS = 10;
    public static final int FLOOR_HEIGHT = 6; // Height between floors
    /**
     * Width and length are odd, so width / 2 = 6 is a true centre. The entrance spans offsets 5 to
     * 7, its log sides sit at 4 and 8, and the glowstone at 6, 6.
     */
    public static final int TOWER_WIDTH = 13;
    public static final int TOWER_LENGTH = 13;

    /**
     * Generates a Xianxia-style tower at the player's location.
     */
    public static void generateTower(Player player) {
        Location location = player.getLocation();
        World world = location.getWorld();
        // A fresh Random is made per call, and nextInt(8) + 3 gives 3 to 10 floors inclusive.
        Random random = new Random();
        
        // Generate random number of floors
        int numFloors = random.nextInt(MAX_FLOORS - MIN_FLOORS + 1) + MIN_FLOORS;
        
        // Build tower
        buildTower(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), numFloors);
        
        player.sendMessage("Generated a Xianxia-style tower with " + numFloors + " floors at your location.");
    }
    
    /**
     * Generates a Xianxia-style tower at the specified location.
     */
    public static void generateTowerAtLocation(Location location, int numberOfFloors) {
        // Unlike generateTower, this checks the biome and sends no message, so a block whose biome
        // name lacks PLAINS is skipped silently. Zero or fewer floors still clears the buffer zone
        // but builds nothing.
        World world = location.getWorld();
        
        // Check if biome is plains before generating
        if (!location.getBlock().getBiome().toString().contains("PLAINS")) {
            return; // Don't generate if not in plains biome
        }
        
        buildTower(world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), numberOfFloors);
    }
    
    /**
     * The base height comes from scanning the single column at startX, startZ, and the rest of the
     * footprint is not measured. The buffer zone is cleared before any floor is placed, since
     * clearing later would erase them.
     */
    private static void buildTower(World world, int startX, int startY, int startZ, int numFloors) {
        // Tower dimensions
        int width = TOWER_WIDTH;
        int length = TOWER_LENGTH;
        
        // Find appropriate Y-level (on ground or just above water)
        int highestY = world.getHighestBlockYAt(startX, startZ);
        int groundY = highestY;
        boolean isUnderWater = false;
        
        // Scan down for water or solid ground, skipping leaves and logs
        for (; groundY > 0; groundY--) {
            // Going down from the column top, the scan stops at the first material whose name
            // contains WATER, or at the first solid block that is not leaves or a log. If nothing
            // matches, groundY ends at 0, and y 0 itself is never examined.
            Material blockType = world.getBlockAt(startX, groundY, startZ).getType();
            if (blockType.toString().contains("WATER")) {
                isUnderWater = true;
                break;
            } else if (blockType.isSolid() && !blockType.toString().contains("LEAVES") && !blockType.toString().contains("LOG")) {
                break;
            }
        }
        
        // Set base level
        int baseY;
        // After a water stop the base goes one above the column top, not one above the water block
        // found. On land it goes one above the ground found, beneath any trees, which the buffer
        // zone then clears.
        if (isUnderWater) {
            // Place tower 1 block above the highest block
            baseY = highestY + 1;
        } else {
            // Place tower 1 block above ground level
            baseY = groundY + 1;
        }
        
        // The flatness result is not used to cancel generation
        isAreaFlat(world, startX, startZ, width, length, groundY);
        
        // Create air buffer zone (3 blocks around, 50 blocks high or up to the roof tip)
        buildBufferZone(world, startX, baseY, startZ, width, length, numFloors);
        
        // Build multiple floors
        for (int floor = 0; floor < numFloors; floor++) {
            // Floors stack without a gap. Each starts right above the previous top plank row, the
            // row where that floor's balcony ring sits outside the walls.
            int floorY = baseY + (floor * FLOOR_HEIGHT);
            
            // Create walls with an open entrance
            buildWalls(world, startX, floorY, startZ, width, length, FLOOR_HEIGHT, floor == 0);
            
            // Create floor (with wooden paneling)
            buildFloor(world, startX, floorY, startZ, width, length, Material.ACACIA_PLANKS);
            
            // For the top floor, add traditional Chinese roof
            if (floor == numFloors - 1) {
                buildPagodaRoof(world, startX, floorY + FLOOR_HEIGHT - 1, startZ, width, length);
            }
            
            // Add external stairs and slabs around the top of each floor
            addExternalStairsAndSlabs(world, startX, floorY + FLOOR_HEIGHT - 1, startZ, width, length);
        }
    }
    
    private static void buildWalls(World world, int startX, int startY, int startZ, int width, int length, int height, boolean isGroundFloor) {
        // Traditional Chinese pagoda walls are lighter colored with wooden frames
        Material wallMaterial = Material.BONE_BLOCK; // Light colored base like traditional Chinese walls
        Material pillarMaterial = Material.STRIPPED_ACACIA_LOG; // Wooden corner pillars
        Material entranceSideMaterial = Material.STRIPPED_ACACIA_LOG; // Wooden sides for entrance
        
        // Build walls
        for (int y = startY; y < startY + height; y++) {
            // Front and back walls, with the entrance in the middle of the front wall
            for (int x = startX; x < startX + width; x++) {
                // Rows startY to startY + 3 at the three centre columns become air, replacing the
                // bottom plank row there too. The log columns either side run the full height,
                // plank rows included.
                Material wallToUse = (y == startY || y == startY + height - 1) ? Material.ACACIA_PLANKS : wallMaterial;
                
                // Check if this is the entrance position on the front wall (every floor)
                if (y >= startY && y < startY + 4 && 
                    x >= startX + (width/2) - 1 && x <= startX + (width/2) + 1) {
                    // Black out the entrance with air
                    world.getBlockAt(x, y, startZ).setType(Material.AIR);
                } else if (y >= startY && y < startY + height && (x == startX + (width/2) - 2 || x == startX + (width/2) + 2)) {
                    // Entrance sides are wooden
                    world.getBlockAt(x, y, startZ).setType(entranceSideMaterial);
                } else {
                    // Rest of the front wall
                    world.getBlockAt(x, y, startZ).setType(wallToUse);
                }
                
                // Back wall
                world.getBlockAt(x, y, startZ + length - 1).setType(wallToUse);
            }
            
            // East and West walls (directly connected)
            for (int z = startZ; z < startZ + length; z++) {
                Material wallToUse = (y == startY || y == startY + height - 1) ? Material.ACACIA_PLANKS : wallMaterial;
                // West wall
                world.getBlockAt(startX, y, z).setType(wallToUse);
                // East wall  
                world.getBlockAt(startX + width - 1, y, z).setType(wallToUse);
            }
            
            // Add wooden pillars at the corners
            for (int pillarY = startY; pillarY < startY + height; pillarY++) {
                // Front corners
                world.getBlockAt(startX, pillarY, startZ).setType(pillarMaterial);
                // These pillar writes come after both wall loops, so logs replace the plank or
                // bone already placed at each corner.
                world.getBlockAt(startX + width - 1, pillarY, startZ).setType(pillarMaterial);
                
                // Back corners
                world.getBlockAt(startX, pillarY, startZ + length - 1).setType(pillarMaterial);
                world.getBlockAt(startX + width - 1, pillarY, startZ + length - 1).setType(pillarMaterial);
            }
        }
    }
    
    /**
     * Covers the whole 13 by 13 layer at startY except the four corners. Border cells become bone,
     * the interior gets the given material, and glowstone goes at offset 6, 6.
     */
    private static void buildFloor(World world, int startX, int startY, int startZ, int width, int length, Material material) {
        for (int x = startX; x < startX + width; x++) {
            for (int z = startZ; z < startZ + length; z++) {
                // Corners are left to the wall pillars
                if ((x == startX && z == startZ) ||
                    (x == startX + width - 1 && z == startZ) ||
                    (x == startX && z == startZ + length - 1) ||
                    (x == startX + width - 1 && z == startZ + length - 1)) {
                    continue;
                }
                // This runs after buildWalls on the same row, so the border replaces the wall's
                // bottom plank row and the air at the foot of the entrance. That leaves an opening
                // 3 wide and 3 high above the floor.
                if (x == startX || x == startX + width - 1 || z == startZ || z == startZ + length - 1) {
                    // Border floors as bone blocks
                    world.getBlockAt(x, startY, z).setType(Material.BONE_BLOCK);
                } else if (x == startX + (width/2) && z == startZ + (length/2)) {
                    // Light source in the middle
                    world.getBlockAt(x, startY, z).setType(Material.GLOWSTONE);
                } else {
                    world.getBlockAt(x, startY, z).setType(material);
                }
            }
        }
    }
    
    /**
     * roofHeight = 13 / 2 = 6 rings, 13 down to 3 wide at insets 0 to 5, each one row higher from
     * startY + 1. Only outlines are placed, so the top ring's centre stays open below the tip slab
     * at startY + 7.
     */
    private static void buildPagodaRoof(World world, int startX, int startY, int startZ, int width, int length) {
        Material roofMaterial = Material.DARK_PRISMARINE_STAIRS;
        Material roofSlabMaterial = Material.DARK_PRISMARINE_SLAB;
        
        // Calculate the height of the pagoda roof (sloping down from ridge to edge)
        int roofHeight = Math.min(width, length) / 2;
        
        // Create a shrinking square for each level to form the pagoda roof shape
        // Start with slightly larger dimensions and each level shrinks by 2 blocks (1 block on each side)
        int currentWidth = width + 2;  // Start larger
        int currentLength = length + 2;  // Start larger
        
        for (int level = 0; level < roofHeight; level++) {
            int currentY = startY + level + 1;  // Start one level above the top floor
            int offset = level;  // How much to inset each layer
            
            // Reduce dimensions for this level
            currentWidth -= 2;  // Each level is 2 blocks narrower (1 block on each side)
            currentLength -= 2; // Each level is 2 blocks shorter (1 block front/back)
            
            // Don't create levels that are too small
            if (currentWidth <= 0 || currentLength <= 0) break;
            
            // North side: stairs facing SOUTH
            for (int x = startX + offset; x < startX + offset + currentWidth; x++) {
                setStairSafely(world, x, currentY, startZ + offset, roofMaterial, BlockFace.SOUTH);
            }
            
            // South side: stairs facing NORTH
            for (int x = startX + offset; x < startX + offset + currentWidth; x++) {
                setStairSafely(world, x, currentY, startZ + offset + currentLength - 1, roofMaterial, BlockFace.NORTH);
            }
            
            // West side: stairs facing EAST
            for (int z = startZ + offset; z < startZ + offset + currentLength; z++) {
                setStairSafely(world, startX + offset, currentY, z, roofMaterial, BlockFace.EAST);
            }
            
            // East side: stairs facing WEST
            for (int z = startZ + offset; z < startZ + offset + currentLength; z++) {
                setStairSafely(world, startX + offset + currentWidth - 1, currentY, z, roofMaterial, BlockFace.WEST);
            }
            
            // Replace the corner stairs with bottom slabs
            if (currentWidth > 0 && currentLength > 0) {
                // Each corner cell gets stairs from two side loops, and this slab, written last,
                // replaces them.
                setSlabHalf(world, startX + offset, currentY, startZ + offset, roofSlabMaterial, "BOTTOM");
                setSlabHalf(world, startX + offset + currentWidth - 1, currentY, startZ + offset, roofSlabMaterial, "BOTTOM");
                setSlabHalf(world, startX + offset, currentY, startZ + offset + currentLength - 1, roofSlabMaterial, "BOTTOM");
                setSlabHalf(world, startX + offset + currentWidth - 1, currentY, startZ + offset + currentLength - 1, roofSlabMaterial, "BOTTOM");
            }
        }
        
        // Add a final level for the top point with a single slab
        int finalY = startY + roofHeight + 1;
        int centerX = startX + width / 2;
        int centerZ = startZ + length / 2;
        
        // Place a dark prismarine slab at the top point
        setSlabHalf(world, centerX, finalY, centerZ, roofSlabMaterial, "BOTTOM");
    }
    
    // Add external stairs and slabs around all four sides of a floor
    private static void addExternalStairsAndSlabs(World world, int startX, int startY, int startZ, int width, int length) {
        // Lays a ring of inward-facing bottom stairs one block outside the walls and a ring of
        // slabs two blocks out, all at startY. Both rings lie inside the 3-block buffer margin.
        Material stairMaterial = Material.DARK_PRISMARINE_STAIRS;
        Material slabMaterial = Material.DARK_PRISMARINE_SLAB;
        Material blockMaterial = Material.DARK_PRISMARINE;
        
        // Create external stairs on the NORTH side
        for (int x = startX; x < startX + width; x++) {
            // Place stairs facing SOUTH (pointing toward the tower)
            Block stairBlock = world.getBlockAt(x, startY, startZ - 1);
            stairBlock.setType(stairMaterial);
            
            // Set stair orientation safely
            try {
                // These are the same steps as setStairSafely, and any exception leaves the stair
                // already placed in its default state.
                org.bukkit.block.data.BlockData stairData = stairBlock.getBlockData();
                if (stairData instanceof org.bukkit.block.data.Directional) {
                    org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) stairData;
                    dir.setFacing(BlockFace.SOUTH);
                }
                if (stairData instanceof org.bukkit.block.data.type.Stairs) {
                    org.bukkit.block.data.type.Stairs stairs = (org.bukkit.block.data.type.Stairs) stairData;
                    stairs.setHalf(org.bukkit.block.data.Bisected.Half.BOTTOM);
                }
                stairBlock.setBlockData(stairData);
            } catch (Exception e) {
                // Fallback - just set the block type
            }
            
            // Slab beyond the stair
            world.getBlockAt(x, startY, startZ - 2).setType(slabMaterial);
        }
        
        // Create external stairs on the SOUTH side
        for (int x = startX; x < startX + width; x++) {
            // Place stairs facing NORTH (pointing toward the tower)
            Block stairBlock = world.getBlockAt(x, startY, startZ + length);
            stairBlock.setType(stairMaterial);
            
            // Set stair orientation safely
            try {
                org.bukkit.block.data.BlockData stairData = stairBlock.getBlockData();
                if (stairData instanceof org.bukkit.block.data.Directional) {
                    org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) stairData;
                    dir.setFacing(BlockFace.NORTH);
                }
                if (stairData instanceof org.bukkit.block.data.type.Stairs) {
                    org.bukkit.block.data.type.Stairs stairs = (org.bukkit.block.data.type.Stairs) stairData;
                    stairs.setHalf(org.bukkit.block.data.Bisected.Half.BOTTOM);
                }
                stairBlock.setBlockData(stairData);
            } catch (Exception e) {
                // Fallback - just set the block type
            }
            
            // Slab beyond the stair
            world.getBlockAt(x, startY, startZ + length + 1).setType(slabMaterial);
        }
        
        // Create external stairs on the WEST side
        for (int z = startZ; z < startZ + length; z++) {
            // Place stairs facing EAST (pointing toward the tower)
            Block stairBlock = world.getBlockAt(startX - 1, startY, z);
            stairBlock.setType(stairMaterial);
            
            // Set stair orientation safely
            try {
                org.bukkit.block.data.BlockData stairData = stairBlock.getBlockData();
                if (stairData instanceof org.bukkit.block.data.Directional) {
                    org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) stairData;
                    dir.setFacing(BlockFace.EAST);
                }
                if (stairData instanceof org.bukkit.block.data.type.Stairs) {
                    org.bukkit.block.data.type.Stairs stairs = (org.bukkit.block.data.type.Stairs) stairData;
                    stairs.setHalf(org.bukkit.block.data.Bisected.Half.BOTTOM);
                }
                stairBlock.setBlockData(stairData);
            } catch (Exception e) {
                // Fallback - just set the block type
            }
            
            // Slab beyond the stair
            world.getBlockAt(startX - 2, startY, z).setType(slabMaterial);
        }
        
        // Create external stairs on the EAST side
        for (int z = startZ; z < startZ + length; z++) {
            // Place stairs facing WEST (pointing toward the tower)
            Block stairBlock = world.getBlockAt(startX + width, startY, z);
            stairBlock.setType(stairMaterial);
            
            // Set stair orientation safely
            try {
                org.bukkit.block.data.BlockData stairData = stairBlock.getBlockData();
                if (stairData instanceof org.bukkit.block.data.Directional) {
                    org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) stairData;
                    dir.setFacing(BlockFace.WEST);
                }
                if (stairData instanceof org.bukkit.block.data.type.Stairs) {
                    org.bukkit.block.data.type.Stairs stairs = (org.bukkit.block.data.type.Stairs) stairData;
                    stairs.setHalf(org.bukkit.block.data.Bisected.Half.BOTTOM);
                }
                stairBlock.setBlockData(stairData);
            } catch (Exception e) {
                // Fallback - just set the block type
            }
            
            // Slab beyond the stair
            world.getBlockAt(startX + width + 1, startY, z).setType(slabMaterial);
        }
        
        // Add angled corner slabs at the outer corners of the balcony
        
        // Northwest corner supports
        world.getBlockAt(startX - 1, startY, startZ - 1).setType(blockMaterial);
        // The side loops stop at the footprint edge, so each outer 2 by 2 corner is filled here.
        // It gets a full block on the inner diagonal, top slabs beside it, and this slab one row
        // above the outer diagonal, whose own cell is not set.
        world.getBlockAt(startX - 2, startY + 1, startZ - 2).setType(slabMaterial);
        // Add angled slabs to form a mini roof
        setSlabHalf(world, startX - 1, startY, startZ - 2, slabMaterial, "TOP");
        setSlabHalf(world, startX - 2, startY, startZ - 1, slabMaterial, "TOP");
        
        // Northeast corner supports
        world.getBlockAt(startX + width, startY, startZ - 1).setType(blockMaterial);
        world.getBlockAt(startX + width + 1, startY + 1, startZ - 2).setType(slabMaterial);
        // Add angled slabs to form a mini roof
        setSlabHalf(world, startX + width, startY, startZ - 2, slabMaterial, "TOP");
        setSlabHalf(world, startX + width + 1, startY, startZ - 1, slabMaterial, "TOP");
        
        // Southwest corner supports
        world.getBlockAt(startX - 1, startY, startZ + length).setType(blockMaterial);
        world.getBlockAt(startX - 2, startY + 1, startZ + length + 1).setType(slabMaterial);
        // Add angled slabs to form a mini roof
        setSlabHalf(world, startX - 1, startY, startZ + length + 1, slabMaterial, "TOP");
        setSlabHalf(world, startX - 2, startY, startZ + length, slabMaterial, "TOP");
        
        // Southeast corner supports
        world.getBlockAt(startX + width, startY, startZ + length).setType(blockMaterial);
        world.getBlockAt(startX + width + 1, startY + 1, startZ + length + 1).setType(slabMaterial);
        // Add angled slabs to form a mini roof
        setSlabHalf(world, startX + width, startY, startZ + length + 1, slabMaterial, "TOP");
        setSlabHalf(world, startX + width + 1, startY, startZ + length, slabMaterial, "TOP");
    }
    
    // Helper method to set slab halves (top/bottom) with proper error handling
    private static void setSlabHalf(World world, int x, int y, int z, Material material, String half) {
        // Any half other than "TOP" gives a bottom slab. A null half throws inside the try and is
        // swallowed like any failure, leaving the default state from setType.
        Block block = world.getBlockAt(x, y, z);
        block.setType(material);
        
        try {
            org.bukkit.block.data.BlockData blockData = block.getBlockData();
            if (blockData instanceof org.bukkit.block.data.type.Slab) {
                org.bukkit.block.data.type.Slab slabData = (org.bukkit.block.data.type.Slab) blockData;
                slabData.setType(half.equals("TOP") ? org.bukkit.block.data.type.Slab.Type.TOP : org.bukkit.block.data.type.Slab.Type.BOTTOM);
            }
            block.setBlockData(blockData);
        } catch (Exception e) {
            // If BlockData manipulation fails, the block is still set as a slab
        }
    }
    
    // Helper method to set stairs orientation with proper error handling
    private static void setStairSafely(World world, int x, int y, int z, Material material, BlockFace facing) {
        // Facing applies only to Directional data and the half only to Stairs, otherwise the data
        // is written back unchanged. Exceptions are swallowed after setType, leaving the default
        // state.
        Block block = world.getBlockAt(x, y, z);
        block.setType(material);
        
        try {
            org.bukkit.block.data.BlockData blockData = block.getBlockData();
            if (blockData instanceof org.bukkit.block.data.Directional) {
                org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) blockData;
                dir.setFacing(facing);
            }
            if (blockData instanceof org.bukkit.block.data.type.Stairs) {
                org.bukkit.block.data.type.Stairs stairs = (org.bukkit.block.data.type.Stairs) blockData;
                // Default to bottom half
                stairs.setHalf(org.bukkit.block.data.Bisected.Half.BOTTOM);
            }
            block.setBlockData(blockData);
        } catch (Exception e) {
            // If BlockData manipulation fails, the block is still set as stairs
        }
    }
    
    /**
     * Clears a zone of air around and above the tower site
     */
    private static void buildBufferZone(World world, int startX, int startY, int startZ, int width, int length, int numFloors) {
        // Clears 19 by 19 columns, from 3 before to 3 past the footprint, for 50 rows from startY,
        // which is 18,050 blocks set to air. With 8 or more floors the rows reach up to the roof
        // tip at startY + 6 × floors + 6.
        int bufferSize = 3; // 3 blocks around on each side
        int bufferWidth = width + (bufferSize * 2);
        int bufferLength = length + (bufferSize * 2);
        int clearHeight = Math.max(50, numFloors * FLOOR_HEIGHT + 7); // High enough to clear most structures
        
        // Clear air in a large area around the tower
        for (int x = startX - bufferSize; x < startX + bufferWidth - bufferSize; x++) {
            for (int z = startZ - bufferSize; z < startZ + bufferLength - bufferSize; z++) {
                for (int y = startY; y < startY + clearHeight; y++) {
                    world.getBlockAt(x, y, z).setType(Material.AIR);
                }
            }
        }
    }
    
    /**
     * Checks if every column in the area has its highest block at the reference height
     * @return true if the area is flat, false otherwise
     */
    private static boolean isAreaFlat(World world, int startX, int startZ, int width, int length, int referenceY) {
        // Returns false at the first column whose highest block differs from referenceY. The
        // buffer margin is not checked, and a zero width or length returns true.
        for (int x = startX; x < startX + width; x++) {
            for (int z = startZ; z < startZ + length; z++) {
                int y = world.getHighestBlockYAt(x, z);
                if (y != referenceY) {
                    return false; // Not flat
                }
            }
        }
        
        return true;
    }
}
