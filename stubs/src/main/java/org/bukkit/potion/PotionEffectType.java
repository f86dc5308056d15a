// Stand-in for org.bukkit.potion.PotionEffectType (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The effect types the plug-in and races.yml name, found by name with getByName.
 */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> byName = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("WEAKNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        byName.put(name, this);
    }

    /**
     * The type of that name, in any letter case, or null.
     */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : byName.get(name.toUpperCase());
    }

    @Override
    public String toString() {
        return name;
    }
}
