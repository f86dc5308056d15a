/*
 * Keeps realm definitions in realms.yml inside the given data folder, each under "Realms.<id>"
 * with name, total_stage, tribulation, color and permissions keys. The constructor creates the
 * folder and file if needed and loads them into one FileConfiguration. It seeds defaults when the
 * file has no top-level keys and rewrites old permission strings; reloadRealms repeats those steps
 * on the same object. Getters read straight from that in-memory config with fallback values, and
 * every mutator changes it and then writes the whole file at once.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class RealmManager {

    /**
     * The single backing file; every saveConfig rewrites it completely from the in-memory config.
     */
    private final File file;
    /**
     * Final and shared by every method; reloadRealms refills this same object instead of replacing
     * it.
     */
    private final FileConfiguration config;

    public RealmManager(File dataFolder) {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        file = new File(dataFolder, "realms.yml");

        // A failed createNewFile only prints the stack trace, and loading continues with whatever
        // the file then holds.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Defaults are seeded before the format update, and they already use the new permission
        // strings, so on a fresh file the update finds nothing to rewrite and does not save a
        // second time.
        config = YamlConfiguration.loadConfiguration(file);
        initializeDefaultRealms();
        updatePermissionsFormat(); // Aggiorna il formato dei permessi
    }

    public void reloadRealms() {
        // The file is read into a separate config first; the live one is then emptied key by key
        // and every key is copied across, so the config field never changes identity.
        FileConfiguration newConfig = YamlConfiguration.loadConfiguration(file);
        // Clear old data
        config.getKeys(true).forEach(key -> config.set(key, null));
        // Copy new data
        newConfig.getKeys(true).forEach(key -> config.set(key, newConfig.get(key)));

        // Re-initialize if the file was empty
        if (config.getKeys(false).isEmpty()) {
            // Reached only when the reloaded file has no top-level keys; the format update is
            // skipped here because seeded defaults are already in the new form.
            initializeDefaultRealms();
        } else {
            updatePermissionsFormat(); // Ensure format is updated even on reload
        }
    }

    /**
     * Aggiorna tutti i permessi nel vecchio formato al nuovo formato
     */
    private void updatePermissionsFormat() {
        // Set on the first rewritten entry; it alone decides whether the file is written at the
        // end.
        boolean updated = false;
        // Scorri tutti i reami
        if (config.contains("Realms")) {
            // Each realm section is visited; a realm with no permissions key is left as it is.
            for (String realmId : config.getConfigurationSection("Realms").getKeys(false)) {
                String permissionsPath = "Realms." + realmId + ".permissions";
                if (config.contains(permissionsPath)) {
                    List<String> permissions = config.getStringList(permissionsPath);
                    // The list is rebuilt in its original order, and entries that match none of
                    // the four old strings pass through unchanged, duplicates included. Example:
                    // ["dradalor.fly", "custom.x"] becomes ["dradalor.ability.fly", "custom.x"].
                    List<String> updatedPermissions = new ArrayList<>();

                    for (String perm : permissions) {
                        // Aggiorna i vecchi formati ai nuovi
                        if (perm.equals("dradalor.fly")) {
                            updatedPermissions.add("dradalor.ability.fly");
                            updated = true;
                        } else if (perm.equals("dradalor.meditation")) {
                            updatedPermissions.add("dradalor.ability.meditation");
                            updated = true;
                        } else if (perm.equals("dradalor.walkonwater")) {
                            updatedPermissions.add("dradalor.ability.walkonwater");
                            updated = true;
                        } else if (perm.equals("dradalor.qiinfusion")) {
                            updatedPermissions.add("dradalor.ability.qiinfusion");
                            updated = true;
                        } else {
                            updatedPermissions.add(perm);
                        }
                    }

                    // Aggiorna la lista permessi nella configurazione
                    config.set(permissionsPath, updatedPermissions);
                }
            }
        }

        // The rebuilt lists are set back into the config even when nothing changed, but the file
        // is written only if at least one entry was rewritten.
        if (updated) {
            saveConfig();
        }
    }

    /**
     * Seeds ten realms with ids 0 to 9 only when the config has no top-level keys at all; any key,
     * even one outside "Realms", skips the whole block.
     */
    private void initializeDefaultRealms() {
        if (config.getKeys(false).isEmpty()) {

            // --- Realm 0: Mortal ---
            config.set("Realms.0.name", "Mortal");
            // Realm 0 has a single stage; every other seeded realm has nine.
            config.set("Realms.0.total_stage", 1);
            config.set("Realms.0.tribulation", false);
            config.set("Realms.0.color", "GRAY");

            // Permessi con formato completo
            config.set("Realms.0.permissions", List.of(
                    "dradalor.ability.meditation",
                    "dradalor.breakthrough",
                    "dradalor.realms"));

            // --- Realm 1: Qi Gathering Realm ---
            config.set("Realms.1.name", "Qi Gathering");
            config.set("Realms.1.total_stage", 9);
            config.set("Realms.1.tribulation", false);
            config.set("Realms.1.color", "GREEN");
            config.set("Realms.1.permissions", List.of("dradalor.ability.walkonwater"));

            // --- Realm 2: Foundation Realm ---
            config.set("Realms.2.name", "Foundation");
            config.set("Realms.2.total_stage", 9);
            config.set("Realms.2.tribulation", false);
            config.set("Realms.2.color", "BLUE");
            config.set("Realms.2.permissions", List.of(
                    "dradalor.sect.create",
                    "dradalor.sect.manage"));

            // --- Realm 3: Golden Core Realm ---
            config.set("Realms.3.name", "Golden Core");
            config.set("Realms.3.total_stage", 9);
            // Tribulation is off for realms 0 to 2 and on from realm 3 onward.
            config.set("Realms.3.tribulation", true);
            config.set("Realms.3.color", "YELLOW");
            config.set("Realms.3.permissions", List.of("dradalor.ability.fly"));

            // --- Realm 4: Nascent Soul Realm ---
            config.set("Realms.4.name", "Nascent Soul");
            config.set("Realms.4.total_stage", 9);
            config.set("Realms.4.tribulation", true);
            config.set("Realms.4.color", "RED");
            config.set("Realms.4.permissions", List.of("dradalor.ability.qiinfusion"));

            // --- Realm 5: Soul Formation Realm ---
            config.set("Realms.5.name", "Soul Formation");
            config.set("Realms.5.total_stage", 9);
            config.set("Realms.5.tribulation", true);
            config.set("Realms.5.color", "DARK_PURPLE");
            // An explicit empty list keeps the permissions key present for realms that grant
            // nothing.
            config.set("Realms.5.permissions", new ArrayList<>());

            // --- Realm 6: Void Amalgamation Realm ---
            config.set("Realms.6.name", "Void Amalgamation");
            config.set("Realms.6.total_stage", 9);
            config.set("Realms.6.tribulation", true);
            config.set("Realms.6.color", "AQUA");
            config.set("Realms.6.permissions", new ArrayList<>());

            // --- Realm 7: Body Integration Realm ---
            config.set("Realms.7.name", "Body Integration");
            config.set("Realms.7.total_stage", 9);
            config.set("Realms.7.tribulation", true);
            config.set("Realms.7.color", "WHITE");
            config.set("Realms.7.permissions", new ArrayList<>());

            // --- Realm 8: Transcendence Realm ---
            config.set("Realms.8.name", "Trancendence");
            config.set("Realms.8.total_stage", 9);
            config.set("Realms.8.tribulation", true);
            config.set("Realms.8.color", "GRAY");
            config.set("Realms.8.permissions", new ArrayList<>());

            // --- Realm 9: Mahayana Realm ---
            config.set("Realms.9.name", "Mahayana");
            config.set("Realms.9.total_stage", 9);
            config.set("Realms.9.tribulation", true);
            config.set("Realms.9.color", "GREEN");
            config.set("Realms.9.permissions", new ArrayList<>());

            // A file that does not parse keeps its text, and the defaults stay in memory.
            if (ConfigManager.parses(file)) {
                // Any later setter or addRealm calls saveConfig directly without this check, so
                // such a call writes the in-memory realms over the file.
                saveConfig();
            }
        }
    }

    /**
     * An IOException is printed and swallowed, so callers cannot tell that a save failed.
     */
    public void saveConfig() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getRealmName(int realmId) {
        // Returns null when the id has no name entry.
        return config.getString("Realms." + realmId + ".name");
    }

    public int getTotalStages(int realmId) {
        // A missing total_stage reads as 9, the count most seeded realms use.
        return config.getInt("Realms." + realmId + ".total_stage", 9);
    }

    public boolean hasTribulation(int realmId) {
        // A missing tribulation entry reads as false.
        return config.getBoolean("Realms." + realmId + ".tribulation", false);
    }

    /**
     * Keys are id strings such as "0"; when "Realms" is absent, a fresh empty set is returned.
     */
    public Set<String> getAllRealms() {
        if (!config.contains("Realms"))
            return new HashSet<>();
        return config.getConfigurationSection("Realms").getKeys(false);
    }

    public void addRealm(int realmId, String name, int totalStages, boolean hasTribulation) {
        // For an existing id, a message is printed, nothing is written, and the caller gets no
        // indication.
        if (config.contains("Realms." + realmId)) {
            System.out.println("Il realm con ID " + realmId + " esiste già!");
            return;
        }

        // Only name, stages and tribulation are written, so getRealmColor falls back to WHITE and
        // getRealmPermissions gives an empty list for a realm added here.
        config.set("Realms." + realmId + ".name", name);
        config.set("Realms." + realmId + ".total_stage", totalStages);
        config.set("Realms." + realmId + ".tribulation", hasTribulation);
        saveConfig();
    }

    public void removeRealm(int realmId) {
        String path = "Realms." + realmId;
        // An unknown id changes nothing and triggers no save.
        if (config.contains(path)) {
            config.set(path, null);
            saveConfig();
        }
    }

    // Confronto senza spazi esterni e codici colore, ignorando maiuscole
    public int getRealmIdByName(String realmName) {
        if (!config.contains("Realms"))
            return -1;

        // Rimuovi i codici colore
        String cleanedRealmName = realmName.replaceAll("§[0-9a-fk-or]", "").trim();

        for (String key : config.getConfigurationSection("Realms").getKeys(false)) {
            String name = config.getString("Realms." + key + ".name");
            // Compared case-insensitively after trimming the stored name; the first match in key
            // order wins.
            if (name != null && name.trim().equalsIgnoreCase(cleanedRealmName)) {
                // Realm keys must be numeric here, or parseInt throws NumberFormatException.
                return Integer.parseInt(key);
            }
        }
        // Returns -1 when no name matches, and also when there are no realms.
        return -1;
    }

    public ChatColor getRealmColor(int realmId) {
        // The stored value must equal a ChatColor constant name exactly; valueOf is
        // case-sensitive, so "green" or any unknown name gives WHITE.
        String colorName = config.getString("Realms." + realmId + ".color", "WHITE");
        try {
            return ChatColor.valueOf(colorName);
        } catch (IllegalArgumentException e) {
            return ChatColor.WHITE;
        }
    }

    public int calculateQiRequirement(int realmId, int stage) {
        int baseQi = 100;
        // Doubles with each realm: realm 0 gives 1, and realm 3 gives 8.
        int realmMultiplier = (int) Math.pow(2, realmId);
        // Stage 1 gives 1.0 and each later stage adds 0.2, so stage 6 gives 2.0.
        double stageMultiplier = 1.0 + (stage - 1) * 0.2;

        // The product is cast, which truncates toward zero. Example: realm 3, stage 6 gives 100 *
        // 8 * 2.0 = 1600, and realm 0, stage 1 gives 100.
        return (int) (baseQi * realmMultiplier * stageMultiplier);
    }

    public List<String> getRealmPermissions(int realmId) {
        // Returns an empty list when the realm or its permissions key is missing.
        return config.getStringList("Realms." + realmId + ".permissions");
    }

    public void setTribulationEnabled(int realmId, boolean enabled) {
        // Setters do not check that the realm exists; they create the key if needed and save the
        // whole file on every call.
        config.set("Realms." + realmId + ".tribulation", enabled);
        saveConfig();
    }

    public void setTotalStages(int realmId, int stages) {
        config.set("Realms." + realmId + ".total_stage", stages);
        saveConfig();
    }

    public void setRealmColor(int realmId, String color) {
        config.set("Realms." + realmId + ".color", color);
        saveConfig();
    }

    public void setRealmPermissions(int realmId, List<String> permissions) {
        config.set("Realms." + realmId + ".permissions", permissions);
        saveConfig();
    }
}
