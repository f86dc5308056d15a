/*
 * Runs the breakthrough command. Once a cultivator's experience reaches the current maximum, and
 * their qi does too if the config requires it, the command moves them to the next stage of their
 * realm or to the first stage of the next realm. Each advance charges the old maximums from
 * current qi and experience and raises both maximums for the next step. When the next realm has a
 * tribulation, the realm change waits for a repeating task that damages the player once per
 * second. The death listener cancels that task, wipes qi and experience, and leaves the realm
 * unchanged. The player set and the task map are filled together and cleared together on finish,
 * logout or death.
 */
package me.dradaLor.Commands;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.Data.MessageManager;
import me.dradaLor.Data.PlayerDataManager;
import me.dradaLor.Data.RealmManager;
import me.dradaLor.DradaLor;
import me.dradaLor.Utils.NumberFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class Breakthrough implements CommandExecutor, Listener {

    private final DradaLor plugin;
    private final PlayerDataManager playerDataManager;
    private final RealmManager realmManager;
    /**
     * Players whose tribulation is running. The command checks it to refuse a second breakthrough,
     * and the death listener checks it to decide whether a death fails one. It is keyed by the
     * Player object, unlike the task map below.
     */
    private final Set<Player> playersInTribulation;
    /**
     * Running tribulation task per player UUID, kept so a death can cancel it. Every path that
     * removes a player from the set above also removes the entry here.
     */
    private final HashMap<UUID, BukkitRunnable> tribulationTasks = new HashMap<>();

    public Breakthrough(DradaLor plugin) {
        this.plugin = plugin;
        this.playerDataManager = plugin.getPlayerDataManager();
        this.realmManager = plugin.getRealmManager();
        this.playersInTribulation = new HashSet<>();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(commandSender instanceof Player player)) {
            commandSender.sendMessage(plugin.getMessageManager().getMessage("breakthrough.player_only"));
            return true;
        }

        String currentRealmName = playerDataManager.getPlayerRealm(player);
        int currentRealmId = realmManager.getRealmIdByName(currentRealmName);
        int currentStage = playerDataManager.getPlayerStage(player);
        int totalStages = realmManager.getTotalStages(currentRealmId);

        if (!player.hasPermission("dradalor.breakthrough")) {
            player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.no_permission"));
            return true;
        }

        // A running tribulation already holds this player's realm change; a second breakthrough
        // would pay again and start a tribulation that a death could not fail.
        if (playersInTribulation.contains(player)) {
            return true;
        }

        if (!canBreakthrough(player)) {
            return true;
        }

        // Stage advance within the same realm. The old maximums are read before they are
        // overwritten because they are the amounts charged. With max qi 1000 and qi 1200, the next
        // maximum becomes 1500, or uses the configured multiplier at the final stage, and qi drops
        // to 200. Deductions clamp at zero.
        if (currentStage < totalStages) {
            System.out.println("Player " + player.getName() + " has breakthrough to stage " + (currentStage+1) + " in realm " + currentRealmName);
            long requiredQi = playerDataManager.getPlayerMaxQi(player);
            long requiredExp = playerDataManager.getPlayerMaxExp(player);
            long nextStageQiRequirement = calculateQiRequirement(currentRealmId, currentStage +1,player);
            // Max experience gets the same value as max qi, so both thresholds for the next
            // breakthrough are equal.
            playerDataManager.setPlayerMaxQi(player, nextStageQiRequirement);
            playerDataManager.setPlayerMaxExp(player, nextStageQiRequirement);
            long currentQi = plugin.getQiManager().getQi(player);
            long currentExp = playerDataManager.getPlayerExp(player);
            plugin.getQiManager().setQi(player, Math.max(0, currentQi - requiredQi));
            playerDataManager.setPlayerExp(player, Math.max(0, currentExp - requiredExp));
            playerDataManager.advanceStage(player);
            plugin.getPlayerDataManager().updatePlayerStats(player);
            playerDataManager.savePlayerData(player);
        } else if (currentStage == totalStages) {
            Set<String> realms = realmManager.getAllRealms();
            int totalRealms = realms.size();
            // Only a realm id below the realm count minus one has a successor. With five realms,
            // id 3 may advance to 4, and id 4 gets the max-realm message.
            if (currentRealmId < totalRealms - 1) {

                int nextRealmId = currentRealmId + 1;
                String nextRealmName = realmManager.getRealmName(nextRealmId);

                if (nextRealmName == null) {
                    player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.error_next_realm"));
                    return true;
                }

                long requiredQi = playerDataManager.getPlayerMaxQi(player);
                long requiredExp = playerDataManager.getPlayerMaxExp(player);
                // Computed for stage 1 of the next realm, so it is 1.5 times the current max. If
                // that realm has a single stage, the configured multiplier applies instead.
                long nextRealmQiRequirement = calculateQiRequirement(nextRealmId, 1, player);
                playerDataManager.setPlayerMaxQi(player, nextRealmQiRequirement);
                playerDataManager.setPlayerMaxExp(player, nextRealmQiRequirement);
                long currentQi = plugin.getQiManager().getQi(player);
                long currentExp = playerDataManager.getPlayerExp(player);
                plugin.getQiManager().setQi(player, Math.max(0, currentQi - requiredQi));
                playerDataManager.setPlayerExp(player, Math.max(0, currentExp - requiredExp));
                // Cost and new maximums are applied before the tribulation starts. A failed
                // tribulation therefore keeps the raised maximums while the realm stays the same.
                if (realmManager.hasTribulation(nextRealmId)) {
                    startTribulation(player);
                } else {
                    playerDataManager.setPlayerRealmAndStage(player, nextRealmId);
                    plugin.getPlayerDataManager().updatePlayerStats(player);
                }
                // In the tribulation case this saves the charged amounts with the old realm; the
                // realm changes only when the task finishes.
                playerDataManager.savePlayerData(player);
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.max_realm"));
            }
        }

        return true;
    }

    /**
     * Scales the player's current max qi rather than a per-realm base. Any target stage below the
     * realm's total uses 1.5, and the final stage uses the configured multiplier. The cast
     * truncates, so 1001 * 1.5 becomes 1501.
     */
    private long calculateQiRequirement(int realmId, int stage, Player player) {
        long playerMaxQi = playerDataManager.getPlayerMaxQi(player);
        if (stage < plugin.getRealmManager().getTotalStages(realmId)) {
            playerMaxQi = (long) (playerMaxQi * 1.5);
        } else {
            playerMaxQi = (long) (playerMaxQi * plugin.getConfigManager().getBreakthroughMultiplier());
        }

        return playerMaxQi;
    }

    /**
     * Experience must reach max experience, and max qi is checked only when the config requires
     * it. On failure it tells the player the shortfall and returns false without changing
     * anything; for example, a max of 1000 with 750 held reports 250.
     */
    private boolean canBreakthrough(Player player) {
        long currentExp = plugin.getPlayerDataManager().getPlayerExp(player);
        long maxExp = plugin.getPlayerDataManager().getPlayerMaxExp(player);

        if (currentExp < maxExp) {
            player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.insufficient_exp", 
                MessageManager.createPlaceholders("exp", NumberFormatter.formatNumber(maxExp - currentExp))));
            return false;
        }

        if (plugin.getConfigManager().requireMaxQiForBreakthrough()) {
            long currentQi = plugin.getQiManager().getQi(player);
            long maxQi = plugin.getPlayerDataManager().getPlayerMaxQi(player);

            if (currentQi < maxQi) {
                player.sendMessage(plugin.getMessageManager().getMessage("breakthrough.insufficient_qi", 
                    MessageManager.createPlaceholders("qi", NumberFormatter.formatNumber(maxQi - currentQi))));
                return false;
            }
        }

        return true;
    }

    private void startTribulation(Player player) {
        int duration = plugin.getConfigManager().getTribulationDuration();
        double damage = plugin.getConfigManager().getTribulationDamage();
        String currentRealmName = playerDataManager.getPlayerRealm(player);
        // The realm has not changed yet, so current id + 1 is the tribulation's target. The death
        // handler derives it the same way.
        int nextRealmId = realmManager.getRealmIdByName(currentRealmName) + 1;
        playersInTribulation.add(player);

        BukkitRunnable tribulationTask = new BukkitRunnable() {
            // Strikes left, counted down once per run.
            int timeLeft = duration;

            @Override
            public void run() {
                // A player who logged out has not endured the strikes: the task ends without the
                // realm change.
                if (!player.isOnline()) {
                    cancel();
                    playersInTribulation.remove(player);
                    tribulationTasks.remove(player.getUniqueId());
                    return;
                }

                // With duration 3 the task strikes at seconds 0, 1 and 2 and promotes on the
                // fourth run. A duration of 0 or less promotes on the first run with no damage.
                if (timeLeft <= 0) {
                    cancel();
                    playerDataManager.setPlayerRealmAndStage(player, nextRealmId);
                    plugin.getPlayerDataManager().updatePlayerStats(player);
                    playersInTribulation.remove(player);
                    tribulationTasks.remove(player.getUniqueId());
                    return;
                }

                player.damage(damage);
                // Only the visual lightning effect; the damage comes from the call above.
                player.getWorld().strikeLightningEffect(player.getLocation());

                timeLeft--;
            }
        };

        // First run without delay, then every 20 ticks, which is one second at the normal tick
        // rate.
        tribulationTask.runTaskTimer(plugin, 0, 20);
        tribulationTasks.put(player.getUniqueId(), tribulationTask);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player deadPlayer = event.getEntity();
        // Only deaths during a running tribulation are handled; other deaths pass untouched.
        if (playersInTribulation.contains(deadPlayer)) {
            plugin.getQiManager().setQi(deadPlayer, 0);
            playerDataManager.setPlayerExp(deadPlayer, 0);
            playersInTribulation.remove(deadPlayer);
            if (tribulationTasks.containsKey(deadPlayer.getUniqueId())) {
                tribulationTasks.get(deadPlayer.getUniqueId()).cancel();
                tribulationTasks.remove(deadPlayer.getUniqueId());
            }
            // The realm was never changed, so id + 1 again names the realm that was missed.
            String currentRealmName = playerDataManager.getPlayerRealm(deadPlayer);
            int nextRealmId = realmManager.getRealmIdByName(currentRealmName) + 1;
            String nextRealmName = realmManager.getRealmName(nextRealmId);
            deadPlayer.sendMessage(plugin.getMessageManager().getMessage("breakthrough.tribulation_failed",
                MessageManager.createPlaceholders("realm", nextRealmName)));
            playerDataManager.savePlayerData(deadPlayer);
        }
    }
}
