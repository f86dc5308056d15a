/*
 * Serves PlaceholderAPI requests by comparing the identifier with a fixed list of names. Answers
 * come from the player data, spiritual root, sect and server-age managers. persist returning true
 * keeps the expansion registered when PlaceholderAPI reloads its expansions. An unknown identifier
 * returns null, which PlaceholderAPI treats as unhandled.
 */
package me.dradaLor.Data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion. Each identifier below is used as %DradaLor_<identifier>%.
 */
public class PlaceholderManager extends PlaceholderExpansion {

    private final DradaLor plugin;
    private final PlayerDataManager playerDataManager;
    private final SpiritualRootManager spiritualRootManager;

    public PlaceholderManager(DradaLor plugin) {
        this.plugin = plugin;
        // Both managers are taken from the plugin once, so they must already exist when this
        // expansion is created.
        this.playerDataManager = plugin.getPlayerDataManager();
        this.spiritualRootManager = plugin.getSpiritualRootManager();
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "DradaLor";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "DradaLor";
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // A null player gives an empty string for every identifier, including the server-age ones
        // that do not need a player.
        if (player == null) {
            return "";
        }

        if (identifier.equals("realm")) {
            return playerDataManager.getPlayerRealm(player);
        }

        if (identifier.equals("stage")) {
            return String.valueOf(playerDataManager.getPlayerStage(player));
        }

        if (identifier.equals("exp")) {
            return String.valueOf(playerDataManager.getPlayerExp(player));
        }

        if (identifier.equals("maxexp")) {
            return String.valueOf(playerDataManager.getPlayerMaxExp(player));
        }

        if (identifier.equals("qi")) {
            return String.valueOf(plugin.getQiManager().getQi(player));
        }

        if (identifier.equals("maxqi")) {
            return String.valueOf(playerDataManager.getPlayerMaxQi(player));
        }

        if (identifier.equals("spiritualroot")) {
            return playerDataManager.getSpiritualRoot(player);
        }

        if (identifier.equals("spiritualroot_qimultiplier")) {
            // The multipliers are looked up by the root name stored for the player.
            return String.valueOf(spiritualRootManager.getQiMultiplier(playerDataManager.getSpiritualRoot(player)));
        }

        if (identifier.equals("spiritualroot_expmultiplier")) {
            return String.valueOf(spiritualRootManager.getExpMultiplier(playerDataManager.getSpiritualRoot(player)));
        }

        // Sect placeholders
        if (identifier.equals("sect_name")) {
            String sectName = plugin.getSectManager().getPlayerSect(player);
            // Players outside any sect get the literal text None here and in the other sect
            // placeholders, apart from the count, which gives 0, and the leader flag, which gives
            // false.
            return sectName != null ? sectName : "None";
        }

        if (identifier.equals("sect_rank")) {
            SectManager.SectRank rank = plugin.getSectManager().getPlayerRank(player);
            return rank != null ? rank.getDisplayName() : "None";
        }

        if (identifier.equals("sect_leader")) {
            String sectName = plugin.getSectManager().getPlayerSect(player);
            if (sectName == null) return "None";

            Map<String, Object> sectInfo = plugin.getSectManager().getSectInfo(sectName);
            String leaderUUID = sectInfo.get("leader").toString();
            // The leader is stored as a UUID string and resolved to a name through the
            // offline-player lookup.
            return Bukkit.getOfflinePlayer(UUID.fromString(leaderUUID)).getName();
        }

        if (identifier.equals("sect_members_count")) {
            String sectName = plugin.getSectManager().getPlayerSect(player);
            if (sectName == null) return "0";

            Map<String, Object> sectInfo = plugin.getSectManager().getSectInfo(sectName);
            @SuppressWarnings("unchecked")
            Map<String, Object> members = (Map<String, Object>) sectInfo.get("members");
            // The count is the number of entries in the sect's members map.
            return String.valueOf(members.size());
        }

        if (identifier.equals("sect_created")) {
            String sectName = plugin.getSectManager().getPlayerSect(player);
            if (sectName == null) return "None";

            Map<String, Object> sectInfo = plugin.getSectManager().getSectInfo(sectName);
            long created = (Long) sectInfo.get("created");
            // created is epoch milliseconds, shown as day/month/year in the server's default time
            // zone; for example, 0 in UTC shows as 01/01/1970.
            return new SimpleDateFormat("dd/MM/yyyy").format(new Date(created));
        }

        if (identifier.equals("sect_is_leader")) {
            String sectName = plugin.getSectManager().getPlayerSect(player);
            if (sectName == null) return "false";

            Map<String, Object> sectInfo = plugin.getSectManager().getSectInfo(sectName);
            String leaderUUID = sectInfo.get("leader").toString();
            // Compares the UUID strings, so leadership is tested by identity, not by name.
            return String.valueOf(player.getUniqueId().toString().equals(leaderUUID));
        }

        if (identifier.equals("server_age")) {
            return String.valueOf(plugin.getServerAgeManager().getServerAge());
        }
        
        if (identifier.equals("server_qi_multiplier")) {
            // Rounded to two decimals, so 1.5 becomes "1.50". The format follows the default
            // locale, so the decimal separator can be a comma.
            return String.format("%.2f", plugin.getServerAgeManager().getQiMultiplier());
        }
        
        if (identifier.equals("server_era")) {
            return plugin.getServerAgeManager().getCurrentPhase();
        }

        // Returning null leaves the placeholder text unreplaced.
        return null;
    }
}
