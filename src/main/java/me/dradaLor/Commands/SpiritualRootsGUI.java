/*
 * Builds the chest-inventory menus for listing, adding, editing and removing spiritual roots, and
 * turns menu clicks and the chat messages that follow them into calls on the plugin's spiritual
 * root manager. A click on an add or edit button closes the menu and stores an EditingState for
 * that player. The player's next chat message is then consumed by onPlayerChat, applied, and the
 * matching menu reopened through the scheduler. Menus are recognized only by their inventory
 * titles and buttons only by their colored display names, so the strings used to build items must
 * stay identical to those compared in the handlers. currentPages remembers each player's last
 * shown page so that reopening the list returns to it.
 */
package me.dradaLor.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SpiritualRootsGUI {

    private final DradaLor plugin;
    private final AdminCommands adminCommands;
    /**
     * Holds the page last shown to each player, already clamped to a valid page. It is written
     * only when the list menu is built, and read for default reopening and for the next and
     * previous buttons.
     */
    private final Map<UUID, Integer> currentPages = new HashMap<>();
    /**
     * A concurrent map because the chat handler reads and removes entries on the asynchronous chat
     * thread, while clicks add entries on the main thread. An entry means the player's next chat
     * message is input for this GUI rather than normal chat.
     */
    private final Map<UUID, EditingState> editingStates = new ConcurrentHashMap<>();

    public SpiritualRootsGUI(DradaLor plugin, AdminCommands adminCommands) {
        this.plugin = plugin;
        this.adminCommands = adminCommands;
    }

    /**
     * Pending chat input for one player: rootName is the root being edited, and property selects
     * the branch of the switch in onPlayerChat.
     */
    private static class EditingState {
        String rootName;
        String property;
        long timestamp;

        EditingState(String rootName, String property) {
            // For add_root the name is the placeholder "new_root", which the chat handler never
            // uses.
            this.rootName = rootName.trim();
            this.property = property;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public void openSpiritualRootsMenu(Player player) {
        // Falls back to page 0 for a player who has not opened the list before.
        int page = currentPages.getOrDefault(player.getUniqueId(), 0);
        openSpiritualRootsMenu(player, page);
    }

    public void openSpiritualRootsMenu(Player player, int page) {
        // The 54-slot menu has a one-slot border around it, which leaves rows 1 to 4 and columns 1
        // to 7 free, giving the 28 root slots used below.
        Inventory rootsMenu = Bukkit.createInventory(null, 54, ChatColor.GOLD + "Manage Spiritual Roots");

        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName(ChatColor.RESET + "");
        borderItem.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            // The border covers the top row (0–8), the bottom row (45–53), the left column
            // (multiples of 9) and the right column (slot + 1 a multiple of 9). For example, slot
            // 17 is a right-edge slot because 18 % 9 == 0.
            if (i < 9 || i > 44 || (i % 9 == 0) || ((i + 1) % 9 == 0)) {
                rootsMenu.setItem(i, borderItem);
            }
        }

        ItemStack addRootItem = new ItemStack(Material.EMERALD);
        ItemMeta addRootMeta = addRootItem.getItemMeta();
        addRootMeta.setDisplayName(ChatColor.GREEN + "Add Spiritual Root");
        addRootMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to create a new spiritual root"));
        addRootItem.setItemMeta(addRootMeta);
        // Replaces the border pane in the top row.
        rootsMenu.setItem(4, addRootItem); // Place at top-center

        // An empty result gets one placeholder entry, so the list always has at least one name and
        // the page clamp below never goes below page 0. A loading failure swaps in a single error
        // entry instead.
        List<String> rootNames = new ArrayList<>();
        try {
            rootNames = plugin.getSpiritualRootManager().getAllSpiritualRootNames();
            if (rootNames.isEmpty()) {
                rootNames.add("No Spiritual Roots Found");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load spiritual roots from SpiritualRootManager: " + e.getMessage());
            rootNames = Arrays.asList("Error Loading Spiritual Roots");
        }

        int availableSlots = 28;
        int startSlot = 10;
        // A page past the last one, left behind by removals, falls back to the last page.
        page = Math.min(page, (rootNames.size() - 1) / availableSlots);
        // For 30 names the last page is (30 − 1) / 28 = 1, so page 1 covers indexes 28 to 29. The
        // clamp only lowers a page; callers keep it non-negative, and the previous-page button
        // uses Math.max for this.
        int startIndex = page * availableSlots;
        int endIndex = Math.min(startIndex + availableSlots, rootNames.size());
        int slotOffset = 0;

        for (int i = startIndex; i < endIndex; i++) {
            String rootName = rootNames.get(i);
            int currentSlot = startSlot + slotOffset;
            // Skips the edge columns as the offset grows. Offsets 0–6 give slots 10–16; offset 7
            // would be slot 17 (right edge) and offset 8 slot 18 (left edge), so the eighth root
            // lands in slot 19. With at most 28 roots per page, the last slot used is 43.
            while (currentSlot % 9 == 0 || (currentSlot + 1) % 9 == 0 || currentSlot >= 45) {
                slotOffset++;
                currentSlot = startSlot + slotOffset;
            }

            ItemStack rootItem = new ItemStack(Material.OAK_SAPLING);
            ItemMeta rootMeta = rootItem.getItemMeta();
            rootMeta.setDisplayName(ChatColor.YELLOW + rootName);
            rootMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to view details and edit"));
            rootItem.setItemMeta(rootMeta);
            rootsMenu.setItem(currentSlot, rootItem);
            slotOffset++;
        }

        // Arrows appear only when there is more than one page. They replace the bottom corner
        // border panes, and each shows only when a page exists in that direction.
        if (rootNames.size() > availableSlots) {
            if (page > 0) {
                ItemStack prevPageItem = new ItemStack(Material.ARROW);
                ItemMeta prevPageMeta = prevPageItem.getItemMeta();
                prevPageMeta.setDisplayName(ChatColor.YELLOW + "Previous Page");
                prevPageItem.setItemMeta(prevPageMeta);
                rootsMenu.setItem(45, prevPageItem);
            }

            if (endIndex < rootNames.size()) {
                ItemStack nextPageItem = new ItemStack(Material.ARROW);
                ItemMeta nextPageMeta = nextPageItem.getItemMeta();
                nextPageMeta.setDisplayName(ChatColor.YELLOW + "Next Page");
                nextPageItem.setItemMeta(nextPageMeta);
                rootsMenu.setItem(53, nextPageItem);
            }
        }

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(ChatColor.GRAY + "Back to Admin Menu");
        backItem.setItemMeta(backMeta);
        // Bottom-center border slot.
        rootsMenu.setItem(49, backItem);

        // Stores the page after clamping, so next and previous step from the page the player
        // actually sees.
        currentPages.put(player.getUniqueId(), page);
        player.openInventory(rootsMenu);
    }

    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (title.equals(ChatColor.GOLD + "Manage Spiritual Roots") || title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
            // Every click in either menu is cancelled, so no item can be taken out. Empty slots,
            // items without meta and non-player clickers stop here. Border panes have a reset-only
            // name that matches no branch, so clicking them does nothing.
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null || !(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            // The order of the branches matters. Next Page and Previous Page are also yellow, so
            // they must be tested before the generic yellow root-item branch. That branch also
            // requires the list title, so yellow Edit buttons and the info item in the details
            // menu never open a root by mistake.
            String itemName = event.getCurrentItem().getItemMeta().getDisplayName();

            // Back to Admin Menu
            if (itemName.equals(ChatColor.GRAY + "Back to Admin Menu")) {
                player.closeInventory();
                adminCommands.openAdminMenu(player);
            }
            // Add Spiritual Root button
            else if (itemName.equals(ChatColor.GREEN + "Add Spiritual Root") && title.equals(ChatColor.GOLD + "Manage Spiritual Roots")) {
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Please type the name of the new spiritual root in chat. Type 'cancel' to abort.");
                // No root name is known yet, so the placeholder is stored and add_root tells the
                // chat handler to create a root from the message.
                editingStates.put(player.getUniqueId(), new EditingState("new_root", "add_root"));
            }
            // Pagination
            else if (itemName.equals(ChatColor.YELLOW + "Next Page") && title.equals(ChatColor.GOLD + "Manage Spiritual Roots")) {
                int currentPage = currentPages.getOrDefault(player.getUniqueId(), 0);
                openSpiritualRootsMenu(player, currentPage + 1);
            } else if (itemName.equals(ChatColor.YELLOW + "Previous Page") && title.equals(ChatColor.GOLD + "Manage Spiritual Roots")) {
                int currentPage = currentPages.getOrDefault(player.getUniqueId(), 0);
                openSpiritualRootsMenu(player, Math.max(0, currentPage - 1));
            }
            // Click on a spiritual root in the main menu
            else if (itemName.startsWith(ChatColor.YELLOW + "") && title.equals(ChatColor.GOLD + "Manage Spiritual Roots")) {
                // A ChatColor renders as two characters, the section sign and a code character, so
                // dropping two removes the yellow prefix. For example, "§eFire" becomes "Fire".
                String rootName = itemName.substring(2).trim(); // Remove the color code and trim
                openSpiritualRootDetailsMenu(player, rootName);
            }
            // Remove Spiritual Root button in details menu
            else if (itemName.equals(ChatColor.RED + "Remove Spiritual Root") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                // The details title is the prefix plus the trimmed root name, so cutting off the
                // prefix recovers the name.
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                plugin.getSpiritualRootManager().removeSpiritualRoot(rootName);
                player.sendMessage(ChatColor.YELLOW + "Spiritual root '" + rootName + "' has been removed.");
                // Reopens at the stored page; if removing this root left that page empty, the list
                // build moves to the new last page.
                openSpiritualRootsMenu(player);
            }
            // Back to Spiritual Roots button in details menu
            else if (itemName.equals(ChatColor.GRAY + "Back to Spiritual Roots") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                openSpiritualRootsMenu(player);
            }
            // Edit Name button
            else if (itemName.equals(ChatColor.YELLOW + "Edit Name") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                // Each edit button follows the same steps. It closes the menu so the player can
                // type, prompts for input, and records the root and property. The same player's
                // next chat message is then taken as the new value.
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Please type the new name for '" + rootName + "' in chat. Type 'cancel' to abort.");
                editingStates.put(player.getUniqueId(), new EditingState(rootName, "edit_name"));
            }
            // Edit Color button
            else if (itemName.equals(ChatColor.YELLOW + "Edit Color") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Please type the new color for '" + rootName + "' in chat (e.g., GREEN). Type 'cancel' to abort.");
                editingStates.put(player.getUniqueId(), new EditingState(rootName, "edit_color"));
            }
            // Edit Qi Multiplier button
            else if (itemName.equals(ChatColor.YELLOW + "Edit Qi Multiplier") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Please type the new Qi multiplier for '" + rootName + "' in chat (e.g., 1.5). Type 'cancel' to abort.");
                editingStates.put(player.getUniqueId(), new EditingState(rootName, "edit_qi_multiplier"));
            }
            // Edit Tier button
            else if (itemName.equals(ChatColor.YELLOW + "Edit Tier") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                player.closeInventory();
                // The typed number is later appended to "Tier", so "2" means the tier key "Tier2".
                player.sendMessage(ChatColor.YELLOW + "Please type the new tier number for '" + rootName + "' in chat (e.g., 1, 2, 3 for Tier1, Tier2, Tier3). Type 'cancel' to abort.");
                editingStates.put(player.getUniqueId(), new EditingState(rootName, "edit_tier"));
            }
            // Edit Exp Multiplier button
            else if (itemName.equals(ChatColor.YELLOW + "Edit Exp Multiplier") && title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
                String rootName = title.substring((ChatColor.GOLD + "Spiritual Root: ").length()).trim();
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Please type the new Exp multiplier for '" + rootName + "' in chat (e.g., 2.0). Type 'cancel' to abort.");
                editingStates.put(player.getUniqueId(), new EditingState(rootName, "edit_exp_multiplier"));
            }
        }
    }

    public void openSpiritualRootDetailsMenu(Player player, String rootName) {
        String trimmedRootName = rootName.trim(); // Trim to avoid whitespace issues
        // This title must start with the same prefix the click and drag handlers test for, or the
        // menu's items could be taken and its buttons would do nothing.
        Inventory detailsMenu = Bukkit.createInventory(null, 36, ChatColor.GOLD + "Spiritual Root: " + trimmedRootName);

        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName(ChatColor.RESET + "");
        borderItem.setItemMeta(borderMeta);
        for (int i = 0; i < 36; i++) {
            // The border here covers the top row, the bottom row (slots 27–35) and the edge
            // columns, leaving slots 10–16 and 19–25 free. The remove button at 4 and the back
            // button at 31 replace border panes.
            if (i < 9 || i >= 27 || (i % 9 == 0) || ((i + 1) % 9 == 0)) {
                detailsMenu.setItem(i, borderItem);
            }
        }

        ItemStack removeItem = new ItemStack(Material.REDSTONE);
        ItemMeta removeMeta = removeItem.getItemMeta();
        removeMeta.setDisplayName(ChatColor.RED + "Remove Spiritual Root");
        removeMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to delete this spiritual root"));
        removeItem.setItemMeta(removeMeta);
        detailsMenu.setItem(4, removeItem);

        // Reads the current values for the trimmed name. The tier key is then resolved through the
        // plugin's tiers into a display name and weight.
        double qiMultiplier = plugin.getSpiritualRootManager().getQiMultiplier(trimmedRootName);
        double expMultiplier = plugin.getSpiritualRootManager().getExpMultiplier(trimmedRootName);
        String color = plugin.getSpiritualRootManager().getColor(trimmedRootName);
        String tierKey = plugin.getSpiritualRootManager().getTierKey(trimmedRootName);

        String tierName = plugin.getTiers().getTierName(tierKey);
        double weight = plugin.getTiers().getTierWeight(tierKey);

        ItemStack infoItem = new ItemStack(Material.OAK_SAPLING);
        ItemMeta infoMeta = infoItem.getItemMeta();
        // Although this name is yellow, clicks on it do nothing, because the yellow root branch
        // only applies under the list title.
        infoMeta.setDisplayName(ChatColor.YELLOW + trimmedRootName + " Info");
        infoMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Color: " + color,
                ChatColor.GRAY + "Qi Multiplier: " + String.format("%.2f", qiMultiplier),
                ChatColor.GRAY + "Exp Multiplier: " + String.format("%.2f", expMultiplier),
                ChatColor.GRAY + "Tier: " + tierName,
                ChatColor.GRAY + "Weight: " + String.format("%.2f", weight)
        ));
        infoItem.setItemMeta(infoMeta);
        detailsMenu.setItem(13, infoItem);

        // Edit Name button
        ItemStack nameItem = new ItemStack(Material.NAME_TAG);
        ItemMeta nameMeta = nameItem.getItemMeta();
        nameMeta.setDisplayName(ChatColor.YELLOW + "Edit Name");
        nameMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to change the name of this spiritual root"));
        nameItem.setItemMeta(nameMeta);
        detailsMenu.setItem(10, nameItem);

        // Edit Color button
        ItemStack colorItem = new ItemStack(Material.INK_SAC);
        ItemMeta colorMeta = colorItem.getItemMeta();
        colorMeta.setDisplayName(ChatColor.YELLOW + "Edit Color");
        colorMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to change the color of this spiritual root"));
        colorItem.setItemMeta(colorMeta);
        detailsMenu.setItem(11, colorItem);

        // Edit Qi Multiplier button
        ItemStack qiItem = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta qiMeta = qiItem.getItemMeta();
        qiMeta.setDisplayName(ChatColor.YELLOW + "Edit Qi Multiplier");
        qiMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to change the Qi multiplier"));
        qiItem.setItemMeta(qiMeta);
        detailsMenu.setItem(14, qiItem);

        // Edit Tier button
        ItemStack tierItem = new ItemStack(Material.DIAMOND);
        ItemMeta tierMeta = tierItem.getItemMeta();
        tierMeta.setDisplayName(ChatColor.YELLOW + "Edit Tier");
        tierMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to change the tier level"));
        tierItem.setItemMeta(tierMeta);
        detailsMenu.setItem(15, tierItem);

        // Edit Exp Multiplier button
        ItemStack expItem = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta expMeta = expItem.getItemMeta();
        expMeta.setDisplayName(ChatColor.YELLOW + "Edit Exp Multiplier");
        expMeta.setLore(Arrays.asList(ChatColor.GRAY + "Click to change the Exp multiplier"));
        expItem.setItemMeta(expMeta);
        detailsMenu.setItem(23, expItem);

        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName(ChatColor.GRAY + "Back to Spiritual Roots");
        backItem.setItemMeta(backMeta);
        detailsMenu.setItem(31, backItem);

        player.openInventory(detailsMenu);
    }

    public boolean hasEditingState(UUID playerId) {
        // Lets other code tell whether a player's chat is pending input for this GUI.
        return editingStates.containsKey(playerId);
    }

    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        if (editingStates.containsKey(playerId)) {
            // The message is cancelled so the typed value is not broadcast as chat. Menus are
            // reopened through runTask because this event runs off the main thread. The manager
            // calls below run directly on the chat thread.
            event.setCancelled(true);
            EditingState state = editingStates.get(playerId);
            String input = event.getMessage().trim();
            String rootName = state.rootName.trim(); // Trim to ensure consistency

            // "cancel" in any letter case drops the pending state. It then returns to the list
            // after an add, or to the details of the root being edited.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(ChatColor.YELLOW + "Operation cancelled.");
                editingStates.remove(playerId);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (state.property.equals("add_root")) {
                        openSpiritualRootsMenu(player);
                    } else {
                        openSpiritualRootDetailsMenu(player, rootName);
                    }
                });
                return;
            }

            // Each successful branch removes the state and reopens a menu. When a number does not
            // parse, a multiplier is not positive or a tier key is unknown, the state is kept, so
            // the player's next message is another attempt.
            switch (state.property) {
                case "add_root":
                    plugin.getSpiritualRootManager().addSpiritualRoot(input);
                    player.sendMessage(ChatColor.YELLOW + "New spiritual root '" + input + "' created successfully.");
                    editingStates.remove(playerId);
                    Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootsMenu(player));
                    break;
                case "edit_name":
                    plugin.getSpiritualRootManager().setSpiritualRootName(rootName, input);
                    player.sendMessage(ChatColor.YELLOW + "Spiritual root name updated from '" + rootName + "' to '" + input + "'.");
                    editingStates.remove(playerId);
                    // Reopens the details under the new name the player typed, not the old one.
                    Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootDetailsMenu(player, input));
                    break;
                case "edit_color":
                    // The color is uppercased before storing, so "green" becomes "GREEN"; it is
                    // not checked here.
                    plugin.getSpiritualRootManager().setColor(rootName, input.toUpperCase());
                    player.sendMessage(ChatColor.YELLOW + "Color for spiritual root '" + rootName + "' updated to " + input.toUpperCase() + ".");
                    editingStates.remove(playerId);
                    Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootDetailsMenu(player, rootName));
                    break;
                case "edit_qi_multiplier":
                    try {
                        // Decimal text such as "1.5" parses. "0" or "-2" fail the positive check
                        // and keep the state; text like "abc" throws and is reported below.
                        double qiMultiplier = Double.parseDouble(input);
                        if (qiMultiplier <= 0) {
                            player.sendMessage(ChatColor.RED + "Qi multiplier must be positive.");
                            return;
                        }
                        plugin.getSpiritualRootManager().setQiMultiplier(rootName, qiMultiplier);
                        player.sendMessage(ChatColor.YELLOW + "Qi multiplier for spiritual root '" + rootName + "' updated to " + qiMultiplier + ".");
                        editingStates.remove(playerId);
                        Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootDetailsMenu(player, rootName));
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid number format. Please enter a valid number.");
                    }
                    break;
                case "edit_tier":
                    try {
                        // For example, input "3" becomes "Tier3", which is accepted only if the
                        // tiers list that exact key. No number is parsed here, so "abc" simply
                        // gives an unknown key.
                        String tierKey = "Tier" + input;
                        if (plugin.getTiers().getAllTierKeys().contains(tierKey)) {
                            plugin.getSpiritualRootManager().setTierKey(rootName, tierKey);
                            String tierName = plugin.getTiers().getTierName(tierKey);
                            player.sendMessage(ChatColor.YELLOW + "Tier for spiritual root '" + rootName + "' updated to " + tierName + ".");
                            editingStates.remove(playerId);
                            Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootDetailsMenu(player, rootName));
                        } else {
                            // Lists the valid keys so the player can retry; the state stays in
                            // place.
                            player.sendMessage(ChatColor.RED + "Invalid tier. Available tiers are: " + plugin.getTiers().getAllTierKeys().toString());
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid number format. Please enter a valid tier number (e.g., 1, 2, 3).");
                    }
                    break;
                case "edit_exp_multiplier":
                    try {
                        double expMultiplier = Double.parseDouble(input);
                        if (expMultiplier <= 0) {
                            player.sendMessage(ChatColor.RED + "Exp multiplier must be positive.");
                            return;
                        }
                        plugin.getSpiritualRootManager().setExpMultiplier(rootName, expMultiplier);
                        player.sendMessage(ChatColor.YELLOW + "Exp multiplier for spiritual root '" + rootName + "' updated to " + expMultiplier + ".");
                        editingStates.remove(playerId);
                        Bukkit.getScheduler().runTask(plugin, () -> openSpiritualRootDetailsMenu(player, rootName));
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Invalid number format. Please enter a valid number.");
                    }
                    break;
            }
        }
    }

    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title.equals(ChatColor.GOLD + "Manage Spiritual Roots") || title.startsWith(ChatColor.GOLD + "Spiritual Root: ")) {
            // Drags are a separate event from clicks, so the same titles are checked here to stop
            // items being spread into menu slots.
            event.setCancelled(true);
        }
    }
}
