/*
 * Stores each player's cultivation stats, levels and one flag in a YAML file named after the
 * player's UUID, with every key nested under that UUID. Each getter reloads the file from disk and
 * each setter saves at once, so the file on disk is the only state the methods share. A read made
 * after any setter therefore sees the new value. loadPlayerData prepares the file, either writing
 * defaults for a new player or moving keys from an older flat layout. Stage and realm changes
 * chain these setters to add configured bonuses, push health onto the live player and, for realms,
 * fire a change event.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;

import me.dradaLor.DradaLor;
import me.dradaLor.Events.PlayerRealmChangeEvent;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    /**
     * Gives access to the Qi, config, message and permission managers and the server's plugin
     * manager used during saves and realm changes.
     */
    private final DradaLor plugin;
    private final File playerDataFolder;
    /**
     * Only used when a player gets first-time defaults, to roll a random spiritual root.
     */
    private final SpiritualRootManager spiritualRootManager;
    /**
     * Maps realm ids to names and back, and supplies each realm's stage count for advanceStage.
     */
    private final RealmManager realmManager;

    public PlayerDataManager(DradaLor plugin, SpiritualRootManager spiritualRootManager, RealmManager realmManager) {
        this.plugin = plugin;
        this.spiritualRootManager = spiritualRootManager;
        this.realmManager = realmManager;
        // Creates the PlayerData directory under the plugin's data folder up front, so later
        // config.save calls have a directory to write into.
        playerDataFolder = new File(plugin.getDataFolder(), "PlayerData");
        if (!playerDataFolder.exists()) {
            playerDataFolder.mkdirs();
        }
    }

    // Get the player file 
    public File getPlayerFile(Player player) {
        // Keyed by UUID rather than name, so a renamed player keeps the same file; the current
        // name is stored inside it under uuid.name.
        return new File(playerDataFolder, player.getUniqueId() + ".yml");
    }

    // Get the player data configuration
    public FileConfiguration getPlayerDataConfig(Player player) {
        File playerFile = getPlayerFile(player);
        // Parses the file fresh on every call with no caching, which is why repeated getters in
        // one method each hit the disk.
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    // Save the player data to the file
    public void savePlayerData(Player player) {
        // Apart from qi, which comes from the Qi manager, every value is read back from this same
        // file. The call therefore mostly rewrites stored values while refreshing the name, qi and
        // the full key layout.
        File playerFile = getPlayerFile(player);
        FileConfiguration config = getPlayerDataConfig(player);
        String uuid = player.getUniqueId().toString();

        // Store player name within the UUID section
        config.set(uuid + ".name", player.getName());

        // Store player's stats
        String statsPath = uuid + ".Stats";
        // Qi is the only stat whose live value lives outside this file, so this line is what
        // copies it into storage.
        config.set(statsPath + ".qi", plugin.getQiManager().getQi(player));
        config.set(statsPath + ".exp", getPlayerExp(player));
        config.set(statsPath + ".maxQi", getPlayerMaxQi(player));
        config.set(statsPath + ".maxExp", getPlayerMaxExp(player));
        config.set(statsPath + ".health", getPlayerHealth(player));
        config.set(statsPath + ".maxHealth", getPlayerMaxHealth(player));
        config.set(statsPath + ".attackDamage", getPlayerAttackDamage(player));
        config.set(statsPath + ".armor", getPlayerArmor(player));
        config.set(statsPath + ".spiritual_root", getSpiritualRoot(player));

        // Store player's levels
        String levelsPath = uuid + ".Levels";
        config.set(levelsPath + ".realm", getPlayerRealm(player));
        config.set(levelsPath + ".stage", getPlayerStage(player));

        // Store player's boolean flags
        String flagsPath = uuid + ".Flags";
        config.set(flagsPath + ".hasReceivedBook", hasReceivedBook(player));

        try {
            config.save(playerFile);
        } catch (IOException e) {
            // Save failures are printed and swallowed here and in most other saves, so callers
            // carry on as if the write succeeded.
            e.printStackTrace();
        }
    }

    // Load the player data from the file
    public void loadPlayerData(Player player) {
        File playerFile = getPlayerFile(player);

        // Three outcomes follow: no file means fresh defaults, a file with a UUID section is left
        // as is, and a file without one is treated as the older flat layout.
        if (!playerFile.exists()) {
            assignNewPlayerData(player);
            return;
        }

        FileConfiguration config = getPlayerDataConfig(player);
        String uuid = player.getUniqueId().toString();

        // Check if the player data exists under the new structure
        if (config.contains(uuid)) {
            // Even a file holding only uuid.name counts as already migrated, so missing stats then
            // fall back to each getter's default.
            return;
        }

        // Data migration from older structure to the new one
        migrateOldData(player, config);
    }

    // Migrate older data structure to new structure
    private void migrateOldData(Player player, FileConfiguration config) {
        // Load old data
        int oldQi = config.getInt("qi", 0);
        // Fallbacks match the new-player defaults for numbers, but root and realm default to fixed
        // strings here instead of a random root and the realm with id 0.
        int oldExp = config.getInt("exp", 0);
        int oldMaxQi = config.getInt("maxQi", 100);
        int oldMaxExp = config.getInt("maxExp", 100);
        double oldHealth = config.getDouble("health", 20);
        double oldMaxHealth = config.getDouble("maxHealth", 20);
        double oldAttackDamage = config.getDouble("attackDamage", 1);
        double oldArmor = config.getDouble("armor", 0);
        String oldRoot = config.getString("spiritual_root", "Mortal Root");
        String oldRealm = config.getString("realm", "Mortal");
        int oldStage = config.getInt("stage", 1);

        // Remove old data keys
        config.set("qi", null);
        config.set("exp", null);
        config.set("maxQi", null);
        config.set("maxExp", null);
        config.set("health", null);
        config.set("maxHealth", null);
        config.set("attackDamage", null);
        config.set("armor", null);
        config.set("spiritual_root", null);
        config.set("realm", null);
        config.set("stage", null);

        String uuid = player.getUniqueId().toString();
        config.set(uuid + ".name", player.getName());

        String statsPath = uuid + ".Stats";
        config.set(statsPath + ".qi", oldQi);
        config.set(statsPath + ".exp", oldExp);
        config.set(statsPath + ".maxQi", oldMaxQi);
        config.set(statsPath + ".maxExp", oldMaxExp);
        config.set(statsPath + ".health", oldHealth);
        config.set(statsPath + ".maxHealth", oldMaxHealth);
        config.set(statsPath + ".attackDamage", oldAttackDamage);
        config.set(statsPath + ".armor", oldArmor);
        config.set(statsPath + ".spiritual_root", oldRoot);

        String levelsPath = uuid + ".Levels";
        config.set(levelsPath + ".realm", oldRealm);
        config.set(levelsPath + ".stage", oldStage);

        String flagsPath = uuid + ".Flags";
        // The older layout had no book flag, so migrated players are treated as not having
        // received it.
        config.set(flagsPath + ".hasReceivedBook", false);

        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Assign default data for a new player
    private void assignNewPlayerData(Player player) {
        // Only reached when the file does not exist, so the loaded configuration starts without
        // keys and the defaults below form the whole file.
        File playerFile = getPlayerFile(player);
        FileConfiguration config = getPlayerDataConfig(player);
        String uuid = player.getUniqueId().toString();

        // Store player name within the UUID section
        config.set(uuid + ".name", player.getName());

        // Default stats configurations
        String statsPath = uuid + ".Stats";
        config.set(statsPath + ".qi", 0);
        config.set(statsPath + ".exp", 0);
        config.set(statsPath + ".maxQi", 100);
        config.set(statsPath + ".maxExp", 100);
        config.set(statsPath + ".health", 20.0);
        config.set(statsPath + ".maxHealth", 20.0);
        config.set(statsPath + ".attackDamage", 1.0);
        config.set(statsPath + ".armor", 0.0);
        // This is the one place a root is chosen at random; every later read returns the stored
        // string.
        config.set(statsPath + ".spiritual_root", spiritualRootManager.assignRandomSpiritualRoot(player));

        String levelsPath = uuid + ".Levels";
        // New players start in whatever realm id 0 maps to, at stage 1.
        config.set(levelsPath + ".realm", realmManager.getRealmName(0));
        config.set(levelsPath + ".stage", 1);

        String flagsPath = uuid + ".Flags";
        config.set(flagsPath + ".hasReceivedBook", false);

        try {
            config.save(playerFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Retrieve player's experience points
    public long getPlayerExp(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.exp";
        return config.getLong(path, 0);
    }

    // Retrieve player's maximum Qi
    public long getPlayerMaxQi(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxQi";
        // A missing maxQi falls back to the configured initial value, while new files are written
        // with 100, so the two can differ if the config changes.
        return config.getLong(path, plugin.getConfigManager().getInitialQi());
    }

    // Retrieve player's maximum experience
    public long getPlayerMaxExp(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxExp";
        return config.getLong(path, plugin.getConfigManager().getInitialExp());
    }

    // Retrieve player's spiritual root
    public String getSpiritualRoot(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.spiritual_root";
        // The same "Mortal Root" fallback is used during migration.
        return config.getString(path, "Mortal Root");
    }

    // Retrieve player's current realm
    public String getPlayerRealm(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Levels.realm";
        return config.getString(path, "Mortal");
    }

    // Retrieve player's current stage within the realm
    public int getPlayerStage(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Levels.stage";
        return config.getInt(path, 1);
    }

    // Retrieve the player's stored current health
    public double getPlayerHealth(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.health";
        return config.getDouble(path, 20.0);
    }

    // Retrieve player's maximum health
    public double getPlayerMaxHealth(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxHealth";
        return config.getDouble(path, 20.0);
    }

    // Retrieve player's attack damage
    public double getPlayerAttackDamage(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.attackDamage";
        return config.getDouble(path, 1.0);
    }

    // Retrieve player's armor value
    public double getPlayerArmor(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.armor";
        return config.getDouble(path, 0.0);
    }

    // Check if the player has received the book
    public boolean hasReceivedBook(Player player) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Flags.hasReceivedBook";
        return config.getBoolean(path, false);
    }

    /**
     * Saves only this flag; no other stored value or live player state changes.
     */
    public void setHasReceivedBook(Player player, boolean value) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Flags.hasReceivedBook";
        config.set(path, value);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Update player's current health, capped at the player's max health
    public void setPlayerHealth(Player player, double health) {
        // Only the live value passed to player.setHealth is capped. The stored value is kept as
        // given, for example 50 is stored while a player with max 40 is set to 40.
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.health";
        config.set(path, health);
        try {
            config.save(getPlayerFile(player));
            // The live health changes only after a successful save, so the player and the file
            // agree unless the save throws.
            player.setHealth(Math.min(health, player.getMaxHealth()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

// Update player's maximum health
    public void setPlayerMaxHealth(Player player, double maxHealth) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxHealth";
        config.set(path, maxHealth);
        try {
            config.save(getPlayerFile(player));
            // Like setPlayerHealth, the live max health is applied only after the file was
            // written, and setPlayerHealth relies on this live value for its cap.
            player.setMaxHealth(maxHealth);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the value only; nothing here applies damage to the live player.
     */
    public void setPlayerAttackDamage(Player player, double damage) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.attackDamage";
        config.set(path, damage);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value only; nothing here applies armor to the live player.
     */
    public void setPlayerArmor(Player player, double armor) {
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.armor";
        config.set(path, armor);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the live player's health for display rather than the stored value. For example, 36
     * of 40 gives "36", 500 of 600 gives "250", and 3000 of 3000 halves to 1500 and gives "1.5K".
     * %.0f rounds, so 35.6 shows as "36".
     */
    public String getCompressedHealth(Player player) {
        double health = player.getHealth();
        double maxHealth = player.getMaxHealth();

        // for Not Cultivated players (maxHealth <= 40):  show full health
        if (maxHealth <= 40.0) { // 20 hearts = 40 HP
            return String.format("%.0f", health);
        }

        // for Cultivated players: compress health by dividing by 2 (displaying hearts)
        double compressedHealth = health / 2.0;

        // If health is 1000 or above, display as "1.0K" format
        if (compressedHealth >= 1000) {
            return String.format("%.1fK", compressedHealth / 1000);
        }

        // Otherwise, return the compressed health as a regular number
        return String.format("%.0f", compressedHealth);
    }

    /**
     * Moves the player into the realm with the given id at stage 1, keeping all stats as they are
     * before the bonuses further down are added.
     */
    public void setPlayerRealmAndStage(Player player, int newRealmId) {
        String uuid = player.getUniqueId().toString();
        String newRealmName = realmManager.getRealmName(newRealmId);
        // Read before the new realm is saved, so the event at the end carries the realm the player
        // is leaving.
        String oldRealmName = getPlayerRealm(player);

        // Load existing config
        FileConfiguration config = getPlayerDataConfig(player);

        // Update name
        config.set(uuid + ".name", player.getName());

        // Update stats
        String statsPath = uuid + ".Stats";
        // Each getter here reloads the file separately, so these lines copy current stored values
        // into the configuration loaded above and only realm, stage, name and qi actually change.
        config.set(statsPath + ".qi", plugin.getQiManager().getQi(player));
        config.set(statsPath + ".exp", getPlayerExp(player));
        config.set(statsPath + ".maxQi", getPlayerMaxQi(player));
        config.set(statsPath + ".maxExp", getPlayerMaxExp(player));
        config.set(statsPath + ".health", getPlayerHealth(player));
        config.set(statsPath + ".maxHealth", getPlayerMaxHealth(player));
        config.set(statsPath + ".attackDamage", getPlayerAttackDamage(player));
        config.set(statsPath + ".armor", getPlayerArmor(player));
        config.set(statsPath + ".spiritual_root", getSpiritualRoot(player));

        // Update levels
        String levelsPath = uuid + ".Levels";
        config.set(levelsPath + ".realm", newRealmName);
        // The stage goes back to 1 even if the new realm id equals the current one.
        config.set(levelsPath + ".stage", 1); // Reset to first stage in the new realm

        // Save the updated configuration. If it fails, the player stays in the old realm and
        // neither the message nor the bonuses follow.
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Notify the player about the breakthrough
        player.sendMessage(plugin.getMessageManager().getMessage(
                "breakthrough.success",
                MessageManager.createPlaceholders("realm", newRealmName)
        ));

        // Current stats before the per-realm boost
        double currentMaxHealth = getPlayerMaxHealth(player);
        double currentAttackDamage = getPlayerAttackDamage(player);
        double currentArmor = getPlayerArmor(player);

        // Apply the configured per-realm bonuses
        setPlayerMaxHealth(player, currentMaxHealth + plugin.getConfigManager().getHealthPerRealm());
        setPlayerAttackDamage(player, currentAttackDamage + plugin.getConfigManager().getDamagePerRealm());
        setPlayerArmor(player, currentArmor + plugin.getConfigManager().getArmorPerRealm());

        // Restore health to full after stat boost
        setPlayerHealth(player, getPlayerMaxHealth(player));

        // Update permissions for the new realm
        plugin.getPermissionManager().updatePlayerPermissions(player);

        // Listeners such as RealmProgressionListener react to the change
        plugin.getServer().getPluginManager().callEvent(new PlayerRealmChangeEvent(player, oldRealmName, newRealmName));
    }

    // Advance the player to the next stage of the current realm
    public void advanceStage(Player player) {
        // The configuration loaded here is written once at the save below, while the getters that
        // follow each reload the file on their own.
        String uuid = player.getUniqueId().toString();
        FileConfiguration config = getPlayerDataConfig(player);
        int currentStage = getPlayerStage(player);
        String currentRealmName = getPlayerRealm(player);
        // The stage limit comes from the stored realm name mapped back to an id, so the name in
        // the file must be one the realm manager knows.
        int realmId = realmManager.getRealmIdByName(currentRealmName);
        int totalStages = realmManager.getTotalStages(realmId);

        // For example, a player at stage 3 of 9 with max health 40 and a per-stage health bonus of
        // 4 moves to stage 4 with max health 44. Once the stage reaches the total, only a hint
        // about /Breakthrough is sent and nothing is saved.
        if (currentStage < totalStages) {
            // Calculate new stats
            double currentMaxHealth = getPlayerMaxHealth(player);
            double currentAttackDamage = getPlayerAttackDamage(player);
            double currentArmor = getPlayerArmor(player);

            double newMaxHealth = currentMaxHealth + plugin.getConfigManager().getHealthPerStage();
            double newAttackDamage = currentAttackDamage + plugin.getConfigManager().getDamagePerStage();
            double newArmor = currentArmor + plugin.getConfigManager().getArmorPerStage();

            // Update stats
            String statsPath = uuid + ".Stats";
            config.set(statsPath + ".maxHealth", newMaxHealth);
            config.set(statsPath + ".attackDamage", newAttackDamage);
            config.set(statsPath + ".armor", newArmor);

            // Update stage
            String levelsPath = uuid + ".Levels";
            // Rewrites the realm unchanged so the levels section is complete even if it had no
            // realm key before.
            config.set(levelsPath + ".realm", currentRealmName);
            config.set(levelsPath + ".stage", currentStage + 1);

            // Save the updated configuration
            try {
                config.save(getPlayerFile(player));
                // Apply updated stats
                setPlayerMaxHealth(player, newMaxHealth);
                setPlayerAttackDamage(player, newAttackDamage);
                setPlayerArmor(player, newArmor);

                // Restore health after advancing stage
                setPlayerHealth(player, newMaxHealth);
            } catch (IOException e) {
                // Nothing was stored, so the player is not told of an advance.
                e.printStackTrace();
                return;
            }

            player.sendMessage(ChatColor.GREEN + "You have advanced to Stage " + (currentStage + 1) + "!");
        } else {
            player.sendMessage(ChatColor.YELLOW + "You have reached the final stage of " + currentRealmName + ". Use /Breakthrough to ascend!");
        }
    }

    // Add experience to the player
    public void addPlayerExp(Player player, long expGain) {
        // Clamps at the stored max only. For example, 90 plus 25 with max 100 stores 100. Nothing
        // sets a lower bound, so 10 plus -20 stores -10.
        long currentExp = getPlayerExp(player);
        long maxExp = getPlayerMaxExp(player);
        long newExp = Math.min(currentExp + expGain, maxExp);
        setPlayerExp(player, newExp);
    }

    // Set experience for the player
    public void setPlayerExp(Player player, long newExp) {
        // Overwrites the stored value as given; unlike addPlayerExp, it does not clamp to maxExp.
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.exp";
        config.set(path, newExp);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored max Qi with the given value.
     */
    public void setPlayerMaxQi(Player player, long maxQi) {
        // Only the file changes; qi values already stored are not clamped to the new maximum.
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxQi";
        config.set(path, maxQi);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Set maximum experience for a player
    public void setPlayerMaxExp(Player player, long maxExp) {
        // A lower maximum does not reduce stored exp; only the next addPlayerExp call clamps to
        // it.
        FileConfiguration config = getPlayerDataConfig(player);
        String path = player.getUniqueId().toString() + ".Stats.maxExp";
        config.set(path, maxExp);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes stored values onto the live player, for example after the player joins, because live
     * max health and health are otherwise set only inside the setters.
     */
    public void updatePlayerStats(Player player) {
        // Re-apply the stored maxHealth and current health to the player
        setPlayerMaxHealth(player, getPlayerMaxHealth(player));
        setPlayerHealth(player, getPlayerHealth(player));
    }

    // Set the player's current stage
    public void setPlayerStage(Player player, int stage) {
        // The stage is stored as given, with no check against the realm's stage count and no stat
        // bonuses, unlike advanceStage.
        String uuid = player.getUniqueId().toString();
        FileConfiguration config = getPlayerDataConfig(player);
        String levelsPath = uuid + ".Levels";
        config.set(levelsPath + ".stage", stage);
        try {
            config.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
