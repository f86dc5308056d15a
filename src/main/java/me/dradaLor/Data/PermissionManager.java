/*
 * Grants LuckPerms permission nodes by realm. On join or reload, a player in realm N gets the
 * lists under Realms.0 through Realms.N in realms.yml, after the nodes granted before are cleared;
 * on quit those nodes are cleared again. The realm name comes from PlayerDataManager and becomes a
 * numeric id through RealmManager. grantedNodes lets nodes without the dradalor.realm. prefix be
 * found again for clearing.
 */
package me.dradaLor.Data;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.DradaLor;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PermissionManager implements Listener {
    private final DradaLor plugin;
    private final RealmManager realmManager;
    private final PlayerDataManager playerDataManager;
    private final LuckPerms luckPerms;
    private FileConfiguration realmsConfig;
    // The realm nodes granted to each online player, which are cleared again with the realm prefix
    private final Map<UUID, Set<String>> grantedNodes = new HashMap<>();

    public PermissionManager(DradaLor plugin) {
        this.plugin = plugin;
        this.realmManager = plugin.getRealmManager();
        this.playerDataManager = plugin.getPlayerDataManager();
        // The LuckPerms service must already be registered when this runs, because getRegistration
        // returns null otherwise and getProvider would fail.
        this.luckPerms = Bukkit.getServicesManager().getRegistration(LuckPerms.class).getProvider();
        loadRealmsConfig();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private void loadRealmsConfig() {
        File realmsFile = new File(plugin.getDataFolder(), "realms.yml");
        // A missing realms.yml loads as an empty configuration, so every realm then logs the
        // no-configuration warning and no node is granted.
        realmsConfig = YamlConfiguration.loadConfiguration(realmsFile);
    }

    /**
     * Does the same as reloadConfig: rereads realms.yml and recomputes nodes for each online
     * player.
     */
    public void reloadPermissions() {
        loadRealmsConfig();
        // Atualiza as permissões de todos os jogadores online
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            updatePlayerPermissions(player);
        }
    }

    public void updatePlayerPermissions(Player player) {
        String currentRealm = playerDataManager.getPlayerRealm(player);
        if (currentRealm == null) {
            plugin.getLogger().info("No realm found for player " + player.getName());
            return;
        }

        User lpUser = luckPerms.getUserManager().getUser(player.getUniqueId());
        // getUser returns only users LuckPerms has loaded; for any other player nothing is
        // changed.
        if (lpUser == null) {
            plugin.getLogger().warning("Could not get LuckPerms user for " + player.getName());
            return;
        }

        plugin.getLogger().info("Updating permissions for player " + player.getName() + " in realm " + currentRealm);

        // Remove todas as permissões customizadas existentes
        Set<String> granted = grantedNodes.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        // The predicate reads granted while clearing, so the set is emptied only afterwards.
        // Clearing comes before the realm-id check, so a player whose realm has no id ends up with
        // no realm nodes.
        lpUser.data().clear(node -> node.getKey().startsWith("dradalor.realm.") || granted.contains(node.getKey()));
        granted.clear();
        plugin.getLogger().info("Cleared old realm permissions for " + player.getName());

        // Obtém o ID do reino atual
        int currentRealmId = realmManager.getRealmIdByName(currentRealm);
        if (currentRealmId == -1) {
            plugin.getLogger().warning("Invalid realm ID for realm " + currentRealm);
            return;
        }

        // Acumula as permissões de todos os reinos até o atual
        for (int realmId = 0; realmId <= currentRealmId; realmId++) {
            String realmName = realmManager.getRealmName(realmId);
            if (realmName != null) {
                // Sections are keyed by the numeric id, not by the realm name.
                ConfigurationSection realmSection = realmsConfig.getConfigurationSection("Realms." + realmId);
                if (realmSection != null) {
                    List<String> realmPermissions = realmSection.getStringList("permissions");
                    if (!realmPermissions.isEmpty()) {
                        plugin.getLogger().info("Adding permissions from realm " + realmName + " to player " + player.getName() + ":");
                        for (String permission : realmPermissions) {
                            lpUser.data().add(Node.builder(permission).build());
                            granted.add(permission);
                            plugin.getLogger().info("  - Added permission: " + permission);
                        }
                    } else {
                        plugin.getLogger().info("No permissions found for realm " + realmName);
                    }
                } else {
                    plugin.getLogger().warning("No configuration found for realm " + realmName);
                }
            }
        }

        // Salva as mudanças
        luckPerms.getUserManager().saveUser(lpUser);
        plugin.getLogger().info("Saved updated permissions for player " + player.getName());
    }

    public void clearPlayerPermissions(UUID playerUUID) {
        User lpUser = luckPerms.getUserManager().getUser(playerUUID);
        if (lpUser == null) return;

        // Clears the realm prefix and the nodes updatePlayerPermissions granted, as it does, so
        // realm nodes exist only while the player is online.
        Set<String> granted = grantedNodes.remove(playerUUID);
        // granted is null when updatePlayerPermissions never got as far as creating the entry, for
        // example when no realm was found; then only the prefix match applies.
        lpUser.data().clear(node -> node.getKey().startsWith("dradalor.realm.")
                || (granted != null && granted.contains(node.getKey())));
        luckPerms.getUserManager().saveUser(lpUser);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        updatePlayerPermissions(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearPlayerPermissions(event.getPlayer().getUniqueId());
    }

    public void reloadConfig() {
        this.loadRealmsConfig();
        
        // Atualiza permissões de todos os jogadores online
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Runs the same per-player update as join, so nodes removed from realms.yml are
            // dropped and new ones are added.
            updatePlayerPermissions(player);
        }
    }
}
