/*
 * Runs a seated meditation: the command handler checks permission and the meditating flag held by
 * the Qi manager, and activation seats the player on an invisible, gravity-free armor stand and
 * starts a once-a-second timer. The timer grants Qi and Exp each time its countdown reaches zero,
 * then restarts the countdown from the configured interval. The same flag drives the move,
 * teleport and dismount handlers, which cancel those events while it is set, and the timer stops
 * itself on its first run after the flag is cleared. Stands and timers are kept per player UUID so
 * deactivation can find and remove them.
 */
package me.dradaLor.Commands.Ability;

import java.util.HashMap;
import java.util.UUID;

import me.dradaLor.Data.PlayerDataManager;
import me.dradaLor.Data.RealmManager;
import me.dradaLor.DradaLor;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class MeditationAbility implements Listener {

    private final DradaLor plugin;
    private final PlayerDataManager playerDataManager;
    private final RealmManager realmManager;
    /**
     * Timer per meditating player; deactivateMeditation cancels it and drops the entry.
     */
    private final HashMap<UUID, BukkitRunnable> meditationTasks = new HashMap<>();
    /**
     * Seat stand per player; each path that ends meditation removes the stand if it is still alive
     * and then drops the entry.
     */
    private final HashMap<UUID, ArmorStand> meditationStands = new HashMap<>();

    public MeditationAbility(DradaLor plugin, PlayerDataManager playerDataManager, RealmManager realmManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.realmManager = realmManager;
        // Register event listeners
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public boolean handleCommand(Player player, boolean enable, boolean toggle) {
        // Check if the player has the necessary permission
        if (!player.hasPermission("dradalor.ability.meditation")) {
            player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_permission"));
            return true;
        }

        // The on/off state lives in the Qi manager, not in this class, so any code that clears it
        // also ends meditation here on the timer's next run.
        boolean isCurrentlyMeditating = plugin.getQiManager().isMeditating(player);

        // Handle toggling
        if (toggle) {
            enable = !isCurrentlyMeditating;
        }

        if (enable) {
            // Check if meditation is already enabled
            if (isCurrentlyMeditating) {
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.already_activated"));
                return true;
            }

            // Enable meditation
            // Player must not be flying and must be on the ground
            if (!player.isOnGround() || player.isFlying()) {
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.must_be_on_ground"));
                return true;
            }

            activateMeditation(player);

        } else {
            // Check if meditation is already disabled
            if (!isCurrentlyMeditating) {
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.already_deactivated"));
                return true;
            }

            // Disable meditation
            deactivateMeditation(player);
        }

        return true;
    }

    private void activateMeditation(Player player) {
        UUID playerUUID = player.getUniqueId();

        player.sendMessage(plugin.getMessageManager().getMessage("meditation.activated"));

        plugin.getQiManager().setMeditating(player, true);

        // Seat the player on an invisible armor stand
        Location standLocation = player.getLocation().clone();
        // The stand is spawned 2 blocks below the player's position; with gravity turned off
        // below, it stays at that spot while the player rides it.
        standLocation.setY(standLocation.getY() - 2);

        ArmorStand armorStand = (ArmorStand) player.getWorld().spawnEntity(standLocation, EntityType.ARMOR_STAND);
        armorStand.setVisible(false);
        armorStand.setGravity(false);
        armorStand.setInvulnerable(true);
        armorStand.addPassenger(player);

        meditationStands.put(playerUUID, armorStand);

        // Start meditation task
        BukkitRunnable meditationTask = new BukkitRunnable() {
            // Counts timer runs down to the next grant: the first run is at tick 0, so the counter
            // goes 3, 2, 1, 0 and the first grant comes on the fourth run, about 3 seconds after
            // activation.
            int seconds = 3;
            boolean qiMaxReached = false;
            boolean expMaxReached = false;

            @Override
            public void run() {
                // Check if player is still meditating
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

                    cancel();
                    return;
                }

                if (seconds <= 0) {
                    // Time to grant Qi and Exp

                    // Compute gains from spiritual root and realm
                    long qiGain = (long) (plugin.getConfigManager().getQiBaseGain() *
                            plugin.getSpiritualRootManager().getQiMultiplier(playerDataManager.getSpiritualRoot(player)) *
                            Math.pow(plugin.getConfigManager().getRealmProgressionBoost(), realmManager.getRealmIdByName(playerDataManager.getPlayerRealm(player))));
                    long expGain = (long) (plugin.getConfigManager().getExpBaseGain() *
                            plugin.getSpiritualRootManager().getExpMultiplier(playerDataManager.getSpiritualRoot(player)) *
                            Math.pow(plugin.getConfigManager().getRealmProgressionBoost(), realmManager.getRealmIdByName(playerDataManager.getPlayerRealm(player))));

                    long currentQi = plugin.getQiManager().getQi(player);
                    long maxQi = playerDataManager.getPlayerMaxQi(player);
                    long currentExp = playerDataManager.getPlayerExp(player);
                    long maxExp = playerDataManager.getPlayerMaxExp(player);

                    // Get the accumulation limit mode from config
                    String limitMode = plugin.getConfigManager().getAccumulationLimitMode();

                    // Stop meditating once both limits are reached in this mode
                    if (limitMode.equalsIgnoreCase("double_breakthrough")) {
                        long qiLimit = maxQi * 2; // 2x Qi limit
                        long expLimit = maxExp * 2; // 2x Exp limit

                        if (currentQi >= qiLimit && currentExp >= expLimit) {
                            // Clears the shared flag, removes the stand and stops this timer, so
                            // the player is free to move again.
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

                            cancel();
                            return;
                        }
                    }

                    StringBuilder gainMessage = new StringBuilder(ChatColor.GREEN + "You have gained ");
                    boolean hasGains = false;

                    // Add Qi

                    // Refresh the player's pool status
                    plugin.getPoolManager().checkPlayerInPool(player);

                    // Pool effect
                    boolean isInPool = plugin.getPoolManager().isPlayerInPool(player);
                    // A player outside a pool gets a multiplier of 1.0; the pool state is
                    // refreshed just above, before it is read.
                    double poolMultiplier = isInPool ? plugin.getPoolManager().getPoolBoostMultiplier(player) : 1.0;

                    // Apply multipliers
                    long actualQiGain = (long) (qiGain * poolMultiplier);

                    plugin.getQiManager().addQi(player, qiGain);
                    gainMessage.append(actualQiGain).append(" Qi");
                    hasGains = true;

                    plugin.getQiManager().addExperience(player, expGain);
                    if (hasGains) {
                        gainMessage.append(" and ");
                    }
                    gainMessage.append(expGain).append(" Exp");
                    hasGains = true;

                    // Show the gains if enabled in config
                    if (hasGains) {
                        // The chat summary comes from the Qi manager's gains message, and only
                        // when the config turns it on.
                        if (plugin.getConfigManager().showMeditationGains()) {
                            plugin.getQiManager().sendMeditationGainsMessage(player);
                        }
                    }

                    // Player data is saved after every grant, so progress is stored at each
                    // interval and not only when meditation ends.
                    playerDataManager.savePlayerData(player);

                    // Reset to the configured interval and then decremented below, so an interval
                    // of 5 gives the next grant on the fifth run after this one, 5 seconds later.
                    seconds = plugin.getConfigManager().getMeditationInterval();
                }

                seconds--;
            }
        };

        meditationTasks.put(playerUUID, meditationTask);
        // The first run is immediate (delay 0), then one every 20 ticks, which is one second at
        // the normal rate of 20 ticks per second.
        meditationTask.runTaskTimer(plugin, 0L, 20L); // Run every 1 second (20 ticks)
    }

    private void deactivateMeditation(Player player) {
        UUID playerUUID = player.getUniqueId();

        // The flag is cleared before the stand is removed, so the dismount and move handlers,
        // which check it, stop blocking the player.
        plugin.getQiManager().setMeditating(player, false);

        // Cancel the meditation task
        if (meditationTasks.containsKey(playerUUID)) {
            meditationTasks.get(playerUUID).cancel();
            meditationTasks.remove(playerUUID);
        }

        // Remove the armor stand
        if (meditationStands.containsKey(playerUUID)) {
            ArmorStand stand = meditationStands.get(playerUUID);
            if (stand != null && !stand.isDead()) {
                stand.remove();
            }
            meditationStands.remove(playerUUID);
        }

        player.sendMessage(plugin.getMessageManager().getMessage("meditation.deactivated"));
    }

    // Event handlers to prevent movement, teleportation, and dismounting

    // Prevent player movement
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (plugin.getQiManager().isMeditating(player)) {
            // Check if the player is moving (location changed)
            Location from = event.getFrom();
            Location to = event.getTo();
            // Only position is compared, so turning the head (yaw or pitch) is still allowed while
            // meditating.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_movement"));
            }
        }
    }

    // Prevent player teleportation
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (plugin.getQiManager().isMeditating(player)) {
            // Every teleport is cancelled while the flag is set, whatever caused it.
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_teleport"));
        }
    }

    // Prevent player from dismounting the armor stand
    @EventHandler
    public void onEntityDismount(EntityDismountEvent event) {
        // Only players are checked; while the flag is set the rider stays on the stand, so a
        // player can leave the seat only after meditation ends.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (plugin.getQiManager().isMeditating(player)) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().getMessage("meditation.no_dismount"));
            }
        }
    }
}
