/*
 * Keeps the rarity tiers in tiers.yml, each under tiers.<key> with a display name, a draw weight
 * and a color, and serves them to SpiritualRootManager, whose roots refer to tiers by key. The
 * constructor and reloadTiers fill one in-memory configuration and seed four defaults when the
 * tiers section is absent. Every change method saves the file straight away.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Tiers {
    private final File file;
    private final FileConfiguration config;

    public Tiers(File dataFolder) {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        this.file = new File(dataFolder, "tiers.yml");
        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.config = YamlConfiguration.loadConfiguration(this.file);
        if (!this.config.contains("tiers")) {
            initializeDefaultTiers();
        }
    }

    private void initializeDefaultTiers() {
        // A HashMap has no fixed order, so the four sections are created in its iteration order,
        // which getAllTierKeys later reports; the default weights add up to 1.0.
        Map<String, Object> defaultTiers = new HashMap<>();
        defaultTiers.put("Tier1", Map.of("name", "Common", "weight", 0.5, "color", "GRAY"));
        defaultTiers.put("Tier2", Map.of("name", "Uncommon", "weight", 0.3, "color", "GREEN"));
        defaultTiers.put("Tier3", Map.of("name", "Rare", "weight", 0.15, "color", "BLUE"));
        defaultTiers.put("Tier4", Map.of("name", "Legendary", "weight", 0.05, "color", "GOLD"));
        for (Map.Entry<String, Object> entry : defaultTiers.entrySet()) {
            // The cast lets createSection turn each Map.of value into a nested section with name,
            // weight and color keys.
            this.config.createSection("tiers." + entry.getKey(), (Map<?, ?>) entry.getValue());
        }
        // A file that does not parse keeps its text, and the defaults stay in memory.
        if (ConfigManager.parses(this.file)) {
            saveConfig();
        }
    }

    private void saveConfig() {
        try {
            this.config.save(this.file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills the existing object, since the field is final; unlike the root reload, it
     * writes the file only when defaults were seeded.
     */
    public void reloadTiers() {
        FileConfiguration newConfig = YamlConfiguration.loadConfiguration(this.file);
        this.config.getKeys(true).forEach(key -> this.config.set(key, null));
        newConfig.getKeys(true).forEach(key -> this.config.set(key, newConfig.get(key)));
        if (!this.config.contains("tiers")) {
            initializeDefaultTiers();
        }
    }

    public List<String> getAllTierKeys() {
        List<String> tierKeys = new ArrayList<>();
        if (this.config.contains("tiers")) {
            tierKeys.addAll(this.config.getConfigurationSection("tiers").getKeys(false));
        }
        return tierKeys;
    }

    public String getTierName(String tierKey) {
        return this.config.getString("tiers." + tierKey + ".name", "Unknown");
    }

    /**
     * An unknown key yields 0.1, the same weight addTier gives a new tier, so roots that point at
     * a missing tier still take part in the draw.
     */
    public double getTierWeight(String tierKey) {
        return this.config.getDouble("tiers." + tierKey + ".weight", 0.1);
    }

    public String getTierColor(String tierKey) {
        return this.config.getString("tiers." + tierKey + ".color", "GRAY");
    }

    /**
     * Writes the name, weight 0.1 and color GRAY under the key, adding the tier or overwriting an
     * existing one. Does nothing when the "tiers" section is missing.
     */
    public void addTier(String tierKey, String name) {
        if (this.config.contains("tiers")) {
            String tierPath = "tiers." + tierKey;
            this.config.set(tierPath + ".name", name);
            this.config.set(tierPath + ".weight", 0.1);
            this.config.set(tierPath + ".color", "GRAY");
            saveConfig();
        }
    }

    /**
     * Roots still naming a removed key fall back to weight 0.1 and the name Unknown.
     */
    public void removeTier(String tierKey) {
        if (this.config.contains("tiers")) {
            this.config.set("tiers." + tierKey, null);
            saveConfig();
        }
    }

    /**
     * These setters act only on a key that already exists, so, unlike addTier, they never create a
     * tier.
     */
    public void setTierName(String tierKey, String name) {
        if (this.config.contains("tiers." + tierKey)) {
            this.config.set("tiers." + tierKey + ".name", name);
            saveConfig();
        }
    }

    public void setTierWeight(String tierKey, double weight) {
        if (this.config.contains("tiers." + tierKey)) {
            this.config.set("tiers." + tierKey + ".weight", weight);
            saveConfig();
        }
    }

    public void setTierColor(String tierKey, String color) {
        if (this.config.contains("tiers." + tierKey)) {
            this.config.set("tiers." + tierKey + ".color", color);
            saveConfig();
        }
    }
}
