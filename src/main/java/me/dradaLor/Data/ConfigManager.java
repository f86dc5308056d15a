/*
 * Makes sure each listed YAML file exists in the plugin's data folder and adds keys that the
 * bundled default has but the disk copy lacks, without changing values that are already set.
 * Afterwards it keeps a loaded copy of config.yml, which the typed getters read with built-in
 * fallbacks. setupConfig runs once from the constructor, and reloadConfig later rereads only
 * config.yml from the file remembered then. Comments from the default files are only logged, never
 * written into the saved files.
 */
package me.dradaLor.Data;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.dradaLor.DradaLor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final DradaLor plugin;
    private FileConfiguration config;
    /**
     * Set only in setupConfig, when it reaches config.yml; reloadConfig relies on it. Because
     * config.yml is always in the list, it is never left null.
     */
    private File configFile;

    public ConfigManager(DradaLor plugin) {
        this.plugin = plugin;
        setupConfig();
    }

    private void setupConfig() {
        if (!plugin.getDataFolder().exists()) {
            // mkdir creates only the last folder, so the parent directory must already exist.
            plugin.getDataFolder().mkdir();
        }

        // Lista de todos os arquivos que precisam ser verificados
        String[] configFiles = {
            "config.yml",
            "messages.yml",
            "plugin.yml",
            "sects.yml",
            "spiritual_pool.yml",
            "spiritual_roots.yml"
        };

        for (String fileName : configFiles) {
            File file = new File(plugin.getDataFolder(), fileName);

            // A missing file is copied whole from the plugin's bundled resource; passing false
            // means an existing file would not be overwritten.
            if (!file.exists()) {
                // Se o arquivo não existe, cria do zero
                plugin.saveResource(fileName, false);
            } else {
                // Se existe, verifica se precisa atualizar
                FileConfiguration defaultConfig = new YamlConfiguration();
                try {
                    // If the resource is absent, getResource yields null and the reader fails. The
                    // error is logged, the default stays empty, no keys are added, and the file is
                    // still saved.
                    defaultConfig.load(new InputStreamReader(plugin.getResource(fileName)));
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to load default " + fileName + ": " + e.getMessage());
                }

                FileConfiguration currentConfig = new YamlConfiguration();
                try {
                    // A file that fails to load is left as it is: the merge and the save are
                    // skipped, so the defaults never replace its settings.
                    currentConfig.load(file);
                    // Mescla as configurações ausentes a partir do arquivo padrão
                    mergeConfigsWithComments(currentConfig, defaultConfig, fileName, file);
                    // Salva as alterações
                    // The file is written back even when no key was added.
                    currentConfig.save(file);
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to update " + fileName + ": " + e.getMessage());
                }
            }

            // Se for o config.yml, armazena a referência
            if (fileName.equals("config.yml")) {
                this.configFile = file;
                // Loaded after any merge and save, so the getters see the keys that were just
                // added.
                this.config = YamlConfiguration.loadConfiguration(file);
            }
        }
    }

    /**
     * True when the file reads as YAML. Like setupConfig, the realm, root and tier managers write
     * over a file only when it does, so a hand edit that broke it is not lost.
     */
    static boolean parses(File file) {
        try {
            // A missing or unreadable file also gives false, since any exception counts.
            new YamlConfiguration().load(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void mergeConfigsWithComments(FileConfiguration existing, FileConfiguration defaultConfig, 
                                        String fileName, File file) {
        // getKeys(true) walks every nested path, so single missing leaves are found. Example: a
        // default with initial_limits.qi and initial_limits.exp, against a disk file with only
        // initial_limits.qi, adds only initial_limits.exp with its default value.
        for (String key : defaultConfig.getKeys(true)) {
            if (!existing.contains(key)) {
                existing.set(key, defaultConfig.get(key));
                // Extrai o comentário associado à chave do arquivo padrão
                try {
                    // The comment is only logged; the existing configuration is given no comments,
                    // so the saved file does not gain them.
                    String comment = extractCommentForKey(fileName, key);
                    if (comment != null && !comment.isEmpty()) {
                        // Apenas registra o comentário no log
                        plugin.getLogger().info("Adding comment for key " + key + ": " + comment);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not extract comment for key " + key + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the bundled file line by line, matching on the top-level key segment as a substring.
     * Comment lines that lack the segment build up a block. A line containing the segment, or an
     * empty line, returns the block if it is not empty and resets it otherwise. Other lines
     * neither add nor reset. Example: "# Starting limits" followed by "initial_limits:" returns "#
     * Starting limits\n" for initial_limits.qi.
     */
    private String extractCommentForKey(String fileName, String key) throws Exception {
        InputStream inputStream = plugin.getResource(fileName);
        if (inputStream == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder comment = new StringBuilder();
        String targetKey = key.split("\\.")[0]; // Pega a chave principal (ex: "initial_limits" de "initial_limits.qi")

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#") && !line.contains(targetKey)) {
                comment.append(line).append("\n");
            } else if (line.contains(targetKey) || line.isEmpty()) {
                if (comment.length() > 0) {
                    reader.close();
                    return comment.toString();
                }
                comment.setLength(0);
            }
        }
        reader.close();
        // At end of file, any comment lines still collected are returned; with none, null is
        // returned.
        return comment.length() > 0 ? comment.toString() : null;
    }

    public void reloadConfig() {
        // Rereads config.yml only; no merge with defaults runs here.
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    public boolean showMeditationGains() {
        // Each getter below returns its built-in default when its key is absent or holds a value
        // of the wrong type.
        return config.getBoolean("messages.show_meditation_gains", true);
    }

    public boolean showMaxCapacityMessages() {
        return config.getBoolean("messages.show_max_capacity_messages", false);
    }

    public boolean showWelcomeMessage() {
        return config.getBoolean("messages.show_welcome_message", true);
    }

    public int getMeditationInterval() {
        return config.getInt("meditation.update_interval", 3);
    }

    public int getQiBaseGain() {
        return config.getInt("meditation.qi_base_gain", 10);
    }

    public int getExpBaseGain() {
        return config.getInt("meditation.exp_base_gain", 10);
    }

    public boolean isActionBarEnabled() {
        return config.getBoolean("actionbar.enabled", true);
    }

    public int getActionBarUpdateInterval() {
        return config.getInt("actionbar.update_interval", 20);
    }

    public double getMaxMeditationMovement() {
        return config.getDouble("meditation.max_movement", 0.5);
    }

    public int getRequiredExpPercentage() {
        return config.getInt("breakthrough.required_exp_percentage", 100);
    }

    public boolean requireMaxQiForBreakthrough() {
        return config.getBoolean("breakthrough.require_max_qi", true);
    }

    public int getTribulationDuration() {
        return config.getInt("breakthrough.tribulation_duration", 30);
    }

    public double getTribulationDamage() {
        return config.getDouble("breakthrough.tribulation_damage", 2.0);
    }

    public String getActionBarFormat() {
        // The § codes are Minecraft color codes, and the %...% tokens are the ones
        // ActionBarManager replaces.
        return config.getString("actionbar.format", "§eQi: %qi%§8/§e%maxqi% §c-§a Exp: %exp%§8/§a%maxexp% §c-§4 %health%");
    }

    public int getInitialQi() {
        return config.getInt("initial_limits.qi", 100);
    }

    public int getInitialExp() {
        return config.getInt("initial_limits.exp", 100);
    }


    // Métodos auxiliares para outras configurações úteis
    public int getAutoSaveInterval() {
        return config.getInt("saving.auto_save_interval", 5);
    }

    public boolean saveOnQuit() {
        return config.getBoolean("saving.save_on_quit", true);
    }


    public double getHealthPerStage() {
        return config.getDouble("stats_progression.health_per_stage", 2.0);
    }

    public double getHealthPerRealm() {
        return config.getDouble("stats_progression.health_per_realm", 4.0);
    }

    public double getDamagePerStage() {
        return config.getDouble("stats_progression.damage_per_stage", 0.2);
    }

    public double getDamagePerRealm() {
        return config.getDouble("stats_progression.damage_per_realm", 1.0);
    }

    public double getArmorPerStage() {
        return config.getDouble("stats_progression.armor_per_stage", 0.1);
    }

    public double getArmorPerRealm() {
        return config.getDouble("stats_progression.armor_per_realm", 0.5);
    }

    public double getBreakthroughMultiplier() {
        return config.getDouble("breakthrough.multiplier", 2.0);
    }

    // Getter para o limite de redução de armadura
    public double getMaxArmorReduction() {
        return config.getDouble("stats_progression.max_armor_reduction", 0.8);
    }

    // Getter para o bônus de progressão do reino
    public double getRealmProgressionBoost() {
        return config.getDouble("meditation.realm_progression.boost", 1.5);
    }

    public String getAccumulationLimitMode() {
        // Returned as the raw configured string; any other value is passed on unchecked.
        return config.getString("meditation.accumulation_limit_mode", "unlimited");
    }

}
