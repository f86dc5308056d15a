/*
 * Creates a stack of the given size of the plugin's Spirit Stone, which is prismarine crystals
 * with a fixed name, two lore lines and a hidden enchantment for the glint.
 */
package me.dradaLor.Items;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SpiritStone {

    public static ItemStack createSpiritStone(int amount) {
        ItemStack spiritStone = new ItemStack(Material.PRISMARINE_CRYSTALS, amount);
        ItemMeta meta = spiritStone.getItemMeta();
        
        // SpiritStoneDropListener recognizes a stone by calling isSimilar against a newly made
        // one, so any change to the name, lore or enchantment changes which items count as stones.
        meta.setDisplayName("§bSpirit Stone");
        List<String> lore = new ArrayList<>();
        lore.add("§7A mystical stone imbued with spiritual energy.");
        lore.add("§7Used for cultivation and crafting.");
        meta.setLore(lore);
        
        // Add enchantment effect to make it glow
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        
        spiritStone.setItemMeta(meta);
        return spiritStone;
    }
}
