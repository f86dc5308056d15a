/*
 * Manages sects stored in sects.yml under "sects.<lowercased name>". Each sect holds the spelled
 * name, a leader UUID, a creation time in milliseconds, and a members map from UUID string to
 * SectRank name. A player's sect is found by scanning every sect's members, and rank changes and
 * leadership checks all read and write that map and the leader field. Join requests and invites
 * live only in memory, carry a timestamp, and lapse after five minutes. Accepting either path
 * removes the pending entry and then calls joinSect, which writes the member, saves, and notifies
 * online members through the plugin's message manager.
 */
package me.dradaLor.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SectManager {
    private final DradaLor plugin;
    private final File sectFile;
    /**
     * Not final because loadSectConfig assigns it, possibly twice when the file is first created.
     */
    private FileConfiguration sectConfig;
    /**
     * Join requests; invites are kept apart in pendingInvites, so neither is taken for the other.
     * In both, the outer key is the player who would join and the inner key is the lowercased sect
     * key. They live only in memory, so all pending entries are lost when the object is recreated.
     */
    private final Map<UUID, Map<String, Long>> pendingJoinRequests = new HashMap<>(); // Player UUID -> Map of Sect
                                                                                     // name -> Request timestamp
    private final Map<UUID, Map<String, Long>> pendingInvites = new HashMap<>();
    /**
     * An entry aged exactly 300000 ms still counts as live; only an age strictly greater has
     * expired.
     */
    private static final long REQUEST_EXPIRY_TIME = 5 * 60 * 1000; // 5 minutes in milliseconds

    /**
     * Declared from highest to lowest rank; members store name(), and promotion and demotion use
     * explicit switches rather than ordinal order.
     */
    public enum SectRank {
        LEADER("Leader"),
        ELDER("Elder"),
        CORE_DISCIPLE("Core Disciple"),
        INNER_DISCIPLE("Inner Disciple"),
        OUTER_DISCIPLE("Outer Disciple");

        private final String displayName;

        SectRank(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public SectManager(DradaLor plugin) {
        this.plugin = plugin;
        this.sectFile = new File(plugin.getDataFolder(), "sects.yml");
        loadSectConfig();
    }

    private void loadSectConfig() {
        // A missing file is created with an empty "sects" section; either way the config is then
        // reloaded from disk.
        if (!sectFile.exists()) {
            try {
                sectFile.getParentFile().mkdirs();
                sectFile.createNewFile();
                sectConfig = new YamlConfiguration();
                sectConfig.createSection("sects");
                sectConfig.save(sectFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sectConfig = YamlConfiguration.loadConfiguration(sectFile);
    }

    private void saveSectConfig() {
        try {
            sectConfig.save(sectFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sects are keyed by the lowercased name, so names are unique regardless of case. The original
     * spelling is kept under ".name". A player may belong to one sect at most.
     */
    public boolean createSect(Player leader, String sectName) {
        // Controlla se il giocatore è già in una setta
        if (getPlayerSect(leader) != null) {
            return false; // Il leader è già in una setta
        }

        // Controlla se il nome della setta è già in uso; a '.' would split the key into sections
        if (sectName.contains(".") || sectConfig.contains("sects." + sectName.toLowerCase())) {
            return false; // Il nome della setta è già in uso o non valido
        }

        // Example: "Jade Sect" is stored at "sects.jade sect", with "Jade Sect" under ".name".
        String path = "sects." + sectName.toLowerCase();
        sectConfig.set(path + ".name", sectName);
        sectConfig.set(path + ".leader", leader.getUniqueId().toString());
        sectConfig.set(path + ".created", System.currentTimeMillis());

        // Crea la sezione dei membri e aggiungi il leader
        Map<String, String> members = new HashMap<>();
        // The leader appears both as the leader field and as a LEADER member entry;
        // transferLeadership updates both together.
        members.put(leader.getUniqueId().toString(), SectRank.LEADER.name());
        sectConfig.createSection(path + ".members", members);

        saveSectConfig();
        return true;
    }

    public boolean disbandSect(Player player) {
        // getPlayerSect returns the stored key, which is already lowercased.
        String sectName = getPlayerSect(player);
        if (sectName == null)
            return false;

        // Controlla se il giocatore è il leader
        String leaderUUID = sectConfig.getString("sects." + sectName.toLowerCase() + ".leader");
        // Only the player in the leader field may disband; an elder gets false.
        if (!leaderUUID.equals(player.getUniqueId().toString()))
            return false;

        // Rimuovi la setta dalla configurazione
        sectConfig.set("sects." + sectName.toLowerCase(), null);
        saveSectConfig();
        return true;
    }

    public Map<String, Object> getSectInfo(String sectName) {
        String path = "sects." + sectName.toLowerCase();
        // Returns null for an unknown sect; any capitalisation of the name finds it.
        if (!sectConfig.contains(path))
            return null;

        Map<String, Object> info = new HashMap<>();
        info.put("name", sectConfig.getString(path + ".name"));
        info.put("leader", sectConfig.getString(path + ".leader"));
        info.put("created", sectConfig.getLong(path + ".created"));
        // Members come back as a map from UUID string to rank name.
        info.put("members", sectConfig.getConfigurationSection(path + ".members").getValues(false));

        return info;
    }

    public List<String> getAllSects() {
        if (!sectConfig.contains("sects"))
            return new ArrayList<>();
        // Returns a new list of lowercased keys, so callers may modify it.
        return new ArrayList<>(sectConfig.getConfigurationSection("sects").getKeys(false));
    }

    // Metodi di utilità per il controllo dei gradi
    public String getPlayerSect(Player player) {
        String playerUUID = player.getUniqueId().toString();
        // A linear scan over every sect on each call; it returns the first key whose members
        // contain the UUID.
        for (String sectName : getAllSects()) {
            Map<String, Object> members = sectConfig.getConfigurationSection("sects." + sectName + ".members")
                    .getValues(false);
            if (members.containsKey(playerUUID)) {
                return sectName;
            }
        }
        return null;
    }

    public SectRank getPlayerRank(Player player) {
        String sectName = getPlayerSect(player);
        if (sectName == null)
            return null;

        String rankStr = sectConfig.getString("sects." + sectName + ".members." + player.getUniqueId().toString());
        // A stored string that is not a SectRank constant makes valueOf throw
        // IllegalArgumentException.
        return rankStr != null ? SectRank.valueOf(rankStr) : null;
    }

    public boolean leaveSect(Player player) {
        String sectName = getPlayerSect(player);
        if (sectName == null)
            return false; // Il giocatore non è in una setta

        String leaderUUID = sectConfig.getString("sects." + sectName.toLowerCase() + ".leader");
        // The leader cannot leave; leadership must be transferred first, or the sect disbanded.
        if (player.getUniqueId().toString().equals(leaderUUID))
            return false; // Il leader non può abbandonare la setta

        String path = "sects." + sectName.toLowerCase() + ".members";
        sectConfig.set(path + "." + player.getUniqueId().toString(), null);
        saveSectConfig();
        return true;
    }

    public boolean promoteMember(Player leader, Player target) {
        String sectName = getPlayerSect(leader);
        if (sectName == null)
            return false; // Il leader non è in una setta

        // Authority comes from the leader field, not from the member's rank entry.
        if (!isLeader(leader, sectName))
            return false; // Il promotore non è il leader

        if (!sectName.equals(getPlayerSect(target)))
            return false; // Il target non è nella stessa setta

        SectRank currentRank = getPlayerRank(target);
        if (currentRank == null)
            return false;

        SectRank nextRank = null;
        // The ladder is Outer to Inner to Core to Elder, one step per call.
        switch (currentRank) {
            case OUTER_DISCIPLE:
                nextRank = SectRank.INNER_DISCIPLE;
                break;
            case INNER_DISCIPLE:
                nextRank = SectRank.CORE_DISCIPLE;
                break;
            case CORE_DISCIPLE:
                nextRank = SectRank.ELDER;
                break;
            // Elder and Leader end up here, so no one reaches LEADER this way; only
            // transferLeadership grants it.
            default:
                return false; // Non può essere promosso
        }

        String path = "sects." + sectName.toLowerCase() + ".members." + target.getUniqueId().toString();
        sectConfig.set(path, nextRank.name());
        saveSectConfig();
        return true;
    }

    public boolean demoteMember(Player leader, Player target) {
        String sectName = getPlayerSect(leader);
        if (sectName == null)
            return false;

        if (!isLeader(leader, sectName))
            return false;

        if (!sectName.equals(getPlayerSect(target)))
            return false;

        SectRank currentRank = getPlayerRank(target);
        if (currentRank == null)
            return false;

        SectRank previousRank = null;
        // Steps down from Elder to Core to Inner to Outer; Outer and Leader fall to default.
        switch (currentRank) {
            case CORE_DISCIPLE:
                previousRank = SectRank.INNER_DISCIPLE;
                break;
            case INNER_DISCIPLE:
                previousRank = SectRank.OUTER_DISCIPLE;
                break;
            case ELDER:
                previousRank = SectRank.CORE_DISCIPLE;
                break;
            default:
                return false; // Non può essere retrocesso
        }

        String path = "sects." + sectName.toLowerCase() + ".members." + target.getUniqueId().toString();
        sectConfig.set(path, previousRank.name());
        saveSectConfig();
        return true;
    }

    public boolean transferLeadership(Player currentLeader, Player newLeader) {
        String sectName = getPlayerSect(currentLeader);
        if (sectName == null)
            return false;

        if (!isLeader(currentLeader, sectName))
            return false;

        if (!sectName.equals(getPlayerSect(newLeader)))
            return false; // Il nuovo leader non è nella stessa setta

        String path = "sects." + sectName.toLowerCase();
        // The old leader is written as ELDER before the new one is written as LEADER; if both are
        // the same player, the second write wins and their rank stays LEADER.
        sectConfig.set(path + ".leader", newLeader.getUniqueId().toString());
        sectConfig.set(path + ".members." + currentLeader.getUniqueId().toString(), SectRank.ELDER.name());
        sectConfig.set(path + ".members." + newLeader.getUniqueId().toString(), SectRank.LEADER.name());
        saveSectConfig();
        return true;
    }

    private boolean isLeader(Player player, String sectName) {
        String leaderUUID = sectConfig.getString("sects." + sectName.toLowerCase() + ".leader");
        return player.getUniqueId().toString().equals(leaderUUID);
    }

    public boolean joinSect(Player player, String sectName) {
        // Does not check for any invite or request; both accept paths call it after their own
        // checks.
        if (getPlayerSect(player) != null)
            return false; // Il giocatore è già in una setta

        String path = "sects." + sectName.toLowerCase();
        if (!sectConfig.contains(path))
            return false; // Setta non valida

        // Aggiungi subito il membro
        sectConfig.set(path + ".members." + player.getUniqueId().toString(), SectRank.OUTER_DISCIPLE.name());
        // Saved before notifying, so the membership persists even if a message send fails.
        saveSectConfig();

        // Notifica a tutti i membri
        ConfigurationSection membersSection = sectConfig.getConfigurationSection(path + ".members");
        if (membersSection != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());

            for (String uuid : membersSection.getKeys(false)) {
                // Every member key must be a valid UUID string, or fromString throws.
                Player member = Bukkit.getPlayer(UUID.fromString(uuid));
                // Each online member except the joiner gets the broadcast.
                if (member != null && member.isOnline() && !member.equals(player)) {
                    member.sendMessage(plugin.getMessageManager().getMessage("sect.join.broadcast", placeholders));
                }
            }
        }

        return true;
    }

    public boolean requestJoinSect(Player player, String sectName) {
        if (getPlayerSect(player) != null)
            return false; // Già in una setta

        String path = "sects." + sectName.toLowerCase();
        if (!sectConfig.contains(path))
            return false; // Setta non valida

        // Verifica se ha già una richiesta pendente; an expired one is replaced
        if (pendingJoinRequests.containsKey(player.getUniqueId()) &&
                pendingJoinRequests.get(player.getUniqueId()).containsKey(sectName.toLowerCase()) &&
                System.currentTimeMillis() - pendingJoinRequests.get(player.getUniqueId())
                        .get(sectName.toLowerCase()) <= REQUEST_EXPIRY_TIME) {
            // Example: after a request at time t, a repeat at t+200000 ms returns false here,
            // while one at t+300001 ms falls through and replaces the timestamp.
            return false; // Richiesta già inviata
        }

        // Aggiungi la richiesta
        pendingJoinRequests.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(sectName.toLowerCase(), System.currentTimeMillis());

        // Notifica al leader e agli anziani
        notifyLeadershipOfRequest(sectName, player);

        // Returns true once the request is stored, whether or not any leader or elder was online
        // to see it.
        return true;
    }

    private void notifyLeadershipOfRequest(String sectName, Player requester) {
        ConfigurationSection membersSection = sectConfig
                .getConfigurationSection("sects." + sectName.toLowerCase() + ".members");
        if (membersSection == null)
            return;

        for (String uuid : membersSection.getKeys(false)) {
            String rank = membersSection.getString(uuid);
            // Only members ranked LEADER or ELDER are notified, and only while they are online.
            if (rank != null && (rank.equals(SectRank.LEADER.name()) || rank.equals(SectRank.ELDER.name()))) {
                Player leader = Bukkit.getPlayer(UUID.fromString(uuid));
                if (leader != null && leader.isOnline()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("player", requester.getName());
                    leader.sendMessage(plugin.getMessageManager().getMessage("sect.join.request_received",
                            placeholders));
                }
            }
        }
    }

    public boolean acceptJoinRequest(Player acceptor, Player target) {
        String sectName = getPlayerSect(acceptor);
        if (sectName == null)
            return false;

        SectRank rank = getPlayerRank(acceptor);
        // Only a leader or elder can accept, and only for their own sect.
        if (rank != SectRank.LEADER && rank != SectRank.ELDER) {
            return false;
        }

        Map<String, Long> requests = pendingJoinRequests.get(target.getUniqueId());
        if (requests != null && requests.containsKey(sectName.toLowerCase())) {
            // Check expiration
            if (System.currentTimeMillis() - requests.get(sectName.toLowerCase()) > REQUEST_EXPIRY_TIME) {
                // An expired request is discarded on this attempt, so the player must send a new
                // one.
                requests.remove(sectName.toLowerCase());
                return false;
            }

            // The request is removed before joinSect, so a failed join, such as when the target
            // already joined another sect, still uses up the request.
            requests.remove(sectName.toLowerCase());
            return joinSect(target, sectName);
        }

        return false;
    }

    public boolean denyJoinRequest(Player denier, Player target) {
        String sectName = getPlayerSect(denier);
        if (sectName == null)
            return false;

        SectRank rank = getPlayerRank(denier);
        if (rank != SectRank.LEADER && rank != SectRank.ELDER) {
            return false;
        }

        Map<String, Long> requests = pendingJoinRequests.get(target.getUniqueId());
        // Unlike the accept path, there is no expiry check; an expired request is removed and true
        // is returned.
        if (requests != null && requests.containsKey(sectName.toLowerCase())) {
            requests.remove(sectName.toLowerCase());
            return true;
        }

        return false;
    }

    public ConfigurationSection getSectMembersSection(String sectName) {
        // Returns null when the sect or its members section does not exist.
        return sectConfig.getConfigurationSection("sects." + sectName.toLowerCase() + ".members");
    }

    public boolean invitePlayer(Player inviter, Player target) {
        String sectName = getPlayerSect(inviter);
        if (sectName == null)
            return false;

        SectRank rank = getPlayerRank(inviter);
        if (rank != SectRank.LEADER && rank != SectRank.ELDER) {
            return false;
        }

        if (getPlayerSect(target) != null)
            return false;

        // A repeat invite overwrites the timestamp and restarts the five-minute window; no message
        // is sent from here.
        pendingInvites.computeIfAbsent(target.getUniqueId(), k -> new HashMap<>())
                .put(sectName.toLowerCase(), System.currentTimeMillis());

        return true;
    }

    /**
     * Only an invite from this sect is honored, not the player's own request.
     */
    public boolean acceptSectInvite(Player player, String sectName) {
        Map<String, Long> invites = pendingInvites.get(player.getUniqueId());
        if (invites != null && invites.containsKey(sectName.toLowerCase())) {
            // Check expiration
            if (System.currentTimeMillis() - invites.get(sectName.toLowerCase()) > REQUEST_EXPIRY_TIME) {
                // An expired invite is dropped and cannot be accepted any more.
                invites.remove(sectName.toLowerCase());
                return false;
            }

            // Removed before joining, so a failed joinSect still uses up the invite.
            invites.remove(sectName.toLowerCase());
            return joinSect(player, sectName);
        }
        return false;
    }

    public Map<String, Long> getPendingRequests(Player player) {
        // Returns the stored inner map itself, or null when none exists; expired entries remain
        // until some accept or deny path removes them.
        return pendingJoinRequests.get(player.getUniqueId());
    }

    /**
     * The sects that invited the player, as getPendingRequests gives the requests.
     */
    public Map<String, Long> getPendingInvites(Player player) {
        return pendingInvites.get(player.getUniqueId());
    }

    public void broadcastToSect(String sectName, String message, Player sender) {
        String path = "sects." + sectName.toLowerCase() + ".members";
        ConfigurationSection membersSection = sectConfig.getConfigurationSection(path);

        if (membersSection == null)
            return;

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", sender.getName());
        placeholders.put("message", message);
        // The message is formatted once and the same string goes to every recipient.
        String formattedMessage = plugin.getMessageManager().getMessage("sect.chat.format", placeholders);

        for (String uuid : membersSection.getKeys(false)) {
            Player member = Bukkit.getPlayer(UUID.fromString(uuid));
            if (member != null && member.isOnline()) {
                // The sender also receives the message when they are an online member of the sect.
                member.sendMessage(formattedMessage);
            }
        }
    }
}
