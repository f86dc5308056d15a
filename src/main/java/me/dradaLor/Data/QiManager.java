/*
 * Stores each player's qi in the player data config under "<uuid>.Stats.qi" and adds qi and
 * experience scaled by the product of the pool, server-age, spirit-stone and race multipliers.
 * When the accumulation limit mode is "double_breakthrough", the result is capped at twice a
 * per-player maximum, and the file is saved after each change. In-memory maps keyed by UUID hold
 * meditation status, the last multiplier announced for each message kind, and running session
 * totals. setMeditating(true) starts a session; addQi and addExperience add to the totals while
 * meditating; sendMeditationGainsMessage reports them and sets them to zero; setMeditating(false)
 * clears every per-session map.
 */
package me.dradaLor.Data;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class QiManager {
    private final HashMap<UUID, Long> qiMap = new HashMap<>();
    /**
     * A UUID with no entry counts as not meditating; stopping stores false rather than removing
     * the entry.
     */
    private final HashMap<UUID, Boolean> meditationStatus = new HashMap<>();
    private final DradaLor plugin;

    public QiManager(DradaLor plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Reads the saved config on every call and returns 0 when the path is unset.
     */
    public long getQi(Player player) {
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.qi";
        return config.getLong(path, 0L);
    }
    
    public void addQi(Player player, long qiGain) {
        // Apply qi gain with various multipliers
        long currentQi = getQi(player);
        // Only used for the cap below.
        long maxQi = plugin.getPlayerDataManager().getPlayerMaxQi(player);
        
        // Apply meditation pool qi boost
        double poolMultiplier = isMeditating(player) ? 
            plugin.getPoolManager().getPoolBoostMultiplier(player) : 1.0;
        
        // Apply server age multiplier
        double ageMultiplier = plugin.getServerAgeManager().getQiMultiplier();
        
        // Apply spirit stone multiplier
        double spiritStoneMultiplier = plugin.getSpiritStoneManager().getBoostMultiplier(player);
        
        // Apply race qi gain multiplier
        double raceMultiplier = plugin.getRaceManager().getQiMultiplier(player);
        
        // The cast truncates toward zero: qiGain 100 with pool 1.5, age 1.0, stone 1.25 and race
        // 0.5 gives 93.75, stored as 93.
        long boostedQiGain = (long)(qiGain * poolMultiplier * ageMultiplier * spiritStoneMultiplier * raceMultiplier);
        
        long newQi = currentQi + boostedQiGain;
        
        // Cap based on configuration
        String limitMode = plugin.getConfigManager().getAccumulationLimitMode();
        // Example: maxQi 1000 gives a limit of 2000, so 1950 + 93 is stored as 2000; a stored
        // value already above the limit is also lowered to it.
        if (limitMode.equalsIgnoreCase("double_breakthrough")) {
            long limit = maxQi * 2;
            newQi = Math.min(newQi, limit);
        }
        
        // Save the qi value
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.qi";
        config.set(path, newQi);
        try {
            // On IOException the trace is printed and the config object still holds the new value.
            config.save(plugin.getPlayerDataManager().getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // If player is meditating, show boost messages and track gains
        if (isMeditating(player)) {
            // Show pool boost message if applicable
            if (poolMultiplier > 1.0 && !hasPoolMessageBeenSent(player, poolMultiplier)) {
                // Calculate boost percentage: (multiplier - 1.0) * 100, truncated to a whole number
                String message = plugin.getMessageManager().getMessage("pool.boost_qi")
                        .replace("{boost}", String.valueOf((int)((poolMultiplier - 1.0) * 100)));
                player.sendMessage(message);
                // Recording the multiplier keeps later calls at the same pool value silent until
                // it changes or the session ends.
                setPoolMessageStatus(player, poolMultiplier);
            }
            
            // Show age boost message if applicable
            if (!hasAgeMessageBeenSent(player, ageMultiplier)) {
                // Example: age 1.25 reports 25 and age 0.75 reports a 25 decline; exactly 1.0,
                // zero or negative values send nothing.
                if (ageMultiplier > 1.0) {
                    String message = plugin.getMessageManager().getMessage("age.boost_qi")
                            .replace("{boost}", String.valueOf((int)((ageMultiplier - 1.0) * 100)))
                            .replace("{phase}", plugin.getServerAgeManager().getCurrentPhase());
                    player.sendMessage(message);
                } else if (ageMultiplier < 1.0 && ageMultiplier > 0.0) {
                    String message = plugin.getMessageManager().getMessage("age.decline_qi")
                            .replace("{decline}", String.valueOf((int)((1.0 - ageMultiplier) * 100)))
                            .replace("{phase}", plugin.getServerAgeManager().getCurrentPhase());
                    player.sendMessage(message);
                }
                // Recorded even when no message was sent, so that value stays silent for the rest
                // of the session.
                setAgeMessageStatus(player, ageMultiplier);
            }
            
            // Track the qi boost for later combined message
            long qiBoost = boostedQiGain - qiGain;
            long[] currentGains = getMeditationGains(player);
            // Slot layout is [base qi, qi boost, base exp, exp boost]; the experience slots are
            // carried over unchanged.
            setMeditationGains(player, currentGains[0] + qiGain, currentGains[1] + qiBoost, currentGains[2], currentGains[3]);
        }
    }
    
    /**
     * Stores the amount as given, with no multipliers, cap or messages.
     */
    public void setQi(Player player, long amount) {
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.qi";
        config.set(path, amount);
        try {
            config.save(plugin.getPlayerDataManager().getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeQi(Player player, long amount) {
        // Qi removal is disabled; the attempt is only logged
        plugin.getLogger().info("Qi removal for " + player.getName() + 
                               " is disabled. Attempted to remove: " + amount + " Qi.");
    }
    
    public boolean isMeditating(Player player) {
        return meditationStatus.getOrDefault(player.getUniqueId(), false);
    }
    
    /**
     * Adds experience points that can be used for breakthroughs
     * @param player The player to add experience to
     * @param expGain The amount of experience to add
     */
    public void addExperience(Player player, long expGain) {
        // Only add experience if player is meditating
        if (!isMeditating(player)) {
            // Nothing is read, saved or tracked unless meditating, so the pool multiplier below
            // always applies in full.
            return;
        }
        
        // Get current experience
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.exp";
        long currentExp = config.getLong(path, 0L);
        
        // Apply experience multipliers
        double poolMultiplier = plugin.getPoolManager().getPoolBoostMultiplier(player);
        double ageMultiplier = plugin.getServerAgeManager().getQiMultiplier();
        double spiritStoneMultiplier = plugin.getSpiritStoneManager().getBoostMultiplier(player);
        double raceMultiplier = plugin.getRaceManager().getQiMultiplier(player);
        
        // Calculate final experience gain
        long boostedExpGain = (long)(expGain * poolMultiplier * ageMultiplier * spiritStoneMultiplier * raceMultiplier);
        
        // Update experience
        long newExp = currentExp + boostedExpGain;
        
        // Apply limit if configured
        String limitMode = plugin.getConfigManager().getAccumulationLimitMode();
        if (limitMode.equalsIgnoreCase("double_breakthrough")) {
            // Example: a max exp of 500 caps the stored experience at 1000.
            long maxExp = plugin.getPlayerDataManager().getPlayerMaxExp(player);
            long limit = maxExp * 2;
            newExp = Math.min(newExp, limit);
        }
        
        // Save the experience
        config.set(path, newExp);
        try {
            config.save(plugin.getPlayerDataManager().getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Show relevant messages for significant multipliers. The experience message keeps its own
        // record, so the qi message sent first in the same session does not suppress it.
        if (poolMultiplier > 1.0 && !Double.valueOf(poolMultiplier).equals(poolExpMessageStatus.get(player.getUniqueId()))) {
            String message = plugin.getMessageManager().getMessage("pool.boost_exp")
                    .replace("{boost}", String.valueOf((int)((poolMultiplier - 1.0) * 100)));
            player.sendMessage(message);
            poolExpMessageStatus.put(player.getUniqueId(), poolMultiplier);
        }
        
        // No record is kept for this message, so it is sent on each call while the stone
        // multiplier is above 1.0.
        if (spiritStoneMultiplier > 1.0) {
            String message = plugin.getMessageManager().getMessage("spiritstone.boost")
                    .replace("{boost}", String.valueOf((int)((spiritStoneMultiplier - 1.0) * 100)));
            player.sendMessage(message);
        }
        
        // Track the experience gain for later combined message
        long expBoost = boostedExpGain - expGain;
        long[] currentGains = getMeditationGains(player);
        // Only the experience slots change; the qi totals are carried over.
        setMeditationGains(player, currentGains[0], currentGains[1], currentGains[2] + expGain, currentGains[3] + expBoost);
    }
    
    /**
     * Calling RaceManager.getQiMultiplier when starting also updates its world and biome tracking
     * and may send its own messages.
     */
    public void setMeditating(Player player, boolean status) {
        meditationStatus.put(player.getUniqueId(), status);
        
        // Clear per-session tracking when meditation stops
        if (!status) {
            // Clearing these lets the next session announce every boost again and start its totals
            // from zero.
            ageMessageStatus.remove(player.getUniqueId());
            poolMessageStatus.remove(player.getUniqueId());
            poolExpMessageStatus.remove(player.getUniqueId());
            meditationGains.remove(player.getUniqueId());
            raceMessageStatus.remove(player.getUniqueId());
        } else {
            // When starting meditation, check for race debuffs
            double raceMultiplier = plugin.getRaceManager().getQiMultiplier(player);
            // Example: a race multiplier of 0.75 warns of -25%; a multiplier of 1.0 or more sends
            // nothing and records nothing.
            if (raceMultiplier < 1.0 && !hasRaceMessageBeenSent(player, raceMultiplier)) {
                String raceName = plugin.getRaceManager().getPlayerRace(player);
                String message = ChatColor.YELLOW + "WARNING: Your " + raceName + " race has a Qi gain debuff of -" + 
                                 (int)((1.0 - raceMultiplier) * 100) + "%";
                player.sendMessage(message);
                setRaceMessageStatus(player, raceMultiplier);
            }
        }
    }
    
    // Track the last multiplier announced per message, to avoid repetitive messages
    private final HashMap<UUID, Double> ageMessageStatus = new HashMap<>();
    private final HashMap<UUID, Double> poolMessageStatus = new HashMap<>();
    private final HashMap<UUID, Double> poolExpMessageStatus = new HashMap<>();
    private final HashMap<UUID, Double> raceMessageStatus = new HashMap<>();
    
    public void setAgeMessageStatus(Player player, double ageMultiplier) {
        ageMessageStatus.put(player.getUniqueId(), ageMultiplier);
    }
    
    /**
     * Compares with exact double equality, so any change in the multiplier counts as unannounced.
     */
    public boolean hasAgeMessageBeenSent(Player player, double currentAgeMultiplier) {
        return ageMessageStatus.containsKey(player.getUniqueId()) && 
               ageMessageStatus.get(player.getUniqueId()) == currentAgeMultiplier;
    }
    
    public void setPoolMessageStatus(Player player, double poolMultiplier) {
        poolMessageStatus.put(player.getUniqueId(), poolMultiplier);
    }
    
    public boolean hasPoolMessageBeenSent(Player player, double currentPoolMultiplier) {
        return poolMessageStatus.containsKey(player.getUniqueId()) && 
               poolMessageStatus.get(player.getUniqueId()) == currentPoolMultiplier;
    }
    
    public void setRaceMessageStatus(Player player, double raceMultiplier) {
        raceMessageStatus.put(player.getUniqueId(), raceMultiplier);
    }
    
    public boolean hasRaceMessageBeenSent(Player player, double currentRaceMultiplier) {
        return raceMessageStatus.containsKey(player.getUniqueId()) && 
               raceMessageStatus.get(player.getUniqueId()) == currentRaceMultiplier;
    }
    
    // Track meditation gains for combined message when player stops meditating
    private final HashMap<UUID, long[]> meditationGains = new HashMap<>();
    
    /**
     * Replaces the whole array, so callers pass all four totals even when changing only two.
     */
    public void setMeditationGains(Player player, long qiGain, long qiBoost, long expGain, long expBoost) {
        meditationGains.put(player.getUniqueId(), new long[]{qiGain, qiBoost, expGain, expBoost});
    }
    
    /**
     * Returns the stored array itself when present; the zero default is not stored.
     */
    public long[] getMeditationGains(Player player) {
        return meditationGains.getOrDefault(player.getUniqueId(), new long[]{0, 0, 0, 0});
    }
    
    /**
     * Must run before setMeditating(false), which removes the totals and would leave only zeros to
     * report.
     */
    public void sendMeditationGainsMessage(Player player) {
        long[] gains = getMeditationGains(player);
        
        // The template is chosen by which base totals are positive; boost values are inserted as
        // they are, including zero or negative ones.
        if (gains[0] > 0 && gains[2] > 0) {
            String message = plugin.getMessageManager().getMessage("meditation.gains")
                    .replace("{qi}", String.valueOf(gains[0]))
                    .replace("{qi_boost}", String.valueOf(gains[1]))
                    .replace("{exp}", String.valueOf(gains[2]))
                    .replace("{exp_boost}", String.valueOf(gains[3]));
            player.sendMessage(message);
        } else if (gains[0] > 0) {
            String message = plugin.getMessageManager().getMessage("meditation.qi_only")
                    .replace("{qi}", String.valueOf(gains[0]))
                    .replace("{qi_boost}", String.valueOf(gains[1]));
            player.sendMessage(message);
        } else if (gains[2] > 0) {
            String message = plugin.getMessageManager().getMessage("meditation.exp_only")
                    .replace("{exp}", String.valueOf(gains[2]))
                    .replace("{exp_boost}", String.valueOf(gains[3]));
            player.sendMessage(message);
        }
        
        // Reset gains after sending message
        setMeditationGains(player, 0, 0, 0, 0);
    }
}
