// Stand-in for org.bukkit.Material (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

/**
 * The materials the plug-in, the flat terrain and the console use. The letter tells the kind of
 * block: A air, L liquid, S solid, P passable (a block one walks through), I an item only.
 */
public enum Material {
    AIR('A'), WATER('L'), LAVA('L'), FIRE('P'),
    BEDROCK('S'), STONE('S'), DIRT('S'), GRASS_BLOCK('S'), NETHERRACK('S'), END_STONE('S'), SAND('S'),
    DIAMOND_ORE('S'), BARRIER('S'), BONE_BLOCK('S'), ACACIA_PLANKS('S'), STRIPPED_ACACIA_LOG('S'),
    OAK_LOG('S'), OAK_LEAVES('S'), GLOWSTONE('S'), MOSSY_STONE_BRICKS('S'), DARK_PRISMARINE('S'),
    DARK_PRISMARINE_SLAB('S'), DARK_PRISMARINE_STAIRS('S'), BLACK_STAINED_GLASS_PANE('S'),
    OAK_SIGN('P'), OAK_WALL_SIGN('P'), OAK_SAPLING('P'), LADDER('P'), PLAYER_HEAD('P'),
    ARROW('I'), BLAZE_POWDER('I'), BOOK('I'), COMPASS('I'), DIAMOND('I'), DIAMOND_PICKAXE('I'),
    EMERALD('I'), ENCHANTED_BOOK('I'), EXPERIENCE_BOTTLE('I'), INK_SAC('I'), NAME_TAG('I'),
    PAPER('I'), PRISMARINE_CRYSTALS('I'), REDSTONE('I'), WRITABLE_BOOK('I'), WRITTEN_BOOK('I');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isSolid() {
        return kind == 'S';
    }
}
