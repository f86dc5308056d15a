/*
 * Keeps the list of spiritual roots in spiritual_roots.yml, each stored under spiritual_roots.<id>
 * with a name, tier key, color, and Qi and experience multipliers, and picks one at random for a
 * player. The constructor loads the file and seeds four default roots when the section is absent.
 * reloadSpiritualRoots refills the same in-memory configuration from disk and converts entries
 * that still carry a rarity field. Lookups and setters find a root by its name, ignoring case, and
 * every setter writes the file straight away. The draw takes each root's weight from the plugin's
 * Tiers through the root's tier key, so tier weights decide how often each root comes up.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.dradaLor.DradaLor;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SpiritualRootManager
{
  private final File file;
  private final FileConfiguration config;
  private final Random random = new Random();
  /**
   * Supplies the Tiers instance used for weights and tier names, and the logger used by the rarity
   * migration.
   */
  private final DradaLor plugin;
  
  public SpiritualRootManager(File dataFolder, DradaLor plugin)
  {
    this.plugin = plugin;
    if (!dataFolder.exists()) {
      dataFolder.mkdirs();
    }
    file = new File(dataFolder, "spiritual_roots.yml");
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // A freshly created empty file loads as an empty configuration, which lacks the section and so
    // gets the defaults.
    config = YamlConfiguration.loadConfiguration(file);
    if (!config.contains("spiritual_roots")) {
      initializeDefaultRoots();
    }
  }
  
  /**
   * Entry i of the five lists forms root i under id i, so the defaults Mortal Root to Divine Root
   * sit at ids 0 to 3 with tiers Tier1 to Tier4 and multipliers 1, 2, 4 and 8.
   */
  private void initializeDefaultRoots() {
    List<String> roots = Arrays.asList("Mortal Root", "Earth Root", "Heavenly Root", "Divine Root");
    List<String> tierKeys = Arrays.asList("Tier1", "Tier2", "Tier3", "Tier4");
    List<String> colors = Arrays.asList("GRAY", "GREEN", "BLUE", "GOLD");
    List<Integer> qiMultipliers = Arrays.asList(1, 2, 4, 8);
    List<Integer> expMultipliers = Arrays.asList(1, 2, 4, 8);
    
    for (int i = 0; i < roots.size(); i++) {
      String rootPath = "spiritual_roots." + i;
      config.set(rootPath + ".name", roots.get(i));
      config.set(rootPath + ".tierKey", tierKeys.get(i));
      config.set(rootPath + ".color", colors.get(i));
      config.set(rootPath + ".qi_multiplier", qiMultipliers.get(i));
      config.set(rootPath + ".exp_multiplier", expMultipliers.get(i));
    }
    // A file that does not parse keeps its text, and the defaults stay in memory.
    if (ConfigManager.parses(file)) {
      saveConfig();
    }
  }
  
  private void saveConfig() {
    try {
      config.save(file);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void reloadSpiritualRoots() {
    FileConfiguration newConfig = YamlConfiguration.loadConfiguration(file);
    // The config field is final, so the reload clears every path of the same object and then
    // copies the file's paths in; clearing first stops keys deleted from the file from lingering
    // in memory.
    config.getKeys(true).forEach(key -> config.set(key, null));
    newConfig.getKeys(true).forEach(key -> config.set(key, newConfig.get(key)));
    
    // If the file holds no spiritual_roots section after loading, the defaults are seeded instead
    // of migrating.
    if (!config.contains("spiritual_roots")) {
      initializeDefaultRoots();
    } else {
      // Migrate the old "rarity" field to "tierKey"
      for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
        String rootPath = "spiritual_roots." + key;
        if (config.contains(rootPath + ".rarity")) {
          // An existing tierKey wins over the rarity value, and the rarity field is dropped either
          // way.
          if (!config.contains(rootPath + ".tierKey")) {
            String rarity = config.getString(rootPath + ".rarity", "Common");
            String tierKey = mapRarityToTierKey(rarity);
            config.set(rootPath + ".tierKey", tierKey);
            plugin.getLogger().info("Converted old rarity '" + rarity + "' to tierKey '" + tierKey + "' for spiritual root at " + rootPath);
          }
          config.set(rootPath + ".rarity", null);
          plugin.getLogger().info("Removed deprecated 'rarity' field for spiritual root at " + rootPath);
        }
      }
      // This save runs even when no entry changed, so every reload that finds roots rewrites the
      // file.
      saveConfig();
    }
  }

  /**
   * Matching ignores case: "Rare" becomes Tier3, both epic and legendary map to Tier4, and any
   * unlisted word falls back to Tier1.
   */
  private String mapRarityToTierKey(String rarity) {
    switch (rarity.toLowerCase()) {
      case "common": return "Tier1";
      case "uncommon": return "Tier2";
      case "rare": return "Tier3";
      case "epic": return "Tier4";
      case "legendary": return "Tier4";
      default: return "Tier1";
    }
  }
  
  /**
   * Returns the chosen name after messaging the player; with the section missing it returns Mortal
   * Root and sends nothing.
   */
  public String assignRandomSpiritualRoot(Player player)
  {
    if (!config.contains("spiritual_roots")) {
      return "Mortal Root";
    }
    List<String> rootNames = new ArrayList<>();
    List<Double> weights = new ArrayList<>();
    List<String> tierKeys = new ArrayList<>();
    List<String> colors = new ArrayList<>();
    List<Double> qiMultipliers = new ArrayList<>();
    
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      String rootPath = "spiritual_roots." + key;
      String rootName = config.getString(rootPath + ".name", "Mortal Root");
      String tierKey = config.getString(rootPath + ".tierKey", "Tier1");
      // Weight belongs to the tier, not the root: two roots in Tier1 each get the full Tier1
      // weight, and a tier key unknown to Tiers gives 0.1.
      double weight = this.plugin.getTiers().getTierWeight(tierKey);
      rootNames.add(rootName);
      weights.add(weight);
      tierKeys.add(tierKey);
      colors.add(config.getString(rootPath + ".color", "GRAY"));
      qiMultipliers.add(config.getDouble(rootPath + ".qi_multiplier", 1.0));
    }
    
    // Weighted random pick based on the tier weights
    double totalWeight = weights.stream().mapToDouble(Double::doubleValue).sum();
    // Weights are relative, so they need not add to 1. With the default roots and tiers the
    // cumulative bounds are 0.5, 0.8, 0.95 and 1.0; a draw of 0.62 fails 0.5, passes 0.8 and gives
    // Earth Root. When every weight is 0 the draw is 0 and the first root wins.
    double randomValue = this.random.nextDouble() * totalWeight;
    double cumulativeWeight = 0.0;
    for (int i = 0; i < rootNames.size(); i++) {
      cumulativeWeight += weights.get(i);
      if (randomValue <= cumulativeWeight) {
        String rootName = rootNames.get(i);
        String tierKey = tierKeys.get(i);
        String tierName = this.plugin.getTiers().getTierName(tierKey);
        String color = colors.get(i);
        double qiMultiplier = qiMultipliers.get(i);
        
        // ChatColor.valueOf needs an exact constant name such as GOLD; any other stored color
        // throws IllegalArgumentException here, before a root is returned.
        player.sendMessage(ChatColor.valueOf(color) + "You have been assigned the " + rootName + " (" + tierName + ")!");
        player.sendMessage(ChatColor.YELLOW + "Your Qi multiplier is: " + qiMultiplier + "x");
        return rootName;
      }
    }
    // This is reached if rounding leaves the draw above the last cumulative bound, or if the
    // section holds no root, which gives Mortal Root as a missing section does.
    return rootNames.isEmpty() ? "Mortal Root" : rootNames.get(0);
  }
  
  /**
   * A fractional value stored by setQiMultiplier, such as 2.5, is read as it is. An unknown
   * name gives 1.
   */
  public double getQiMultiplier(String rootName) {
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      // Names match ignoring case, and when two entries share a name the first in section key
      // order wins; the lookups and setters below match the same way.
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        return config.getDouble("spiritual_roots." + key + ".qi_multiplier", 1);
      }
    }
    return 1;
  }
  
  /**
   * Unknown names give 1. A fractional value is read as in getQiMultiplier.
   */
  public double getExpMultiplier(String rootName)
  {
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      String name = config.getString("spiritual_roots." + key + ".name");
      // Entries without a name are skipped here rather than compared.
      if ((name != null) && (name.equalsIgnoreCase(rootName))) {
        return config.getDouble("spiritual_roots." + key + ".exp_multiplier", 1);
      }
    }
    return 1;
  }
  
  /**
   * Builds a new list on each call, in section key order, leaving out missing or empty names; the
   * list is empty when the section is absent.
   */
  public List<String> getAllSpiritualRootNames()
  {
    List<String> rootNames = new ArrayList<>();
    if (config.contains("spiritual_roots")) {
      for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
        String name = config.getString("spiritual_roots." + key + ".name");
        if ((name != null) && (!name.isEmpty())) {
          rootNames.add(name);
        }
      }
    }
    return rootNames;
  }
  
  /**
   * Does nothing when the section is missing, and does not check whether the name is already in
   * use.
   */
  public void addSpiritualRoot(String name) {
    if (config.contains("spiritual_roots")) {
      int newId = 0;
      // Takes the lowest unused numeric id: with 0, 1 and 3 present, the new root gets 2.
      while (config.contains("spiritual_roots." + newId)) {
        newId++;
      }
      String rootPath = "spiritual_roots." + newId;
      config.set(rootPath + ".name", name);
      config.set(rootPath + ".tierKey", "Tier1");
      config.set(rootPath + ".color", "GRAY");
      config.set(rootPath + ".qi_multiplier", 1);
      config.set(rootPath + ".exp_multiplier", 1);
      saveConfig();
    }
  }
  
  /**
   * Removes the whole entry of the first match; ids are not renumbered, so the gap is filled by
   * the next addSpiritualRoot.
   */
  public void removeSpiritualRoot(String rootName) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        config.set("spiritual_roots." + key, null);
        saveConfig();
        return;
      }
    }
  }
  
  /**
   * Like the setters below, changes only the first matching entry and saves at once; an unknown
   * name changes and saves nothing.
   */
  public void setSpiritualRootName(String oldName, String newName) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(oldName)) {
        config.set("spiritual_roots." + key + ".name", newName);
        saveConfig();
        return;
      }
    }
  }
  
  /**
   * The stored text is later passed to ChatColor.valueOf when the root is drawn.
   */
  public void setColor(String rootName, String color) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        config.set("spiritual_roots." + key + ".color", color);
        saveConfig();
        return;
      }
    }
  }
  
  public void setQiMultiplier(String rootName, double multiplier) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        config.set("spiritual_roots." + key + ".qi_multiplier", multiplier);
        saveConfig();
        return;
      }
    }
  }
  
  public void setExpMultiplier(String rootName, double multiplier) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        config.set("spiritual_roots." + key + ".exp_multiplier", multiplier);
        saveConfig();
        return;
      }
    }
  }
  
  /**
   * The key is not checked against Tiers; a key Tiers does not know draws with weight 0.1 and
   * shows as Unknown.
   */
  public void setTierKey(String rootName, String tierKey) {
    if (!config.contains("spiritual_roots")) return;
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        config.set("spiritual_roots." + key + ".tierKey", tierKey);
        saveConfig();
        return;
      }
    }
  }
  
  /**
   * Falls back to GRAY both when the section is missing and when no name matches.
   */
  public String getColor(String rootName) {
    if (!config.contains("spiritual_roots")) return "GRAY";
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        return config.getString("spiritual_roots." + key + ".color", "GRAY");
      }
    }
    return "GRAY";
  }
  
  /**
   * Falls back to Tier1 in the same two cases.
   */
  public String getTierKey(String rootName) {
    if (!config.contains("spiritual_roots")) return "Tier1";
    for (String key : config.getConfigurationSection("spiritual_roots").getKeys(false)) {
      if (config.getString("spiritual_roots." + key + ".name").equalsIgnoreCase(rootName)) {
        return config.getString("spiritual_roots." + key + ".tierKey", "Tier1");
      }
    }
    return "Tier1";
  }
}
