package me.dradaLor.Listeners;

import java.util.Random;

import me.dradaLor.DradaLor;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class SpiritStoneDropListener implements Listener {
    private final DradaLor plugin;
    private final Random random;
    private final double dropChance;

    public SpiritStoneDropListener(DradaLor plugin) {
        this.plugin = plugin;
        this.random = new Random();
        // Read once when the listener is built, so later config changes take effect only for a new
        // listener; 0.05 means a 5% chance.
        this.dropChance = plugin.getConfig().getDouble("spirit_stone.drop_chance", 0.05); // Default 5% chance
    }

    // Runs after the other listeners, and only for a break that none of them cancelled.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Only DIAMOND_ORE passes this type check, and the drop roll comes after it.
        if (event.getBlock().getType() == Material.DIAMOND_ORE && random.nextDouble() < dropChance) {
            int amount = 1;
            ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
            
            // Check for Fortune enchantment
            if (tool != null && tool.containsEnchantment(Enchantment.FORTUNE)) {
                int fortuneLevel = tool.getEnchantmentLevel(Enchantment.FORTUNE);
                // Increase chance of additional stones with Fortune
                for (int i = 0; i < fortuneLevel; i++) {
                    // Each Fortune level is a separate roll for one more stone, so Fortune III
                    // gives 1 to 4 stones, about 1.99 on average.
                    if (random.nextDouble() < 0.33) { // 33% chance per Fortune level
                        amount++;
                    }
                }
            }
            
            // Give Spirit Stone to player; what does not fit drops at the player's feet
            event.getPlayer().getInventory().addItem(plugin.getSpiritStone(amount)).values()
                    .forEach(left -> event.getPlayer().getWorld().dropItemNaturally(event.getPlayer().getLocation(), left));
            // The message uses the singular for one stone and the count for more.
            event.getPlayer().sendMessage("§bYou found " + (amount > 1 ? amount + " Spirit Stones" : "a Spirit Stone") + " while mining!");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // A right-click with a Spirit Stone in the main hand starts or extends the boost; a use
        // that goes through takes one stone from the stack.
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        if (event.getAction().toString().contains("RIGHT_CLICK") && item.isSimilar(plugin.getSpiritStone(1))
                && plugin.getSpiritStoneManager().useSpiritStone(event.getPlayer())) {
            item.setAmount(item.getAmount() - 1);
        }
    }
}
