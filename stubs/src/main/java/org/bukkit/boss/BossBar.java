// Stand-in for org.bukkit.boss.BossBar (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A bar at the top of the screen of the players added to it; the console shows it when its title
 * changes or it is taken away.
 */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public void setTitle(String title) {
        if (!title.equals(this.title)) {
            this.title = title;
            players.forEach(this::show);
        }
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    public void removeAll() {
        players.forEach(p -> Bukkit.getServer().output("[" + p.getName() + " boss bar] (removed)"));
        players.clear();
    }

    private void show(Player player) {
        Bukkit.getServer().output("[" + player.getName() + " boss bar] " + ChatColor.stripColor(title));
    }
}
