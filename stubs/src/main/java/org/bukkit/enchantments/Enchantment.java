// Stand-in for org.bukkit.enchantments.Enchantment (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment FORTUNE = new Enchantment("fortune");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
