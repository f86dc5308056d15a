/*
 * Toggles a per-player meditation state from a command: turning it on seats the player on an
 * invisible armor stand and starts a once-per-second task that, after a countdown, periodically
 * grants Qi and experience scaled by spiritual root, realm and pool boost. The meditating flag in
 * the plugin's QiManager is the switch every part reads, while the two maps hold each player's
 * task and stand so the toggle can cancel and remove them. Listener handlers cancel movement,
 * teleports and dismounts while the flag is set.
 */
package me.dradaLor.Commands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.dradaLor.Data.MessageManager;
import me.dradaLor.Data.PlayerDataManager;
import me.dradaLor.Data.RealmManager;
import me.dradaLor.DradaLor;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class Meditation implements CommandExecutor, Listener {
    private final DradaLor plugin;
    private final PlayerDataManager playerDataManager;
    private final RealmManager realmManager;

    /**
     * Running gain task per player UUID; the command toggle cancels it and removes the entry.
     */
    private final HashMap<UUID, BukkitRunnable> meditationTasks = new HashMap<>();
    /**
     * Seat stand per player UUID; the toggle and both ways the task stops itself remove it.
     */
    private final HashMap<UUID, ArmorStand> meditationStands = new HashMap<>();

    public Meditation(DradaLor plugin, PlayerDataManager playerDataManager, RealmManager realmManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.realmManager = realmManager;
        // Registering here makes the three blocking handlers below active as soon as an instance
        // is built.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-player senders get a message and no toggle; returning true keeps Bukkit from showing
        // the usage text.
        if (!(commandSender instanceof Player player)) {
            commandSender.sendMessage(plugin.getMessageManager().getMessage("meditation.player_only"));
            return true;
        }

        UUID playerUUID = player.getUniqueId();

        // Check if the player has permission
        if (!player.hasPermission("dradalor.meditation")) {
            player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_permission"));
            return true;
        }

        // Toggle meditation
        if (plugin.getQiManager().isMeditating(player)) {
            // Deactivate meditation
            plugin.getQiManager().setMeditating(player, false);

            // The toggle is driven by the QiManager flag, not by these maps, so each lookup is
            // guarded in case no entry exists.
            if (meditationTasks.containsKey(playerUUID)) {
                meditationTasks.get(playerUUID).cancel();
                meditationTasks.remove(playerUUID);
            }

            // Remove the armor stand
            if (meditationStands.containsKey(playerUUID)) {
                ArmorStand stand = meditationStands.get(playerUUID);
                // The stand may already be gone from the world, so it is removed only if still
                // alive; the map entry is dropped either way.
                if (stand != null && !stand.isDead()) {
                    stand.remove();
                }
                meditationStands.remove(playerUUID);
            }

            player.sendMessage(plugin.getMessageManager().getMessage("meditation.deactivated"));
            return true;
        } else {
            // Activate meditation

            player.sendMessage(plugin.getMessageManager().getMessage("meditation.activated"));

            plugin.getQiManager().setMeditating(player, true);

            // Create an invisible, gravity-free armor stand to sit on
            Location standLocation = player.getLocation().clone();
            // The stand is spawned two blocks below the player's feet, and addPassenger then
            // mounts the player on it.
            standLocation.setY(standLocation.getY() - 2);

            ArmorStand armorStand = (ArmorStand) player.getWorld().spawnEntity(standLocation, EntityType.ARMOR_STAND);
            armorStand.setVisible(false);
            // Without gravity the stand stays where it spawned; invulnerability keeps damage from
            // destroying the seat.
            armorStand.setGravity(false);
            armorStand.setInvulnerable(true);
            armorStand.addPassenger(player);

            meditationStands.put(playerUUID, armorStand);

            // Start meditation task
            BukkitRunnable meditationTask = new BukkitRunnable() {
                // The task runs at once and then every second, so 3, 2 and 1 are used up and the
                // first grant comes on the fourth run, three seconds after activation.
                int seconds = 3; // Countdown until the first gains
                // Latches set once a resource is found at or pushed to its maximum; once true,
                // this task grants no more of it even if the value later drops.
                boolean qiMaxReached = false;
                boolean expMaxReached = false;

                @Override
                public void run() {
                    // Catches the flag being cleared while this task is still scheduled; the
                    // command toggle cancels the task directly, so this branch tidies the stand
                    // for any other path.
                    if (!plugin.getQiManager().isMeditating(player)) {
                        player.sendMessage(plugin.getMessageManager().getMessage("meditation.ended"));

                        // Remove the armor stand
                        if (meditationStands.containsKey(player.getUniqueId())) {
                            ArmorStand stand = meditationStands.get(player.getUniqueId());
                            if (stand != null && !stand.isDead()) {
                                stand.remove();
                            }
                            meditationStands.remove(player.getUniqueId());
                        }

                        this.cancel();
                        return;
                    }

                    // Gain is base times root multiplier times realm boost raised to the realm id;
                    // base 10, multiplier 1.5, boost 2 and realm id 3 give 10 x 1.5 x 8 = 120, and
                    // the long cast drops any fraction.
                    if (seconds <= 0) {
                        // Calculate gains based on spiritual root and realm
                        long qiGain = (long) (plugin.getConfigManager().getQiBaseGain() *
                                plugin.getSpiritualRootManager().getQiMultiplier(playerDataManager.getSpiritualRoot(player)) *
                                Math.pow(plugin.getConfigManager().getRealmProgressionBoost(), realmManager.getRealmIdByName(playerDataManager.getPlayerRealm(player))));

                        long expGain = (long) (plugin.getConfigManager().getExpBaseGain() *
                                plugin.getSpiritualRootManager().getExpMultiplier(playerDataManager.getSpiritualRoot(player)) *
                                Math.pow(plugin.getConfigManager().getRealmProgressionBoost(), realmManager.getRealmIdByName(playerDataManager.getPlayerRealm(player))));

                        // These are pre-grant values used by the branch tests; the latch checks
                        // re-read the values after granting.
                        long currentQi = plugin.getQiManager().getQi(player);
                        long maxQi = playerDataManager.getPlayerMaxQi(player);
                        long currentExp = playerDataManager.getPlayerExp(player);
                        long maxExp = playerDataManager.getPlayerMaxExp(player);

                        // Records which resources were granted this run; its text is searched
                        // below to pick the message key.
                        StringBuilder gainMessage = new StringBuilder(ChatColor.GREEN + "You have gained ");
                        boolean hasGains = false;

                        // Add Qi if below max and not already reached max
                        if (currentQi < maxQi && !qiMaxReached) {
                            // Refreshes the pool state before it is queried; the display block
                            // further down reads isPlayerInPool without refreshing.
                            plugin.getPoolManager().checkPlayerInPool(player);
                            boolean isInPool = plugin.getPoolManager().isPlayerInPool(player);
                            // Qi gain 120 in a pool with multiplier 1.5 gives actualQiGain 180 for
                            // the gains text.
                            double poolMultiplier = isInPool ? plugin.getPoolManager().getPoolBoostMultiplier(player) : 1.0;

                            // Apply the boost to qiGain
                            long actualQiGain = (long) (qiGain * poolMultiplier);

                            plugin.getQiManager().addQi(player, qiGain);
                            gainMessage.append(actualQiGain).append(" Qi");
                            hasGains = true;

                            // Check if Qi reached max after adding
                            if (plugin.getQiManager().getQi(player) >= maxQi) {
                                // Re-reading after adding lets a grant that crosses the max latch
                                // at once, so a later interval can end meditation.
                                qiMaxReached = true;
                            }
                        } else {
                            // Already at max when the interval came, so the latch is set too.
                            qiMaxReached = true;
                        }

                        // Add Experience if below max and not already reached max
                        if (currentExp < maxExp && !expMaxReached) {
                            plugin.getQiManager().addExperience(player, expGain);
                            // The joiner is added only when Qi was already written in this run.
                            if (hasGains) {
                                gainMessage.append(" and ");
                            }
                            gainMessage.append(expGain).append(" Exp");
                            hasGains = true;

                            // Check if Experience reached max after adding
                            if (playerDataManager.getPlayerExp(player) >= maxExp) {
                                expMaxReached = true;
                            }
                        } else {
                            expMaxReached = true;
                        }

                        // Both Qi and Exp have reached their max
                        if (qiMaxReached && expMaxReached) {
                            // Reached only when both latches are set; this run's gains are already
                            // applied, but the method returns before the gains message.
                            plugin.getQiManager().setMeditating(player, false);
                            player.sendMessage(plugin.getMessageManager().getMessage("meditation.deactivated"));

                            // Remove the armor stand
                            if (meditationStands.containsKey(player.getUniqueId())) {
                                ArmorStand stand = meditationStands.get(player.getUniqueId());
                                if (stand != null && !stand.isDead()) {
                                    stand.remove();
                                }
                                meditationStands.remove(player.getUniqueId());
                            }

                            this.cancel();
                            return;
                        }

                        // Send a single message with the gains
                        if (hasGains && plugin.getConfigManager().showMeditationGains()) {
                            boolean isInPool = plugin.getPoolManager().isPlayerInPool(player);
                            double poolMultiplier = isInPool ? plugin.getPoolManager().getPoolBoostMultiplier(player) : 1.0;

                            // Apply the boost to qiGain and expGain
                            long actualQiGain = (long) (qiGain * poolMultiplier);
                            // Both shown amounts use the same pool multiplier, so Exp gain 40 at
                            // 1.5 shows as 60.
                            long actualExpGain = (long) (expGain * poolMultiplier);

                            Map<String, String> placeholders = MessageManager.createPlaceholders("qi", String.valueOf(actualQiGain), "exp", String.valueOf(actualExpGain));
                            // The message names only what was granted, as gainMessage recorded it.
                            String key = gainMessage.indexOf(" Qi") < 0 ? "meditation.exp_only"
                                    : gainMessage.indexOf(" Exp") < 0 ? "meditation.qi_only" : "meditation.gains";
                            player.sendMessage(plugin.getMessageManager().getMessage(key, placeholders));
                        }

                        // Save player data
                        playerDataManager.savePlayerData(player);

                        // Reset the counter for the next interval
                        seconds = plugin.getConfigManager().getMeditationInterval();
                    }

                    // Also runs right after the reset: with an interval of 5, seconds becomes 4
                    // here and hits 0 five runs later, so grants are five seconds apart; an
                    // interval of 0 or less grants on every run.
                    seconds--;
                }
            };

            meditationTasks.put(playerUUID, meditationTask);
            // Zero delay and a 20-tick period, so the first run is immediate and later ones come
            // about once a second at normal tick rate.
            meditationTask.runTaskTimer(plugin, 0L, 20L); // Run every second
        }

        return true;
    }

    // Event to prevent movement while meditating
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (plugin.getQiManager().isMeditating(player)) {
            Location from = event.getFrom();
            Location to = event.getTo();

            // If the player has moved (X, Y, Z changed)
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                // Only position changes are cancelled, so turning the head still works; a message
                // goes out for each cancelled event.
                event.setCancelled(true); // Cancel the movement
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_movement"));
            }
        }
    }

    // Event to prevent teleporting while meditating
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        if (plugin.getQiManager().isMeditating(player)) {
            // Every teleport is refused while the flag is set, whatever its cause.
            event.setCancelled(true); // Cancel the teleport
            player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_teleport"));
        }
    }

    // Event to prevent dismounting while meditating
    @EventHandler
    public void onEntityDismount(EntityDismountEvent event) {
        // Dismount events fire for any entity, so only players are handled.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (plugin.getQiManager().isMeditating(player)) {
                // Cancelling keeps the player seated on the stand until meditation ends.
                event.setCancelled(true); // Cancel the dismount
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_dismount"));
            }
        }
    }
}
