package me.dradaLor.Commands.Ability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class QiInfusionAbility implements Listener {

    private final DradaLor plugin;
    private final HashSet<UUID> infusedPlayers = new HashSet<>();
    private final HashMap<UUID, BukkitRunnable> qiDrainTasks = new HashMap<>();

    public QiInfusionAbility(DradaLor plugin) {
        this.plugin = plugin;
        // Register event listener for quit events
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public boolean handleCommand(Player player, boolean enable, boolean toggle) {
        // Check if the player has the necessary permission
        if (!player.hasPermission("dradalor.ability.qiinfusion")) {
            player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.no_permission"));
            return true;
        }

        UUID playerUUID = player.getUniqueId();
        boolean isCurrentlyInfused = infusedPlayers.contains(playerUUID);

        // Handle toggling
        if (toggle) {
            enable = !isCurrentlyInfused;
        }

        if (enable) {
            // Check if Qi Infusion is already enabled
            if (isCurrentlyInfused) {
                player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.already_activated"));
                return true;
            }

            // Check if the player has enough Qi to start Qi Infusion
            long currentQi = plugin.getQiManager().getQi(player);
            // The minimum equals one second's cost, so the first drain can always be paid.
            if (currentQi < 1000) {
                player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.insufficient_qi"));
                return true;
            }

            // Enable Qi Infusion
            activateQiInfusion(player);

        } else {
            // Check if Qi Infusion is already disabled
            if (!isCurrentlyInfused) {
                player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.already_deactivated"));
                return true;
            }

            // Disable Qi Infusion
            deactivateQiInfusion(player);
        }

        return true;
    }

    private void activateQiInfusion(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Add player to the infused list
        infusedPlayers.add(playerUUID);

        // Apply effects
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 1, false, false)); // Strength II
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, Integer.MAX_VALUE, 0, false, false)); // Resistance I

        player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.activated"));

        // Start the Qi draining task
        BukkitRunnable qiDrainTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!infusedPlayers.contains(playerUUID)) {
                    cancel();
                    return;
                }

                long currentQi = plugin.getQiManager().getQi(player);
                // The threshold equals the cost, so Qi never goes below zero here, e.g. 2500 ->
                // 1500 -> 500 -> stop.
                if (currentQi < 1000) {
                    // Not enough Qi, deactivate Qi Infusion
                    deactivateQiInfusion(player);
                    cancel();
                } else {
                    // Drain Qi
                    plugin.getQiManager().setQi(player, currentQi - 1000);
                }
            }
        };

        qiDrainTasks.put(playerUUID, qiDrainTask);
        // Delay 0 means the first 1000 Qi is taken on the next tick after activation.
        qiDrainTask.runTaskTimer(plugin, 0L, 20L); // Run every 1 second (20 ticks)
    }

    private void deactivateQiInfusion(Player player) {
        UUID playerUUID = player.getUniqueId();

        // Remove player from the infused list
        infusedPlayers.remove(playerUUID);

        // Remove effects
        player.removePotionEffect(PotionEffectType.STRENGTH);
        player.removePotionEffect(PotionEffectType.RESISTANCE);

        // Cancel the Qi draining task
        if (qiDrainTasks.containsKey(playerUUID)) {
            qiDrainTasks.get(playerUUID).cancel();
            qiDrainTasks.remove(playerUUID);
        }

        player.sendMessage(plugin.getMessageManager().getMessage("qiInfusion.deactivated"));
    }

    // Handle player quit event
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // State is not kept across sessions, so quitting ends infusion and strips the effects
        // before the player leaves.
        Player player = event.getPlayer();

        // If player is using Qi Infusion, disable it and stop the Qi drain task
        if (infusedPlayers.contains(player.getUniqueId())) {
            deactivateQiInfusion(player);
        }
    }
}
