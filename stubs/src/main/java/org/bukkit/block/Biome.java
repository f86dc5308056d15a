// Stand-in for org.bukkit.block.Biome (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block;

public enum Biome {
    PLAINS, SUNFLOWER_PLAINS, SNOWY_PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST, FLOWER_FOREST, TAIGA,
    DESERT, SAVANNA, JUNGLE, SWAMP, BADLANDS, OCEAN, RIVER, BEACH, MEADOW, WINDSWEPT_HILLS,
    JAGGED_PEAKS, STONY_PEAKS, SNOWY_SLOPES, NETHER_WASTES, THE_END
}
