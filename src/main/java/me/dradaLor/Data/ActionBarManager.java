/*
 * Sends each registered online player an action-bar line every 20 ticks. The line is built from
 * the configured format, with Qi, experience, max values and compressed health filled in. The
 * constructor starts the timer, and addPlayer and removePlayer change the UUID set that the timer
 * reads on each run.
 */
package me.dradaLor.Data;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.DradaLor;
import me.dradaLor.Utils.NumberFormatter;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ActionBarManager {

    private final DradaLor plugin;
    /**
     * UUIDs rather than Player objects are kept, so each run looks the player up again.
     */
    private final Set<UUID> players;

    public ActionBarManager(DradaLor plugin) {
        this.plugin = plugin;
        this.players = new HashSet<>();
        startUpdateTask();
    }

    public void addPlayer(Player player) {
        players.add(player.getUniqueId());
        // Força a barra de vida para 20 corações usando setHealthScale
        player.setHealthScaled(true);
        // A health scale of 40 shows 20 hearts at 2 points each, whatever the player's real max
        // health is.
        player.setHealthScale(40.0); // 40 = 20 corações
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    private String getActionBarText(Player player) {
        long currentQi = plugin.getQiManager().getQi(player);
        long maxQi = plugin.getPlayerDataManager().getPlayerMaxQi(player);
        long currentExp = plugin.getPlayerDataManager().getPlayerExp(player);
        long maxExp = plugin.getPlayerDataManager().getPlayerMaxExp(player);
        String compressedHealth = plugin.getPlayerDataManager().getCompressedHealth(player);

        String format = plugin.getConfigManager().getActionBarFormat();
        // Plain string replacement, so a placeholder that is missing from the format is simply not
        // shown. "%maxqi%" does not contain "%qi%", so the order of the replacements does not
        // matter.
        return format
            .replace("%qi%", NumberFormatter.formatNumber(currentQi))
            .replace("%maxqi%", NumberFormatter.formatNumber(maxQi))
            .replace("%exp%", NumberFormatter.formatNumber(currentExp))
            .replace("%maxexp%", NumberFormatter.formatNumber(maxExp))
            .replace("%health%", compressedHealth);
    }

    private void startUpdateTask() {
        // The timer starts at once and repeats every 20 ticks for as long as the plugin runs.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (UUID uuid : players) {
                    Player player = Bukkit.getPlayer(uuid);
                    // Unknown or offline UUIDs are skipped but stay in the set until removePlayer
                    // is called.
                    if (player != null && player.isOnline()) {
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                            new TextComponent(getActionBarText(player)));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
}
