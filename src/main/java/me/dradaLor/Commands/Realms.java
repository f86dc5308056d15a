/*
 * Opens a six-row chest view showing the sender's realm, stage, spiritual root and combat stats,
 * followed by one item per configured realm marked as locked, current or passed. The same object
 * is the command handler and the click listener. The constructor registers it, and clicks are
 * cancelled in any view whose title equals the coloured title built there, which makes the view
 * read-only. Realm ids come from the realm keys, which must parse as integers.
 */
package me.dradaLor.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Realms implements CommandExecutor, Listener {

    private final DradaLor plugin;
    /**
     * Shared by the view and the click guard; the colour prefix is part of the match.
     */
    private final String guiTitle;

    public Realms(DradaLor plugin) {
        this.plugin = plugin;
        this.guiTitle = ChatColor.DARK_PURPLE + "Cultivation Realms";
        // Registering here means the click guard is active as soon as the command object exists.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("realms.player_only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("dradalor.realms")) {
            player.sendMessage(plugin.getMessageManager().getMessage("realms.no_permission"));
            return true;
        }

        openRealmsGUI(player);
        return true;
    }

    private void openRealmsGUI(Player player) {
        // 54 slots is six rows of nine. With a null holder, the view is told apart only by its
        // title.
        Inventory gui = Bukkit.createInventory(null, 54, guiTitle);
        Set<String> realms = plugin.getRealmManager().getAllRealms();
        String currentRealm = plugin.getPlayerDataManager().getPlayerRealm(player);
        int currentStage = plugin.getPlayerDataManager().getPlayerStage(player);

        // Add decorative borders
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        
        // Every slot gets the pane first, and the head and realm items overwrite their slots
        // afterwards.
        for (int i = 0; i < 54; i++) {
            gui.setItem(i, border);
        }

        // Add player information
        ItemStack playerInfo = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta playerMeta = playerInfo.getItemMeta();
        playerMeta.setDisplayName(ChatColor.GOLD + "Cultivator: " + player.getName());
        List<String> playerLore = new ArrayList<>();
        playerLore.add(ChatColor.YELLOW + "Current Realm: " + currentRealm);
        playerLore.add(ChatColor.YELLOW + "Current Stage: " + currentStage);
        playerLore.add("");
        playerLore.add(ChatColor.LIGHT_PURPLE + "✧ Spiritual Root: " + plugin.getPlayerDataManager().getSpiritualRoot(player));
        playerLore.add("");
        playerLore.add(ChatColor.RED + "❤ Health: " + plugin.getPlayerDataManager().getPlayerMaxHealth(player));
        playerLore.add(ChatColor.GOLD + "⚔ Attack: " + plugin.getPlayerDataManager().getPlayerAttackDamage(player));
        playerLore.add(ChatColor.GRAY + "⛨ Armor: " + plugin.getPlayerDataManager().getPlayerArmor(player));
        playerMeta.setLore(playerLore);
        playerInfo.setItemMeta(playerMeta);
        // Slot 4 is the middle of the top row.
        gui.setItem(4, playerInfo);

        // Realm items start in row 2, column 1 and skip the edge columns. When a slot reaches
        // column 8 it jumps two ahead to column 1 of the next row, so the rows use slots 19–25,
        // 28–34, 37–43 and 46–52. At slot 53 the jump gives 55 and the loop stops, so at most 28
        // realms are shown.
        int slot = 19;
        for (String realmId : realms) {
            // Skip border slots
            if (slot % 9 == 8) {
                slot += 2;
            }
            if (slot >= 54) break;

            // A realm key that is not an integer throws here.
            int id = Integer.parseInt(realmId);
            String realmName = plugin.getRealmManager().getRealmName(id);
            int totalStages = plugin.getRealmManager().getTotalStages(id);
            boolean hasTribulation = plugin.getRealmManager().hasTribulation(id);
            boolean isCurrentRealm = realmName.equals(currentRealm);
            // Locked means an id higher than the player's realm; lower ids show as plain books.
            boolean isLocked = id > plugin.getRealmManager().getRealmIdByName(currentRealm);

            // Create realm item
            ItemStack item;
            if (isLocked) {
                item = new ItemStack(Material.BARRIER);
            } else if (isCurrentRealm) {
                item = new ItemStack(Material.ENCHANTED_BOOK);
            } else {
                item = new ItemStack(Material.BOOK);
            }

            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(plugin.getRealmManager().getRealmColor(id) + realmName);

            List<String> lore = new ArrayList<>();
            if (isLocked) {
                lore.add(ChatColor.RED + "🔒 Locked Realm");
            } else {
                if (isCurrentRealm) {
                    lore.add(ChatColor.GREEN + "Current Stage: " + currentStage + "/" + totalStages);
                    lore.add(createProgressBar(currentStage, totalStages));
                    lore.add("");
                }
                if (hasTribulation) {
                    lore.add(ChatColor.RED + "⚡ Has Tribulation");
                } else {
                    lore.add(ChatColor.GRAY + "No Tribulation");
                }
                List<String> permissions = plugin.getRealmManager().getRealmPermissions(id);
                if (!permissions.isEmpty()) {
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Permissions:");
                    for (String perm : permissions) {
                        lore.add(ChatColor.GRAY + "• " + perm);
                    }
                }
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
            gui.setItem(slot, item);
            slot++;
        }

        player.openInventory(gui);
    }

    /**
     * Fills 20 cells in proportion to current/max, rounded down; stage 3 of 5 gives 12 green and 8
     * gray cells.
     */
    private String createProgressBar(int current, int max) {
        StringBuilder bar = new StringBuilder(ChatColor.YELLOW + "Progress: ");
        int totalBars = 20;
        int filledBars = (int) ((double) current / max * totalBars);
        
        bar.append(ChatColor.GREEN);
        for (int i = 0; i < filledBars; i++) {
            bar.append("■");
        }
        bar.append(ChatColor.GRAY);
        for (int i = filledBars; i < totalBars; i++) {
            bar.append("■");
        }
        
        return bar.toString();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        // Cancelling every click in this view keeps items from being taken or moved in; other
        // inventories are left alone.
        if (event.getView().getTitle().equals(guiTitle)) {
            event.setCancelled(true);
        }
    }
}
