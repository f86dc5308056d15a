/*
 * Runs one command with two branches. The admin branch sets or adds player qi and experience,
 * reads or changes the server age, reloads configuration and managers, gives Spirit Stones and
 * opens a chest menu. The race branch lets a player pick a race once. onCommand routes on the
 * first two arguments to handler methods, and each handler reports to the sender and returns true.
 * onTabComplete follows the same argument tree level by level. As a listener, the class handles
 * clicks in the top admin menu itself and forwards clicks, drags and chat from the realm and
 * spiritual root screens to the two GUI objects, which it picks by inventory title.
 */
package me.dradaLor.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.dradaLor.Data.MessageManager;
import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves as command executor, tab completer and event listener, and both GUI helpers
 * are built with a reference back to it.
 */
public class AdminCommands implements CommandExecutor, TabCompleter, Listener {
    private final DradaLor plugin;
    private final Map<UUID, EditingState> editingStates = new HashMap<>();
    private final Map<UUID, Integer> currentPages = new HashMap<>();
    /**
     * Both helpers are created once in the constructor; the listener methods below forward events
     * to them, so they must exist before any event arrives.
     */
    private final SpiritualRootsGUI spiritualRootsGUI;
    private final RealmsGUI realmsGUI;

    public AdminCommands(DradaLor plugin) {
        this.plugin = plugin;
        this.spiritualRootsGUI = new SpiritualRootsGUI(plugin, this);
        this.realmsGUI = new RealmsGUI(plugin, this);
        // The constructor registers itself for events, so each new instance adds another listener,
        // and every click, drag and chat would then be handled once per instance.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Holds what a player is editing: a realm name, a property, the realm part of the name and the
     * creation time in milliseconds.
     */
    private static class EditingState {
        String realmName;
        String property;
        String activeRealmName;
        long timestamp;

        EditingState(String realmName, String property) {
            this.realmName = realmName.trim();
            this.property = property;
            // The realm part is whatever comes before the first colon, trimmed; for example "
            // Foundation : speed " gives "Foundation", and a name with no colon gives the whole
            // trimmed name.
            this.activeRealmName = realmName.contains(":") ? realmName.split(":")[0].trim() : realmName.trim();
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Every path returns true, so Bukkit never prints the usage text from the plugin descriptor;
     * all feedback comes from the messages sent here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin node is needed for every subcommand but "race", which the race book tells every
        // new player to use.
        if (!sender.hasPermission("dradalor.admin") && !(args.length > 0 && args[0].equalsIgnoreCase("race"))) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.no_permission"));
            return true;
        }

        // Only admins reach this point with no arguments, because the permission check above lets
        // a non-admin through only when the first argument is "race".
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "admin":
                if (args.length == 1) {
                    sendHelpMessage(sender);
                    return true;
                }

                switch (args[1].toLowerCase()) {
                    case "qi":
                    case "exp":
                        // Qi and exp need five arguments, for example "/ic admin qi add Steve
                        // 10K": branch, kind, action, player name and amount.
                        if (args.length < 5) {
                            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.usage." + args[1]));
                            return true;
                        }
                        String action = args[2].toLowerCase();
                        if (!action.equals("set") && !action.equals("add")) {
                            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_action"));
                            return true;
                        }
                        // The action was checked above, so the handlers only ever see "set" or
                        // "add".
                        return args[1].equalsIgnoreCase("qi") ?
                            handleQiCommand(sender, action, args[3], args[4]) :
                            handleExpCommand(sender, action, args[3], args[4]);
                            
                    case "serverage":
                        if (args.length < 3) {
                            sender.sendMessage("§cUsage: /ic admin serverage <set|add|info> [amount]");
                            return true;
                        }
                        String ageAction = args[2].toLowerCase();
                        if (!ageAction.equals("set") && !ageAction.equals("add") && !ageAction.equals("info")) {
                            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_action"));
                            return true;
                        }
                        
                        // A missing amount becomes "0", so "set" without a number sets the age to
                        // zero, "add" adds nothing and "info" ignores it.
                        return handleServerAgeCommand(sender, ageAction, args.length > 3 ? args[3] : "0");
                        
                    case "reload":
                        // The reloads run one after another in this order; if any of them throws,
                        // the later ones are skipped and no success message is sent.
                        plugin.reloadConfig();
                        plugin.getMessageManager().reloadMessages();
                        plugin.getRealmManager().reloadRealms();
                        plugin.getSpiritualRootManager().reloadSpiritualRoots();
                        plugin.getConfigManager().reloadConfig();
                        plugin.getPermissionManager().reloadPermissions();
                        plugin.getServerAgeManager().loadServerAge(); // Reload server age
                        plugin.getServerAgeManager().determinePhase(); // The phase follows the age read, as at start
                        sender.sendMessage(plugin.getMessageManager().getMessage("admin.success.config_reload"));
                        return true;

                    case "give":
                        if (args.length < 5) {
                            sender.sendMessage("§cUsage: /ic admin give <player> <item> <amount>");
                            return true;
                        }
                        // The arguments are player name, item name and amount, in that order, as
                        // handleGiveCommand expects.
                        return handleGiveCommand(sender, args[2], args[3], args[4]);

                    case "menu":
                        // The menu is an inventory screen, so only a player can open it; the
                        // console gets an error instead.
                        if (!(sender instanceof Player)) {
                            sender.sendMessage("§cThis command can only be used by players.");
                            return true;
                        }
                        openAdminMenu((Player) sender);
                        return true;

                    default:
                        sendHelpMessage(sender);
                        return true;
                }

            case "race":
                // The usage check comes before the player check, so the console sees the usage
                // text when it leaves out "select".
                if (args.length < 2 || !args[1].equalsIgnoreCase("select")) {
                    sender.sendMessage("§cUsage: /ic race select <Heavenly|Demonic|Beast|Astral>");
                    return true;
                }

                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cThis command can only be used by players.");
                    return true;
                }

                Player player = (Player) sender;
                // A race can be chosen only once; after that, this command refuses every later
                // selection.
                if (plugin.getRaceManager().hasSelectedRace(player)) {
                    player.sendMessage("§cYou have already selected a race.");
                    return true;
                }

                if (args.length < 3) {
                    player.sendMessage("§cUsage: /ic race select <Heavenly|Demonic|Beast|Astral>");
                    return true;
                }

                // The name is trimmed and compared without case against the four allowed races, so
                // "  aStRaL " is accepted.
                String selectedRace = args[2].trim();
                if (!selectedRace.equalsIgnoreCase("Heavenly") &&
                    !selectedRace.equalsIgnoreCase("Demonic") &&
                    !selectedRace.equalsIgnoreCase("Beast") &&
                    !selectedRace.equalsIgnoreCase("Astral")) {
                    player.sendMessage("§cInvalid race. Available races: Heavenly, Demonic, Beast, Astral");
                    return true;
                }

                // The race is stored under its name in races.yml, e.g. "heavenly" as "Heavenly".
                selectedRace = selectedRace.substring(0, 1).toUpperCase() + selectedRace.substring(1).toLowerCase();
                // The race is stored first, and its effects are applied right after, on the same
                // player.
                plugin.getRaceManager().setPlayerRace(player, selectedRace);
                plugin.getRaceManager().applyRaceEffects(player);
                // The {race} placeholder gets the normalized name, so "beast" is shown as "Beast".
                String selectedMessage = plugin.getMessageManager().getMessage("race.selected")
                    .replace("{race}", selectedRace);
                player.sendMessage(selectedMessage);

                // Remove the race selection book if the player still has it
                player.getInventory()
                    .all(Material.WRITTEN_BOOK).values().stream()
                    .filter(item -> item.getItemMeta() instanceof BookMeta &&
                        "Race Selection".equals(((BookMeta) item.getItemMeta()).getTitle()))
                    .findFirst().ifPresent(book -> player.getInventory().removeItemAnySlot(book));
                return true;

            default:
                sendHelpMessage(sender);
                return true;
        }
    }

    /**
     * The target must be online and found by Bukkit.getPlayer; otherwise the sender is told and
     * nothing changes.
     */
    private boolean handleQiCommand(CommandSender sender, String action, String playerName, String amountStr) {
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.player_not_found",
                Map.of("player", playerName)));
            return true;
        }

        try {
            long amount = parseAmount(amountStr);
            // A result of -1 means parseAmount rejected the text, for example "abc", "1.5" without
            // a suffix or "1000T".
            if (amount == -1) {
                sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_amount"));
                return true;
            }

            // For "add" the stored value becomes current plus amount: current qi 500 and "1K"
            // gives 1500, and 1500 is passed to setQi.
            if (action.equals("add")) {
                long currentQi = plugin.getQiManager().getQi(target);
                amount = currentQi + amount;
            }

            plugin.getQiManager().setQi(target, amount);
            // The key is "admin.success.qi_set" or "admin.success.qi_add", and the amount shown is
            // the new total, not the amount added.
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.success.qi_" + action,
                MessageManager.createPlaceholders("player", playerName, "amount", String.valueOf(amount))));

        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_amount"));
        }
        return true;
    }

    /**
     * Works the same way as handleQiCommand, but reads and writes experience through the player
     * data manager.
     */
    private boolean handleExpCommand(CommandSender sender, String action, String playerName, String amountStr) {
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.player_not_found",
                Map.of("player", playerName)));
            return true;
        }

        try {
            long amount = parseAmount(amountStr);
            if (amount == -1) {
                sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_amount"));
                return true;
            }

            // For example, current experience 2000 with "add" and "2.5K" stores 4500.
            if (action.equals("add")) {
                long currentExp = plugin.getPlayerDataManager().getPlayerExp(target);
                amount = currentExp + amount;
            }

            plugin.getPlayerDataManager().setPlayerExp(target, amount);
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.success.exp_" + action,
                MessageManager.createPlaceholders("player", playerName, "amount", String.valueOf(amount))));

        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.invalid_amount"));
        }
        return true;
    }

    /**
     * Turns an amount text into a long, with -1 for any text it cannot accept. Case is ignored, so
     * "2t" and "2T" both give 2,000,000,000,000.
     */
    private long parseAmount(String amountStr) {
        String upperAmountStr = amountStr.toUpperCase();
        // Digits, an optional decimal part and one suffix letter; a sign or spaces make the match
        // fail, and the text falls through to Long.parseLong below.
        if (upperAmountStr.matches("\\d+(\\.\\d+)?[KMBT]")) {
            // The number before the suffix is read as a double and multiplied, and the cast cuts
            // off any fraction: "1.5K" gives 1500, and "1.0005K" gives 1000.5, which becomes 1000.
            double value = Double.parseDouble(upperAmountStr.substring(0, upperAmountStr.length() - 1));
            char suffix = upperAmountStr.charAt(upperAmountStr.length() - 1);
            
            switch (suffix) {
                case 'K': return (long)(value * 1_000);
                case 'M': return (long)(value * 1_000_000);
                case 'B': return (long)(value * 1_000_000_000);
                case 'T':
                    // T values are capped at 999, so the largest suffixed amount is 999T, which is
                    // 999,000,000,000,000.
                    if (value > 999) return -1;
                    return (long)(value * 1_000_000_000_000L);
                default: return -1;
            }
        } else {
            // Text without a suffix must be a whole number that fits in a long; anything else
            // returns -1 instead of throwing.
            try {
                return Long.parseLong(amountStr);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Every list offered is filtered by prefix, except the player name lists, which contain all
     * online names. Senders without the admin node get no suggestions at all, not even for "race".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // An empty list means no suggestions are shown.
        if (!sender.hasPermission("dradalor.admin")) {
            return completions;
        }

        // First level command
        if (args.length == 1) {
            completions.addAll(List.of("admin", "race"));
            return filterCompletions(completions, args[0]);
        }

        // Second level command
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("admin")) {
                completions.addAll(List.of("qi", "exp", "serverage", "reload", "menu", "give"));
              return filterCompletions(completions, args[1]);
            } else if (args[0].equalsIgnoreCase("race")) {
                completions.add("select");
                return filterCompletions(completions, args[1]);
            }
        }

        // Third level command
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("admin")) {
                if (args[1].equalsIgnoreCase("qi") || args[1].equalsIgnoreCase("exp")) {
                    completions.addAll(List.of("add", "set"));
                    return filterCompletions(completions, args[2]);
                } else if (args[1].equalsIgnoreCase("serverage")) {
                    completions.addAll(List.of("add", "set", "info"));
                    return filterCompletions(completions, args[2]);
                } else if (args[1].equalsIgnoreCase("give")) {
                    // Player list for give command
                    return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList());
                }
            } else if (args[0].equalsIgnoreCase("race") && args[1].equalsIgnoreCase("select")) {
                completions.addAll(List.of("Heavenly", "Demonic", "Beast", "Astral"));
                return filterCompletions(completions, args[2]);
            }
            return completions;
        }

        // Fourth level command
        if (args.length == 4 && args[0].equalsIgnoreCase("admin")) {
            // At the fourth argument, give offers its single item name, qi and exp offer players,
            // and all other subcommands offer nothing.
            if (!args[1].equalsIgnoreCase("qi") && !args[1].equalsIgnoreCase("exp")) {
                if (args[1].equalsIgnoreCase("give")) {
                    // Item list for give command
                    completions.add("SpiritStone");
                    return filterCompletions(completions, args[3]);
                }
                return completions;
            }
            
            // If the third argument is "set" or "add", suggest online players
            if (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("set")) {
                // Qi and exp take the player name in the fourth position, after the action.
                return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .collect(Collectors.toList());
            }
            return completions;
        }

        // Fifth level command
        if (args.length == 5 && args[0].equalsIgnoreCase("admin")) {
            // For qi/exp commands with amount suggestions
            if ((args[1].equalsIgnoreCase("qi") || args[1].equalsIgnoreCase("exp")) && 
                (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("set"))) {
                // Each value here is accepted by parseAmount, and 999T is the largest value it
                // allows with a T suffix.
                completions.addAll(List.of("0", "1K", "10K", "100K", "1M", "10M", "100M", 
                                         "1B", "10B", "100B", "1T", "10T", "100T", "999T"));
                return filterCompletions(completions, args[4]);
            }
            // For give command, suggest common amounts
            else if (args[1].equalsIgnoreCase("give")) {
                completions.addAll(List.of("1", "5", "10", "64"));
                return filterCompletions(completions, args[4]);
            }
        }

        return completions;
    }

    // Helper method to filter completions
    private List<String> filterCompletions(List<String> completions, String input) {
        // Matching is a prefix test that ignores case, so "S" keeps "set" and "SpiritStone", and
        // an empty input keeps every entry.
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(input.toLowerCase()))
            .collect(Collectors.toList());
    }

    /**
     * Builds a three-row chest with a glass border and three buttons, then opens it for the
     * player. Clicks in it are handled in onInventoryClick, which recognizes the menu by its exact
     * title.
     */
    public void openAdminMenu(Player player) {
        // onInventoryClick compares titles with this exact text, so both places must be changed
        // together.
        Inventory menu = Bukkit.createInventory(null, 27, "§6Admin Configuration Menu");

        // Add border
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        // The "§r" name makes the border panes look blank, and it matches none of the names the
        // click handler looks for.
        borderMeta.setDisplayName("§r");
        border.setItemMeta(borderMeta);

        // Slots run 0 to 26. i < 9 is the top row, i > 17 is the bottom row, i % 9 == 0 is the
        // left column (0, 9, 18) and (i + 1) % 9 == 0 is the right column (8, 17, 26). This leaves
        // slots 10 to 16 open.
        for (int i = 0; i < 27; i++) {
            if (i < 9 || i > 17 || i % 9 == 0 || (i + 1) % 9 == 0) {
                menu.setItem(i, border);
            }
        }

        // Realms Config
        ItemStack realmsItem = new ItemStack(Material.BOOK);
        ItemMeta realmsMeta = realmsItem.getItemMeta();
        realmsMeta.setDisplayName("§eManage Realms");
        realmsMeta.setLore(Arrays.asList("§7Click to add, remove, or modify realms"));
        realmsItem.setItemMeta(realmsMeta);
        menu.setItem(10, realmsItem);

        // Spiritual Roots Config
        ItemStack rootsItem = new ItemStack(Material.OAK_SAPLING);
        ItemMeta rootsMeta = rootsItem.getItemMeta();
        rootsMeta.setDisplayName("§eManage Spiritual Roots");
        rootsMeta.setLore(Arrays.asList("§7Click to add or modify spiritual roots"));
        rootsItem.setItemMeta(rootsMeta);
        menu.setItem(12, rootsItem);

        // General Config
        ItemStack configItem = new ItemStack(Material.PAPER);
        ItemMeta configMeta = configItem.getItemMeta();
        configMeta.setDisplayName("§eGeneral Configuration");
        configMeta.setLore(Arrays.asList("§7COMING SOON", "§7This feature is under development."));
        configItem.setItemMeta(configMeta);
        menu.setItem(14, configItem);

        // Close button
        ItemStack closeItem = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeItem.getItemMeta();
        closeMeta.setDisplayName("§cClose Menu");
        closeItem.setItemMeta(closeMeta);
        // Slot 22 lies in the bottom border row, so the close button replaces the glass pane set
        // there by the loop.
        menu.setItem(22, closeItem);

        player.openInventory(menu);
    }

    private void openSpiritualRootsMenu(Player player) {
        spiritualRootsGUI.openSpiritualRootsMenu(player);
    }

    private void openRealmsMenu(Player player) {
        realmsGUI.openRealmsMenu(player);
    }

    private void openRealmDetailsMenu(Player player, String realmName) {
        realmsGUI.openRealmDetailsMenu(player, realmName);
    }

    private void openPermissionsMenu(Player player, String realmName) {
        realmsGUI.openPermissionsMenu(player, realmName);
    }

    private void openPermissionEditMenu(Player player, String activeRealmName, String permission) {
        realmsGUI.openPermissionEditMenu(player, activeRealmName, permission);
    }

    /**
     * Returns -1 both when the lookup throws and, presumably, when the realm manager itself
     * reports no match.
     */
    private int getRealmIdFromName(String realmName) {
        try {
            // The name is trimmed before lookup, and any exception is logged and mapped to -1, as
            // for an unknown realm.
            return plugin.getRealmManager().getRealmIdByName(realmName.trim());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get realm ID for " + realmName + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Chooses a handler by inventory title. Titles that match none of the checks are left alone,
     * so other inventories on the server are not affected.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        
        if (title.equals("§6Admin Configuration Menu")) {
            // Every click in the admin menu is cancelled first, including clicks on empty slots,
            // so no item can be taken or placed there.
            event.setCancelled(true);
            
            // Clicks on empty slots or by non-players stop here, after the cancel above has
            // already applied.
            if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null || !(event.getWhoClicked() instanceof Player)) {
                return;
            }

            Player player = (Player) event.getWhoClicked();
            // The button is found by its colored display name, so these strings must match those
            // set in openAdminMenu.
            String itemName = event.getCurrentItem().getItemMeta().getDisplayName();

            if (itemName.equals("§eManage Realms")) {
                openRealmsMenu(player);
            } else if (itemName.equals("§eManage Spiritual Roots")) {
                spiritualRootsGUI.openSpiritualRootsMenu(player);
            } else if (itemName.equals("§cClose Menu")) {
                player.closeInventory();
            }
        } else if (title.equals("§6Manage Spiritual Roots") || title.startsWith("§6Spiritual Root: ")) {
            // The spiritual roots GUI gets its exact list title and any single-root title; the
            // realm GUI gets its list, detail, permissions and edit titles.
            spiritualRootsGUI.onInventoryClick(event);
        } else if (title.equals("§6Manage Realms") || title.startsWith("§6Realm: ") ||
                   title.startsWith("§6Permissions: ") || title.startsWith("§6Edit: ")) {
            realmsGUI.onInventoryClick(event);
        }
    }

    /**
     * While a player is editing in one of the GUIs, their chat line is cancelled so it is not
     * broadcast, and it is passed on as input. The spiritual roots GUI is checked first and wins
     * if both GUIs hold a state.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // The cancel comes before forwarding, so the message stays hidden even if the GUI handler
        // throws.
        if (spiritualRootsGUI.hasEditingState(playerId)) {
            event.setCancelled(true);
            spiritualRootsGUI.onPlayerChat(event);
        } else if (realmsGUI.hasEditingState(playerId)) {
            event.setCancelled(true);
            realmsGUI.onPlayerChat(event);
        }
    }

    /**
     * Drag events are routed by the same titles as clicks, but here the spiritual roots list title
     * is matched as a prefix.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title.startsWith("§6Manage Spiritual Roots") || title.startsWith("§6Spiritual Root: ")) {
            spiritualRootsGUI.onInventoryDrag(event);
        } else if (title.equals("§6Manage Realms") || title.startsWith("§6Realm: ") ||
                   title.startsWith("§6Permissions: ") || title.startsWith("§6Edit: ")) {
            realmsGUI.onInventoryDrag(event);
        }
    }

    /**
     * Gives Spirit Stones to an online player. The item name is checked without case, and the
     * amount must be a positive whole number.
     */
    private boolean handleGiveCommand(CommandSender sender, String playerName, String itemName, String amountStr) {
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.error.player_not_found",
                Map.of("player", playerName)));
            return true;
        }

        // Currently only handle Spirit Stones
        if (!itemName.equalsIgnoreCase("SpiritStone")) {
            // Only "SpiritStone" is accepted, so any other item name stops here before the amount
            // is parsed.
            sender.sendMessage("§cInvalid item name. Currently supported: SpiritStone");
            return true;
        }

        try {
            // The amount is read with Integer.parseInt, so suffixes such as "10K" are rejected
            // here, unlike qi and exp amounts.
            int amount = Integer.parseInt(amountStr);
            // Zero and negative amounts are refused before any item is created.
            if (amount <= 0) {
                sender.sendMessage("§cAmount must be greater than 0.");
                return true;
            }

            ItemStack spiritStone = plugin.getSpiritStone(amount);
            // Stones that do not fit in the inventory drop at the target's feet
            target.getInventory().addItem(spiritStone).values()
                .forEach(left -> target.getWorld().dropItemNaturally(target.getLocation(), left));
            
            sender.sendMessage("§aGave " + amount + " Spirit Stone(s) to " + playerName);
            target.sendMessage("§aYou received " + amount + " Spirit Stone(s) from an administrator.");
            
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid amount: " + amountStr);
        }
        
        return true;
    }

    /**
     * "info" prints the age, total age, phase and qi multiplier and returns without parsing the
     * amount. "set" and "add" parse an int and then print the phase and multiplier that result.
     */
    private boolean handleServerAgeCommand(CommandSender sender, String action, String amountStr) {
        if (action.equals("info")) {
            // Display server age information
            int currentAge = plugin.getServerAgeManager().getServerAge();
            int totalAge = plugin.getServerAgeManager().getTotalServerAge();
            String currentPhase = plugin.getServerAgeManager().getCurrentPhase();
            double qiMultiplier = plugin.getServerAgeManager().getQiMultiplier();
            
            sender.sendMessage("§6=== Server Age Info ===");
            sender.sendMessage("§eCurrent Age: §f" + currentAge);
            sender.sendMessage("§eTotal Age: §f" + totalAge);
            sender.sendMessage("§eCurrent Phase: §f" + currentPhase);
            sender.sendMessage("§eQi Multiplier: §f" + String.format("%.2f", qiMultiplier) + "x");
            return true;
        }
        
        try {
            int amount = Integer.parseInt(amountStr);
            // Zero is allowed: "add 0" changes nothing, and "set 0" sets the age to zero.
            if (amount < 0) {
                sender.sendMessage("§cInvalid amount: Age cannot be negative.");
                return true;
            }
            
            // "add" calls incrementAge once per unit, so adding 1000 makes 1000 calls; "set" makes
            // a single setServerAge call.
            if (action.equals("add")) {
                // Add to current age
                for (int i = 0; i < amount; i++) {
                    // The amount is not checked for size, so a large value makes a long loop.
                    plugin.getServerAgeManager().incrementAge();
                }
                sender.sendMessage("§aServer age increased by §f" + amount + " §ato §f" + 
                    plugin.getServerAgeManager().getServerAge());
                sender.sendMessage("§aTotal Server Age: §f" + plugin.getServerAgeManager().getTotalServerAge());
            } else {
                // Set age directly
                plugin.getServerAgeManager().setServerAge(amount);
                
                // For "set", the reply shows the number that was requested, not a value read back
                // from the manager.
                sender.sendMessage("§aServer age set to §f" + amount);
            }
            
            // Show current phase info
            sender.sendMessage("§aCurrent Phase: §f" + plugin.getServerAgeManager().getCurrentPhase());
            sender.sendMessage("§aQi Multiplier: §f" + 
                String.format("%.2f", plugin.getServerAgeManager().getQiMultiplier()) + "x");
            
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid amount: " + amountStr);
        }
        return true;
    }

    /**
     * Mixes lines from the message file (title, qi, exp, reload) with fixed lines for serverage,
     * give and menu. The race command is not listed.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("admin.help.title"));
        sender.sendMessage(plugin.getMessageManager().getMessage("admin.help.qi"));
        sender.sendMessage(plugin.getMessageManager().getMessage("admin.help.exp"));
        sender.sendMessage("§e/ic admin serverage <set|add|info> [amount] §7- Modify server age for testing");
        sender.sendMessage(plugin.getMessageManager().getMessage("admin.help.reload"));
        sender.sendMessage("§e/ic admin give <player> <item> <amount> §7- Give items to players");
        sender.sendMessage("§e/ic admin menu §7- Open admin configuration GUI");
    }
}
