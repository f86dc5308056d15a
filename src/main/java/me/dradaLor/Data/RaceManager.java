package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Race definitions are read from races.yml once, at construction. Each player's chosen race lives
 * in their player data file.
 */
public class RaceManager {
    private final DradaLor plugin;
    private final Map<UUID, String> playerRaces;
    
    // World and biome message tracking
    private final Map<UUID, String> playerLastWorld;
    private final Map<UUID, String> playerLastBiome;
    private final Map<UUID, Double> playerLastWorldMultiplier;
    private final Map<UUID, Double> playerLastBiomeMultiplier;
    
    // Store race configurations
    private final File racesFile;
    private final FileConfiguration racesConfig;

    public RaceManager(DradaLor plugin) {
        this.plugin = plugin;
        this.playerRaces = new HashMap<>();
        this.playerLastWorld = new HashMap<>();
        this.playerLastBiome = new HashMap<>();
        this.playerLastWorldMultiplier = new HashMap<>();
        this.playerLastBiomeMultiplier = new HashMap<>();
        
        // Load race configurations
        this.racesFile = new File(plugin.getDataFolder(), "races.yml");
        // The bundled races.yml is copied only when absent, so an edited file is never
        // overwritten.
        if (!racesFile.exists()) {
            plugin.saveResource("races.yml", false);
        }
        this.racesConfig = YamlConfiguration.loadConfiguration(racesFile);        
    }
    
    /**
     * Gets a player's race from storage
     * @param player The player to get race for
     * @return The race name or "None" if not found
     */
    public String getPlayerRace(Player player) {
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.race";
        String race = config.getString(path, "None");
        playerRaces.put(player.getUniqueId(), race);
        return race;
    }
    
    /**
     * Assigns a race to a player
     * @param player The player to assign the race to
     * @param race The race name to assign
     */
    public void setPlayerRace(Player player, String race) {
        // The modifiers are read from the new race's section: getAttackDamageModifier and
        // getDefenseModifier look the race up in the saved file, which still holds the old one.
        playerRaces.put(player.getUniqueId(), race);
        FileConfiguration config = plugin.getPlayerDataManager().getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.race";
        config.set(path, race);
        
        // Store the modifiers
        String attackPath = player.getUniqueId().toString() + ".Stats.attackModifier";
        String defensePath = player.getUniqueId().toString() + ".Stats.defenseModifier";
        double attackModifier = racesConfig.getDouble("races." + race + ".attack_modifier", 0.0);
        double defenseModifier = racesConfig.getDouble("races." + race + ".defense_modifier", 0.0);
        config.set(attackPath, attackModifier);
        config.set(defensePath, defenseModifier);
        
        // Save the file
        try {
            config.save(plugin.getPlayerDataManager().getPlayerFile(player));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save player race data for " + player.getName() + ": " + e.getMessage());
        }
        
        // Tell the player which stat modifiers apply
        if (attackModifier != 0 || defenseModifier != 0) {
            String message = "§eYour " + race + " race has applied the following stats: ";
            if (attackModifier > 0) {
                message += "+" + attackModifier + " Attack";
            } else if (attackModifier < 0) {
                message += attackModifier + " Attack"; // Negative sign already included
            }
            
            if (defenseModifier > 0) {
                message += (attackModifier != 0 ? ", " : "") + "+" + defenseModifier + " Defense";
            } else if (defenseModifier < 0) {
                message += (attackModifier != 0 ? ", " : "") + defenseModifier + " Defense"; // Negative sign already included
            }
            
            player.sendMessage(message);
        }
    }
      /**
     * Checks if a player has a race assigned
     * @param player The player to check
     * @return true if player has a race assigned, false otherwise
     */
    public boolean hasSelectedRace(Player player) {
        // A stored race spelled exactly "None" counts as unselected.
        return !getPlayerRace(player).equals("None");
    }
    
    /**
     * Gets the qi multiplier for a player based on their race and current conditions
     * @param player The player to get multiplier for
     * @return The qi multiplier
     */
    public double getQiMultiplier(Player player) {
        // A race with no section in races.yml, including "None", gets 1.0. Conditions are maps
        // holding "world" (a string or list) or "biome" (a list), each with a "multiplier".
        String race = getPlayerRace(player);
        ConfigurationSection raceSection = racesConfig.getConfigurationSection("races." + race);
        
        if (raceSection == null) {
            return 1.0;
        }
        
        double defaultMultiplier = raceSection.getDouble("qi_multiplier.default", 1.0);
        List<Map<?, ?>> conditions = raceSection.getMapList("qi_multiplier.conditions");
        
        // Check for world and biome conditions
        String biome = player.getLocation().getBlock().getBiome().name();
        
        // World-based message
        UUID playerId = player.getUniqueId();
        String currentWorld = player.getWorld().getName();
        
        String lastWorld = playerLastWorld.get(playerId);
        
        // First check for world-specific multipliers
        if (lastWorld == null || !lastWorld.equals(currentWorld)) {
            // World has changed or first time checking
            playerLastWorld.put(playerId, currentWorld);
            
            // Check world conditions
            for (Map<?, ?> condition : conditions) {
                if (condition.containsKey("world")) {
                    Object worldObj = condition.get("world");
                    boolean matchesWorld = false;
                    
                    if (worldObj instanceof String) {
                        matchesWorld = currentWorld.equals(worldObj);
                    } else if (worldObj instanceof List<?>) {
                        matchesWorld = ((List<?>) worldObj).contains(currentWorld);
                    }
                    
                    if (matchesWorld) {
                        // Apply world multiplier regardless of whether it's 1.0 or not
                        double multiplier = ((Number) condition.get("multiplier")).doubleValue();
                        
                        // Only announce multipliers that differ from 1.0
                        if (multiplier != 1.0) {
                            String message;
                            if (multiplier > 1.0) {
                                message = "§eYour " + race + " race has a Qi gain bonus of +" + 
                                        String.format("%.0f", (multiplier - 1.0) * 100) + 
                                        "% in this world (" + currentWorld + ").";
                            } else {
                                message = "§eWARNING: Your " + race + " race has a Qi gain penalty of -" + 
                                        String.format("%.0f", (1.0 - multiplier) * 100) + 
                                        "% in this world (" + currentWorld + ").";
                            }
                            player.sendMessage(message);
                            
                            // Log for debugging
                            if (race.equals("Astral") && (currentWorld.equals("world_the_end") || currentWorld.contains("end"))) {
                                plugin.getLogger().info("Astral race multiplier in world '" + currentWorld + "' for player " + 
                                    player.getName() + ": " + multiplier);
                            }
                        }
                        
                        // Returning here skips the biome checks and leaves
                        // playerLastWorldMultiplier untouched.
                        return multiplier;
                    }
                }
            }
        } else {
            // Check for world conditions (but don't spam messages)
            for (Map<?, ?> condition : conditions) {
                if (condition.containsKey("world")) {
                    Object worldObj = condition.get("world");
                    boolean matchesWorld = false;
                    
                    if (worldObj instanceof String) {
                        matchesWorld = currentWorld.equals(worldObj);
                    } else if (worldObj instanceof List<?>) {
                        matchesWorld = ((List<?>) worldObj).contains(currentWorld);
                    }
                    
                    if (matchesWorld) {
                        return ((Number) condition.get("multiplier")).doubleValue();
                    }
                }
            }
        }
        
        // Then check for biome-specific conditions
        boolean hasBiomeCondition = false;
        for (Map<?, ?> condition : conditions) {
            if (condition.containsKey("biome")) {
                hasBiomeCondition = true;
                break;
            }
        }
        
        // First apply any world-specific multiplier as a base
        double worldMultiplier = defaultMultiplier;
        // This is a looser world match than the early-return loops: it ignores case and accepts
        // substrings, so a condition "nether" matches world "world_nether". The first matching
        // condition wins, otherwise the default is used. It is reached only when no exact match
        // returned earlier.
        for (Map<?, ?> condition : conditions) {
            if (condition.containsKey("world")) {
                Object worldObj = condition.get("world");
                boolean matchesWorld = false;
                
                if (worldObj instanceof String) {
                    String worldStr = (String) worldObj;
                    matchesWorld = currentWorld.equalsIgnoreCase(worldStr) || 
                                  currentWorld.toLowerCase().contains(worldStr.toLowerCase());
                } else if (worldObj instanceof List<?>) {
                    List<?> worldList = (List<?>) worldObj;
                    for (Object w : worldList) {
                        if (w instanceof String) {
                            String worldName = (String) w;
                            if (currentWorld.equalsIgnoreCase(worldName) || 
                                currentWorld.toLowerCase().contains(worldName.toLowerCase())) {
                                matchesWorld = true;
                                break;
                            }
                        }
                    }
                }
                
                if (matchesWorld) {
                    worldMultiplier = ((Number) condition.get("multiplier")).doubleValue();
                    break;
                }
            }
        }
        
        // Then check for biome-specific conditions
        String lastBiome = playerLastBiome.get(playerId);
        
        // Biome messages are considered only when the biome differs from the last one seen. The
        // stored biome is updated before matching. Matching is by substring, so "FOREST" also
        // matches "BIRCH_FOREST". The "biome" value must be a list.
        if (hasBiomeCondition && (lastBiome == null || !lastBiome.equals(biome))) {
            // Biome has changed, update and check if message needs to be shown
            playerLastBiome.put(playerId, biome);
            
            // Biome conditions
            for (Map<?, ?> condition : conditions) {
                if (condition.containsKey("biome")) {
                    List<String> biomes = (List<String>) condition.get("biome");
                    for (String b : biomes) {
                        if (biome.contains(b)) {
                            double multiplier = ((Number) condition.get("multiplier")).doubleValue();
                            // A biome multiplier is announced only when it differs from the last
                            // announced biome multiplier, or from the default when none has been
                            // announced. A multiplier of 1.0 is never announced or recorded.
                            Double lastMultiplier = playerLastBiomeMultiplier.getOrDefault(playerId, defaultMultiplier);
                            
                            // Only message if multiplier changed
                            if (!lastMultiplier.equals(multiplier) && multiplier != 1.0) {
                                String message;
                                if (multiplier > 1.0) {
                                    message = "§eYour " + race + " race has a Qi gain bonus of +" + 
                                            String.format("%.0f", (multiplier - 1.0) * 100) + 
                                            "% in this biome (" + biome + ").";
                                } else {
                                    message = "§eWARNING: Your " + race + " race has a Qi gain penalty of -" + 
                                            String.format("%.0f", (1.0 - multiplier) * 100) + 
                                            "% in this biome (" + biome + ").";
                                }
                                player.sendMessage(message);
                                playerLastBiomeMultiplier.put(playerId, multiplier);
                            }
                            
                            return multiplier;
                        }
                    }
                }
            }
            
            // If we reach here, no biome condition matched, so update the world message if needed
            if (worldMultiplier != defaultMultiplier) {
                Double lastMultiplier = playerLastWorldMultiplier.getOrDefault(playerId, defaultMultiplier);
                
                // Only message if multiplier changed
                if (!lastMultiplier.equals(worldMultiplier)) {
                    String message;
                    if (worldMultiplier > 1.0) {
                        message = "§eYour " + race + " race has a Qi gain bonus of +" + 
                                String.format("%.0f", (worldMultiplier - 1.0) * 100) + 
                                "% in this world (" + currentWorld + ").";
                    } else {
                        message = "§eWARNING: Your " + race + " race has a Qi gain penalty of -" + 
                                String.format("%.0f", (1.0 - worldMultiplier) * 100) + 
                                "% in this world (" + currentWorld + ").";
                    }
                    player.sendMessage(message);
                    playerLastWorldMultiplier.put(playerId, worldMultiplier);
                }
            }
        } else if (hasBiomeCondition) {
            // Biome hasn't changed, just return the appropriate multiplier
            for (Map<?, ?> condition : conditions) {
                if (condition.containsKey("biome")) {
                    List<String> biomes = (List<String>) condition.get("biome");
                    for (String b : biomes) {
                        if (biome.contains(b)) {
                            return ((Number) condition.get("multiplier")).doubleValue();
                        }
                    }
                }
            }
        }
        
        // The result falls back to the loose world multiplier, which is the default when no world
        // condition matched. This covers races without biome conditions and biomes with no match.
        return worldMultiplier;
    }
    
    /**
     * Applies race effects to a player
     * @param player The player to apply effects to
     */
    public void applyRaceEffects(Player player) {
        String race = getPlayerRace(player);
        ConfigurationSection raceSection = racesConfig.getConfigurationSection("races." + race);
        
        if (raceSection == null) {
            return;
        }
        
        List<Map<?, ?>> effects = raceSection.getMapList("effects");
        
        for (Map<?, ?> effect : effects) {
            String type = (String) effect.get("type");
            // A missing level means level 1, which becomes amplifier 0 below.
            int level = effect.containsKey("level") ? ((Number) effect.get("level")).intValue() : 1;
            String durationStr = String.valueOf(effect.get("duration"));
            boolean ambient = effect.containsKey("ambient") ? (boolean) effect.get("ambient") : false;
            boolean particles = effect.containsKey("particles") ? (boolean) effect.get("particles") : false;
            String condition = effect.containsKey("condition") ? (String) effect.get("condition") : "";
            
            int duration;
            // Duration is in ticks, and "INFINITE" maps to Integer.MAX_VALUE ticks.
            if (durationStr.equals("INFINITE")) {
                duration = Integer.MAX_VALUE;
            } else {
                duration = Integer.parseInt(durationStr);
            }
            
            PotionEffectType effectType = PotionEffectType.getByName(type);
            if (effectType != null) {
                // Check conditions; only NEAR_LAVA is supported
                if (!condition.isEmpty()) {
                    if (!condition.equals("NEAR_LAVA") || !isNearLava(player)) {
                        continue;
                    }
                }
                
                // Apply the effect with the correct parameters
                PotionEffect potionEffect = new PotionEffect(effectType, duration, level - 1, ambient, particles);
                player.addPotionEffect(potionEffect);
                
                if (!condition.isEmpty()) {
                    player.sendMessage("§e" + race + " Race effect applied: " + type + " due to " + condition);
                } else {
                    player.sendMessage("§e" + race + " Race effect applied: " + type);
                }
            }
        }
        
        // Show stat modifiers if applicable
        double attackModifier = getAttackDamageModifier(player);
        double defenseModifier = getDefenseModifier(player);
        
        if (attackModifier != 0 || defenseModifier != 0) {
            String message = "§e" + race + " Race stats: ";
            if (attackModifier > 0) {
                message += "+" + attackModifier + " Attack";
            } else if (attackModifier < 0) {
                message += attackModifier + " Attack"; // Already has the minus sign
            }
            
            if (defenseModifier > 0) {
                message += (attackModifier != 0 ? ", " : "") + "+" + defenseModifier + " Defense";
            } else if (defenseModifier < 0) {
                message += (attackModifier != 0 ? ", " : "") + defenseModifier + " Defense"; // Already has the minus sign
            }
            
            player.sendMessage(message);
        }
    }
    
    /**
     * Checks if a player is near lava
     * @param player The player to check
     * @return true if near lava, false otherwise
     */
    private boolean isNearLava(Player player) {
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (player.getLocation().add(x, y, z).getBlock().getType() == Material.LAVA) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Gets the attack damage modifier for the player's race
     * @param player The player to check
     * @return The attack modifier
     */
    public double getAttackDamageModifier(Player player) {
        String race = getPlayerRace(player);
        ConfigurationSection raceSection = racesConfig.getConfigurationSection("races." + race);
        
        // A race without a section or key gets modifier 0.0.
        if (raceSection == null) {
            return 0.0;
        }
        
        return raceSection.getDouble("attack_modifier", 0.0);
    }
    
    /**
     * Gets the defense modifier for the player's race
     * @param player The player to check
     * @return The defense modifier
     */
    public double getDefenseModifier(Player player) {
        String race = getPlayerRace(player);
        ConfigurationSection raceSection = racesConfig.getConfigurationSection("races." + race);
        
        if (raceSection == null) {
            return 0.0;
        }
        
        return raceSection.getDouble("defense_modifier", 0.0);
    }
}
