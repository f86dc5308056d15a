/*
 * Gives each player a timed boost multiplier from a spirit stone, with a short cooldown between
 * uses, a boss bar countdown, and the remaining time kept in the player's data file. Boost end
 * times and last-use times are epoch milliseconds in maps keyed by player UUID. The boss bar map
 * shares those keys, and a player's bar is taken down whenever their boost is dropped. A repeating
 * task, started by the constructor, sweeps ended boosts about once a second and refreshes bars for
 * online players. On disk the remaining time is stored in ticks, so loadBoostData and
 * saveBoostData convert between ticks and milliseconds.
 */
package me.dradaLor.Data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SpiritStoneManager {

    private final DradaLor plugin;
    /**
     * Holds each player's boost end time in epoch ms. An entry can outlive its end until the
     * sweep, hasActiveBoost or updateBossBar drops it.
     */
    private final Map<UUID, Long> activeBoosts;
    /**
     * Holds the time of each player's last successful start or extension. Entries are only ever
     * overwritten, never removed, so the cooldown carries across logouts.
     */
    private final Map<UUID, Long> lastUseTimes;
    private final Map<UUID, BossBar> bossBars;
    private final double boostMultiplier;
    private final long boostDuration;
    private final long cooldownDuration;

    public SpiritStoneManager(DradaLor plugin) {
        this.plugin = plugin;
        this.activeBoosts = new HashMap<>();
        this.lastUseTimes = new HashMap<>();
        this.bossBars = new HashMap<>();
        // The key says percentage, but the value is a multiplier: 1.25 means +25%.
        this.boostMultiplier = plugin.getConfig().getDouble("spirit_stone.boost_percentage", 1.25);
        // Minutes become milliseconds: the default 5 gives 300000 ms, which is also the full span
        // that the boss bar's progress is measured against.
        this.boostDuration = plugin.getConfig().getInt("spirit_stone.boost_duration_minutes", 5) * 60 * 1000L;
        this.cooldownDuration = plugin.getConfig().getInt("spirit_stone.cooldown_duration", 5) * 1000L; // Seconds to milliseconds
        startBoostExpiryCheck();
    }

    public void loadBoostData(Player player) {
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".SpiritStone.boostRemainingTicks";
        long remainingTicks = config.getLong(path, 0);
        if (remainingTicks > 0) {
            // The saved remainder counts from the moment of loading: 1200 ticks becomes an end
            // time 60000 ms from now.
            long endTime = System.currentTimeMillis() + (remainingTicks * 50); // Convert ticks to milliseconds (1 tick = 50ms)
            activeBoosts.put(player.getUniqueId(), endTime);
            updateBossBar(player, endTime);
        } else {
            // A stored remainder of zero or below means no boost, and any stale entry left in
            // memory is cleared.
            activeBoosts.remove(player.getUniqueId());
        }
    }

    public void saveBoostData(Player player) {
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        UUID playerId = player.getUniqueId();
        String path = playerId.toString() + ".SpiritStone.boostRemainingTicks";
        if (activeBoosts.containsKey(playerId)) {
            long remainingTimeMs = activeBoosts.get(playerId) - System.currentTimeMillis();
            // Integer division drops any part under 50 ms: 90020 ms left is saved as 1800 ticks.
            long remainingTicks = remainingTimeMs / 50; // Convert milliseconds to ticks
            config.set(path, remainingTicks);
        } else {
            config.set(path, 0);
        }
        try {
            // The whole player data config is written here, so every use and every extension
            // touches disk.
            config.save(plugin.getPlayerDataManager().getPlayerFile(player));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save Spirit Stone boost data for " + player.getName() + ": " + e.getMessage());
        }
    }

    public boolean useSpiritStone(Player player) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Check cooldown
        if (lastUseTimes.containsKey(playerId)) {
            long lastUseTime = lastUseTimes.get(playerId);
            // A rejected use returns false and leaves the cooldown timer unchanged. The seconds
            // shown are truncated, so 3200 ms left reads as 3.
            if (currentTime - lastUseTime < cooldownDuration) {
                String cooldownMessage = plugin.getMessageManager().getMessage("spiritstone.cooldown")
                        .replace("{seconds}", String.valueOf((cooldownDuration - (currentTime - lastUseTime)) / 1000));
                player.sendMessage(cooldownMessage);
                return false;
            }
        }

        // Update last use time
        lastUseTimes.put(playerId, currentTime);

        // Check active boost
        if (activeBoosts.containsKey(playerId)) {
            long currentEndTime = activeBoosts.get(playerId);
            // An entry whose end has already passed falls through to a fresh boost, which replaces
            // the stale end time.
            if (currentEndTime > currentTime) {
                // An extension stacks on the existing end, not on now: 2 minutes left plus a
                // 5-minute duration gives 7 minutes. The bar's progress then stays clamped at full
                // until less than 5 minutes remain.
                long newEndTime = currentEndTime + boostDuration;
                activeBoosts.put(playerId, newEndTime);
                String extensionMessage = plugin.getMessageManager().getMessage("spiritstone.extension")
                        .replace("{minutes}", String.valueOf(boostDuration / 60000));
                player.sendMessage(extensionMessage);
                updateBossBar(player, newEndTime);
                saveBoostData(player);
                return true;
            }
        }

        // Activate new boost
        long endTime = currentTime + boostDuration;
        activeBoosts.put(playerId, endTime);
        String boostMessage = plugin.getMessageManager().getMessage("spiritstone.boost")
                .replace("{boost}", String.valueOf((int) ((boostMultiplier - 1) * 100)));
        player.sendMessage(boostMessage);
        updateBossBar(player, endTime);
        saveBoostData(player);
        return true;
    }

    public boolean hasActiveBoost(Player player) {
        UUID playerId = player.getUniqueId();
        if (activeBoosts.containsKey(playerId)) {
            long endTime = activeBoosts.get(playerId);
            if (System.currentTimeMillis() < endTime) {
                return true;
            }
            // An expired entry is dropped here on read, with its boss bar, without waiting for the
            // timer.
            removeActiveBoost(playerId);
        }
        return false;
    }

    public double getBoostMultiplier(Player player) {
        return hasActiveBoost(player) ? boostMultiplier : 1.0;
    }

    public Map<UUID, BossBar> getBossBars() {
        // The live map is returned, so a caller's changes affect the bars this class updates and
        // removes.
        return bossBars;
    }

    public void removeActiveBoost(UUID playerId) {
        activeBoosts.remove(playerId);
        BossBar bossBar = bossBars.get(playerId);
        if (bossBar != null) {
            bossBar.removeAll();
            bossBars.remove(playerId);
        }
    }

    public long getRemainingBoostTime(Player player) {
        UUID playerId = player.getUniqueId();
        if (activeBoosts.containsKey(playerId)) {
            long endTime = activeBoosts.get(playerId);
            long currentTime = System.currentTimeMillis();
            // Returns milliseconds left, or 0 when there is no boost or it has ended. Unlike
            // hasActiveBoost, it leaves an ended entry in place.
            return endTime > currentTime ? endTime - currentTime : 0;
        }
        return 0;
    }

    private void startBoostExpiryCheck() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Ended boosts are swept first and their bars taken down, so the refresh below
                // handles only boosts still running at sweep time.
                activeBoosts.entrySet().removeIf(boostEntry -> {
                    if (boostEntry.getValue() <= currentTime) {
                        UUID expiredPlayerId = boostEntry.getKey();
                        BossBar bossBar = bossBars.get(expiredPlayerId);
                        if (bossBar != null) {
                            bossBar.removeAll();
                            bossBars.remove(expiredPlayerId);
                        }
                        return true;
                    }
                    return false;
                });
                // A copy is walked, since updateBossBar drops a boost that ended since the sweep.
                for (Map.Entry<UUID, Long> entry : new HashMap<>(activeBoosts).entrySet()) {
                    UUID playerId = entry.getKey();
                    long endTime = entry.getValue();
                    Player player = plugin.getServer().getPlayer(playerId);
                    // Offline players keep their entry and its end time, but their bar is not
                    // refreshed.
                    if (player != null && player.isOnline()) {
                        updateBossBar(player, endTime);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    public void updateBossBar(Player player, long endTime) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long remainingTime = endTime - currentTime;
        // A boost that has ended is dropped here as well, along with its bar.
        if (remainingTime <= 0) {
            BossBar bossBar = bossBars.get(playerId);
            if (bossBar != null) {
                bossBar.removeAll();
                bossBars.remove(playerId);
            }
            activeBoosts.remove(playerId);
            return;
        }
        // Progress is the fraction of one full duration left, clamped to 0..1 because extensions
        // can leave more than a single duration.
        double progress = (double) remainingTime / boostDuration;
        progress = Math.min(1.0, Math.max(0.0, progress));
        int minutes = (int) (remainingTime / 60000);
        int seconds = (int) ((remainingTime % 60000) / 1000);
        // The time is shown as m:ss: 125000 ms shows as 2:05.
        String timeRemaining = String.format("%d:%02d", minutes, seconds);
        BossBar bossBar = bossBars.get(playerId);
        if (bossBar == null) {
            bossBar = plugin.getServer().createBossBar(
                    "§bSpirit Stone Boost (+" + (int) ((boostMultiplier - 1) * 100) + "%) - " + timeRemaining,
                    BarColor.BLUE, BarStyle.SOLID);
            bossBar.addPlayer(player);
            bossBars.put(playerId, bossBar);
        } else {
            bossBar.setTitle("§bSpirit Stone Boost (+" + (int) ((boostMultiplier - 1) * 100) + "%) - " + timeRemaining);
            // The player is added again when the existing bar no longer lists them, so each UUID
            // keeps one bar.
            if (!bossBar.getPlayers().contains(player)) {
                bossBar.addPlayer(player);
            }
        }
        bossBar.setProgress(progress);
    }
}
