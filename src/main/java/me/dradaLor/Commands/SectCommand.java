/*
 * Runs the /sect player command and its tab completion. onCommand turns away senders that are not
 * players and sends the first argument to one handler per subcommand. With no arguments, or an
 * unknown one, it shows the help listing. Each handler checks permissions and argument counts,
 * leaves every lookup or state change to SectManager, and reports the result through message keys
 * from the plugin's message manager, filled with placeholders such as name, player, rank or count.
 * onTabComplete offers subcommands first, then sect names, members or online players, filtered by
 * what has been typed. The class keeps no state of its own beyond its two references.
 */
package me.dradaLor.Commands;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.dradaLor.Data.SectManager;
import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class SectCommand implements CommandExecutor, TabCompleter {
    private final DradaLor plugin;
    /**
     * Cached once in the constructor, so every handler and the tab completer work against the same
     * manager instance.
     */
    private final SectManager sectManager;

    /**
     * The plugin must already have built its SectManager when this runs, because the final field
     * never sees a manager that the plugin replaces later.
     */
    public SectCommand(DradaLor plugin) {
        this.plugin = plugin;
        this.sectManager = plugin.getSectManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand needs a Player, for its sect, rank and permissions, so the console and
        // other non-player senders only get the player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_only"));
            return true;
        }

        Player player = (Player) sender;

        // A bare /sect shows the help listing, the same as an unknown subcommand does.
        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Only the subcommand word is lowercased, so "CREATE" and "create" match. Sect names,
        // player names and chat text reach the handlers exactly as typed.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player, args);
            case "disband" -> handleDisband(player);
            case "info" -> handleInfo(player, args);
            case "join" -> handleJoin(player, args);
            case "list" -> handleList(player);
            case "leave" -> handleLeave(player);
            case "promote" -> handlePromote(player, args);
            case "demote" -> handleDemote(player, args);
            case "leader" -> handleLeaderTransfer(player, args);
            case "accept" -> handleAccept(player, args);
            case "deny" -> handleDeny(player, args);
            case "invite" -> handleInvite(player, args);
            case "chat" -> handleChat(player, args);
            default -> sendHelpMessage(player);
        }

        // Always returning true stops Bukkit from printing the usage text of the command
        // declaration. Every error comes from this class's own message keys.
        return true;
    }

    /**
     * Checks run in this order: create permission, argument count, sender not already in a sect,
     * name not taken, then the actual creation. Each check that fails gives its own message key.
     */
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("dradalor.sect.create")) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.create.usage"));
            return;
        }

        // Sect names may contain spaces. For example, "/sect create Red Lotus" gives args [create,
        // Red, Lotus], which joins to "Red Lotus".
        String sectName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // Sprawdzenie czy gracz już należy do sekty
        if (sectManager.getPlayerSect(player) != null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.already_in_sect"));
            return;
        }

        // Sprawdzenie czy sekta o takiej nazwie już istnieje
        if (sectManager.getSectInfo(sectName) != null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.sect_exists"));
            return;
        }

        // The earlier checks only give specific messages. Any other refusal from createSect falls
        // through to the generic create error.
        if (sectManager.createSect(player, sectName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("name", sectName);
            player.sendMessage(plugin.getMessageManager().getMessage("sect.create.success", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.create.error"));
        }
    }

    /**
     * Who may disband is left to disbandSect, which has no permission check here. Any extra
     * arguments are ignored, and the player only learns success or failure.
     */
    private void handleDisband(Player player) {
        if (sectManager.disbandSect(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.disband.success"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.disband.error"));
        }
    }

    /**
     * With arguments, this shows the named sect, which may span several words. Without them, it
     * shows the sender's own sect, or a not-in-sect message if there is none.
     */
    private void handleInfo(Player player, String[] args) {
        String sectName;
        if (args.length > 1) {
            sectName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        } else {
            sectName = sectManager.getPlayerSect(player);
            if (sectName == null) {
                player.sendMessage(plugin.getMessageManager().getMessage("sect.error.not_in_sect"));
                return;
            }
        }

        // The info map is read below as: name, a String; created, a Long in epoch milliseconds;
        // leader, a UUID string; and members, a map from UUID string to rank text.
        Map<String, Object> sectInfo = sectManager.getSectInfo(sectName);
        if (sectInfo == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.not_found"));
            return;
        }

        // Formatowanie daty
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The pattern gives the day, month and four-digit year, then 24-hour time. The default
        // time zone of the JVM is used.
        String created = sdf.format(new Date((Long) sectInfo.get("created")));

        // Pobierz nazwę lidera
        String leaderUUID = (String) sectInfo.get("leader");
        // The name is resolved through an offline-player lookup, so it works when the leader is
        // not online.
        String leaderName = Bukkit.getOfflinePlayer(UUID.fromString(leaderUUID)).getName();

        // This placeholder map is reused and grows. The header gets name, the created line gets
        // name and date, the leader line adds leader, and the members line has all four keys.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("name", (String) sectInfo.get("name"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.info.header", placeholders));

        placeholders.put("date", created);
        player.sendMessage(plugin.getMessageManager().getMessage("sect.info.created", placeholders));

        placeholders.put("leader", leaderName);
        player.sendMessage(plugin.getMessageManager().getMessage("sect.info.leader", placeholders));

        // The count is the number of entries in the members map, that is, the number of stored
        // member UUIDs.
        placeholders.put("count", String.valueOf(((Map<?, ?>) sectInfo.get("members")).size()));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.info.members", placeholders));

        // Pokaż listę członków
        player.sendMessage(plugin.getMessageManager().getMessage("sect.info.member_list"));
        // Each member gets its own fresh placeholder map, so the growing outer map's keys never
        // reach member_format. Lines come out in the map's own iteration order.
        Map<String, String> members = (Map<String, String>) sectInfo.get("members");
        members.forEach((uuid, rank) -> {
            String memberName = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
            Map<String, String> memberPlaceholders = new HashMap<>();
            memberPlaceholders.put("name", memberName);
            memberPlaceholders.put("rank", rank);
            player.sendMessage(plugin.getMessageManager().getMessage("sect.info.member_format", memberPlaceholders));
        });
    }

    /**
     * Prints one line per sect with its stored name and member count. The info is fetched again
     * for each sect in the list.
     */
    private void handleList(Player player) {
        List<String> sects = sectManager.getAllSects();
        if (sects.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.list.empty"));
            return;
        }

        player.sendMessage(plugin.getMessageManager().getMessage("sect.list.header"));

        for (String sectName : sects) {
            Map<String, Object> sectInfo = sectManager.getSectInfo(sectName);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("name", (String) sectInfo.get("name"));
            placeholders.put("count", String.valueOf(((Map<?, ?>) sectInfo.get("members")).size()));
            player.sendMessage(plugin.getMessageManager().getMessage("sect.list.format", placeholders));
        }
    }

    /**
     * Like disband, this takes no arguments and leaves all eligibility rules to leaveSect.
     */
    private void handleLeave(Player player) {
        if (sectManager.leaveSect(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.leave.success"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.leave.error"));
        }
    }

    /**
     * Needs the manage permission and an online target named by the second argument only. Rank
     * rules and whether both players share a sect are decided by promoteMember.
     */
    private void handlePromote(Player player, String[] args) {
        if (!player.hasPermission("dradalor.sect.manage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.promote.usage"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_not_found"));
            return;
        }

        if (sectManager.promoteMember(player, target)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            // The rank is read after promoteMember succeeds, so both players see the new rank. The
            // promoter and the target get the same placeholders.
            placeholders.put("rank", sectManager.getPlayerRank(target).getDisplayName());

            player.sendMessage(plugin.getMessageManager().getMessage("sect.promote.success", placeholders));
            target.sendMessage(plugin.getMessageManager().getMessage("sect.promote.target_success", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.promote.error"));
        }
    }

    /**
     * Mirrors promote, with the same permission, target lookup and message pattern, but calls
     * demoteMember.
     */
    private void handleDemote(Player player, String[] args) {
        if (!player.hasPermission("dradalor.sect.manage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.demote.usage"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_not_found"));
            return;
        }

        if (sectManager.demoteMember(player, target)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            // Read after the demotion, so this shows the lowered rank.
            placeholders.put("rank", sectManager.getPlayerRank(target).getDisplayName());

            player.sendMessage(plugin.getMessageManager().getMessage("sect.demote.success", placeholders));
            target.sendMessage(plugin.getMessageManager().getMessage("sect.demote.target_success", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.demote.error"));
        }
    }

    /**
     * Needs the manage permission and an online target. Whether the sender actually leads the sect
     * is up to transferLeadership.
     */
    private void handleLeaderTransfer(Player player, String[] args) {
        if (!player.hasPermission("dradalor.sect.manage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.leader.usage"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_not_found"));
            return;
        }

        if (sectManager.transferLeadership(player, target)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());

            player.sendMessage(plugin.getMessageManager().getMessage("sect.leader.success", placeholders));
            // The new leader's message has no placeholders. Only the old leader's message names
            // the target.
            target.sendMessage(plugin.getMessageManager().getMessage("sect.leader.target_success"));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.leader.error"));
        }
    }

    /**
     * Sends a request rather than adding the player at once. The name may span several words, and
     * no permission is checked.
     */
    private void handleJoin(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.join.usage"));
            return;
        }

        String sectName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (sectManager.requestJoinSect(player, sectName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("name", sectName);
            player.sendMessage(plugin.getMessageManager().getMessage("sect.join.request_sent", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.join.error"));
        }
    }

    /**
     * One argument serves two flows. If it resolves to an online player, the sender accepts that
     * player's request to join the sender's sect. Otherwise it is taken as a sect name, and the
     * sender accepts an invite from that sect.
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.accept.usage"));
            return;
        }

        // Najpierw sprawdź czy to gracz, który prosił o dołączenie
        String sectNameOrPlayer = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Player names take precedence. "/sect accept Steve" with Steve online goes down the
        // request branch, while "/sect accept Red Lotus" matches no player and goes down the
        // invite branch.
        Player target = Bukkit.getPlayer(sectNameOrPlayer);

        if (target != null) {
            // Akceptujemy prośbę gracza
            String sectName = sectManager.getPlayerSect(player);
            if (sectManager.acceptJoinRequest(player, target)) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("name", sectName);
                target.sendMessage(plugin.getMessageManager().getMessage("sect.join.request_accepted", placeholders));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("sect.join.no_pending_request"));
            }
        } else {
            // Akceptujemy zaproszenie do sekty
            if (sectManager.acceptSectInvite(player, sectNameOrPlayer)) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("name", sectNameOrPlayer);
                player.sendMessage(plugin.getMessageManager().getMessage("sect.join.success", placeholders));
            } else {
                // Both branches use the same no-pending-request key when they fail.
                player.sendMessage(plugin.getMessageManager().getMessage("sect.join.no_pending_request"));
            }
        }
    }

    /**
     * Unlike accept, this uses only the second argument and only handles join requests from online
     * players. There is no way here to decline a sect invite.
     */
    private void handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.deny.usage"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_not_found"));
            return;
        }

        // The name is read before denyJoinRequest and shown only to the rejected player.
        String sectName = sectManager.getPlayerSect(player);
        if (sectManager.denyJoinRequest(player, target)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("name", sectName);
            target.sendMessage(plugin.getMessageManager().getMessage("sect.join.request_denied", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.join.no_pending_request"));
        }
    }

    /**
     * Needs the manage permission and an online target. Membership and rank rules are left to
     * invitePlayer.
     */
    private void handleInvite(Player player, String[] args) {
        if (!player.hasPermission("dradalor.sect.manage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.invite.usage"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.error.player_not_found"));
            return;
        }

        // Inviting yourself is rejected here with the generic invite error, before SectManager is
        // called.
        if (target.equals(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.invite.error"));
            return;
        }

        // The name is read before invitePlayer for the target's message. The same map is reused,
        // so the target's message gets both the player and name keys.
        String sectName = sectManager.getPlayerSect(player);
        if (sectManager.invitePlayer(player, target)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            player.sendMessage(plugin.getMessageManager().getMessage("sect.invite.success", placeholders));

            placeholders.put("name", sectName);
            target.sendMessage(plugin.getMessageManager().getMessage("sect.invite.target_success", placeholders));
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.invite.error"));
        }
    }

    /**
     * The sender must belong to a sect. Everything after "chat" is joined into one message and
     * passed, with the sender, to broadcastToSect, which handles delivery.
     */
    private void handleChat(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.chat.usage"));
            return;
        }

        String sectName = sectManager.getPlayerSect(player);
        if (sectName == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("sect.chat.error"));
            return;
        }

        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sectManager.broadcastToSect(sectName, message, player);
    }

    /**
     * Sends one help line per subcommand in a fixed order, with all text coming from message keys.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.header"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.create"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.join"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.disband"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.info"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.list"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.leave"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.promote"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.demote"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.leader"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.accept"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.deny"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.invite"));
        player.sendMessage(plugin.getMessageManager().getMessage("sect.help.chat"));
    }

    /**
     * Offers suggestions only for the first and second arguments. From the third argument on, the
     * list stays empty.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Candidates are collected unfiltered. The closing stream keeps only those whose lowercase
        // form starts with the lowercased last argument, so typing "Pro" keeps "promote".
        List<String> completions = new ArrayList<>();

        // These are the same thirteen subcommands that onCommand routes.
        if (args.length == 1) {
            completions.addAll(Arrays.asList(
                    "create", "disband", "info", "list", "leave", "promote", "demote", "leader",
                    "join", "accept", "deny", "invite", "chat"
            ));
        } else if (args.length == 2) {
            // Subcommands without a case here, such as create, deny and chat, get no
            // second-argument suggestions.
            switch (args[0].toLowerCase()) {
                case "info", "join" -> {
                    // Dodaj listę sekt
                    completions.addAll(sectManager.getAllSects());
                }
                // Offers the names of the sender's fellow sect members, leaving out the sender.
                // Players outside a sect get nothing.
                case "promote", "demote", "leader" -> {
                    // Dodaj listę członków sekty
                    if (sender instanceof Player) {
                        String playerSect = sectManager.getPlayerSect((Player) sender);
                        if (playerSect != null) {
                            if (args[0].equalsIgnoreCase("promote") || args[0].equalsIgnoreCase("demote") || args[0].equalsIgnoreCase("leader")) {
                                Map<String, Object> sectInfo = sectManager.getSectInfo(playerSect);
                                if (sectInfo != null) {
                                    ConfigurationSection members = sectManager.getSectMembersSection(playerSect);
                                    if (members != null) {
                                        // getKeys(false) returns only the direct children of the
                                        // members section, one key per member UUID string, which
                                        // is turned into a name through an offline lookup.
                                        for (String uuid : members.getKeys(false)) {
                                            String playerName = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
                                            if (!playerName.equals(sender.getName())) {
                                                completions.add(playerName);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Bukkit.getOnlinePlayers().forEach(player -> {
                                    if (!player.equals(sender)) {
                                        completions.add(player.getName());
                                    }
                                });
                            }
                        }
                    }
                }
                // Offers online players who are not in any sect, leaving out the sender.
                case "invite" -> {
                    if (sender instanceof Player) {
                        // Dodaj online graczy którzy nie mają sekty
                        Bukkit.getOnlinePlayers().forEach(player -> {
                            if (!player.equals(sender) && sectManager.getPlayerSect(player) == null) {
                                completions.add(player.getName());
                            }
                        });
                    }
                }
                case "accept" -> {
                    if (sender instanceof Player p) {
                        // Sprawdź czy gracz jest w sekcie
                        String playerSect = sectManager.getPlayerSect(p);
                        if (playerSect != null) {
                            // Gracz jest w sekcie - sprawdź jego rangę
                            SectManager.SectRank rank = sectManager.getPlayerRank(p);
                            // Online players are offered only to a LEADER or ELDER. Any sender
                            // also gets the sects that invited them.
                            if (rank == SectManager.SectRank.LEADER || rank == SectManager.SectRank.ELDER) {
                                // Dodaj graczy online oprócz wysyłającego
                                Bukkit.getOnlinePlayers().forEach(player -> {
                                    if (!player.equals(sender)) {
                                        completions.add(player.getName());
                                    }
                                });
                            }
                        }

                        // Dodaj też klucze oczekujących zaproszeń
                        Map<String, Long> invites = sectManager.getPendingInvites(p);
                        // A null map means no invites. Its keys are offered as they are, next to
                        // any online players added above.
                        if (invites != null) {
                            completions.addAll(invites.keySet());
                        }
                    }
                }
            }
        }

        // Filtruj wyniki na podstawie tego co użytkownik już wpisał
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
