/*
 * Hands the sending player a compass renamed to Pool Compass, after a player-only check and a
 * permission check.
 */
package me.dradaLor.Commands;

import me.dradaLor.DradaLor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class PoolCompass implements CommandExecutor {

    private final DradaLor plugin;

    public PoolCompass(DradaLor plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("poolcompass.player_only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("dradalor.poolcompass")) {
            player.sendMessage(plugin.getMessageManager().getMessage("poolcompass.no_permission"));
            return true;
        }

        // If the item has no meta, the null check skips the rename and a plain compass is still
        // handed out below.
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("Pool Compass");
            compass.setItemMeta(meta);
        }

        // addItem returns items that did not fit. They drop at the player's feet, so the message
        // below holds either way.
        player.getInventory().addItem(compass).values()
            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        // This text is sent as a literal string, not through the message manager used for the
        // error replies above.
        player.sendMessage("You have received a Pool Compass. Right-click to find nearby Cultivation Pools.");

        return true;
    }
}
