/*
 * Builds the inventory menus that administrators use to manage realms: a realm list, a details
 * screen per realm, a permission list and a per-permission edit screen. Each menu is told apart by
 * its title, and onInventoryClick picks a branch from the title plus the clicked item's display
 * name, colour codes included. Actions that need typed input store an EditingState for the player,
 * close the inventory and wait for chat. onPlayerChat then consumes the next message, applies it
 * through the plugin's realm manager, removes the state and reopens a menu on the main thread. The
 * realm name moves between screens through menu titles and through the stored state.
 */
package me.dradaLor.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.dradaLor.DradaLor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RealmsGUI {

    private final DradaLor plugin;
    /**
     * Used only by the "Back to Admin Menu" button to hand the player back to the admin menu.
     */
    private final AdminCommands adminCommands;
    /**
     * Pending actions keyed by player UUID. It is written from click handlers and read and cleared
     * from the chat handler, which Bukkit runs off the main thread for AsyncPlayerChatEvent, so a
     * concurrent map is used.
     */
    private final Map<UUID, EditingState> editingStates = new ConcurrentHashMap<>();

    public RealmsGUI(DradaLor plugin, AdminCommands adminCommands) {
        this.plugin = plugin;
        this.adminCommands = adminCommands;
    }

    /**
     * Pending edit for one player, keyed by UUID in editingStates. property selects what the next
     * chat message does: "add_realm", "stages", "color", "create_permissions" or
     * "edit_permission". "permissions" only carries the realm name through the permission menus
     * and takes no chat message.
     */
    private static class EditingState {
        String realmName;  // Can be "new_realm" for new realms or "realmName:permission" for permissions
        String property;
        String activeRealmName;  // Persists the realm name across permission operations
        long timestamp;

        /**
         * For "Fire:build.place" the constructor keeps the whole string in realmName and stores
         * "Fire", the text before the first colon, in activeRealmName; a plain "Fire" gives "Fire"
         * in both fields.
         */
        EditingState(String realmName, String property) {
            this.realmName = realmName.trim();  // Trim realm name
            this.property = property;
            this.activeRealmName = realmName.contains(":") ? realmName.split(":")[0].trim() : realmName.trim();  // Set active realm name for permissions, trimmed
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Builds a fresh 54-slot list of every realm each time it is called, so reopening it after an
     * add or remove shows the change. Each realm book's display name is "§e" plus the realm name,
     * which the click handler strips to open that realm's details.
     */
    public void openRealmsMenu(Player player) {
        Inventory realmsMenu = Bukkit.createInventory(null, 54, "§6Manage Realms");

        // Add border with black glass panes
        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName("§r");
        borderItem.setItemMeta(borderMeta);
        // The 54 slots form six rows of nine: i < 9 is the top row, i > 44 the bottom row, i % 9
        // == 0 the left column and (i + 1) % 9 == 0 the right column, which leaves 28 inner slots.
        for (int i = 0; i < 54; i++) {
            if (i < 9 || i > 44 || i % 9 == 0 || (i + 1) % 9 == 0) {
                realmsMenu.setItem(i, borderItem);
            }
        }

        // Add "Add New Realm" button at slot 4 (top center)
        ItemStack addRealmItem = new ItemStack(Material.EMERALD);
        ItemMeta addRealmMeta = addRealmItem.getItemMeta();
        addRealmMeta.setDisplayName("§aAdd New Realm");
        addRealmMeta.setLore(Arrays.asList("§7Click to create a new realm"));
        addRealmItem.setItemMeta(addRealmMeta);
        // Set after the border loop, so it replaces the glass pane in slot 4.
        realmsMenu.setItem(4, addRealmItem);

        // Populate realm list (within border) using RealmManager methods
        int slot = 10;
        List<String> realmNames = new ArrayList<>();
        // Any exception while reading realms is caught, and the menu still opens with a single
        // error entry.
        try {
            // Realm data may be a Map keyed by ID or a Collection of IDs
            Object realmsData = plugin.getRealmManager().getAllRealms();
            // For a Map, each key is taken as a realm ID, and the name comes from getRealmName
            // when the key parses as an int.
            if (realmsData instanceof Map<?, ?> realmsMap) {
                for (Object key : realmsMap.keySet()) {
                    if (key != null) {
                        // Try to resolve the realm name using getRealmName(int)
                        try {
                            // A key of "3" with no stored name shows as "Realm 3", and a
                            // non-numeric key "abc" shows as "Realm abc".
                            int id = Integer.parseInt(key.toString());
                            String name = plugin.getRealmManager().getRealmName(id);
                            if (name == null || name.isEmpty()) {
                                name = "Realm " + key.toString();
                            }
                            realmNames.add(name);
                        } catch (NumberFormatException e) {
                            // If key isn’t an integer, show it as "Realm <key>"
                            realmNames.add("Realm " + key.toString());
                        }
                    }
                }
            } else if (realmsData instanceof Collection<?> realmsCollection) {
                // The running index only stands in for a null element, so a null at position 2 is
                // looked up as ID 2.
                int index = 0;
                for (Object value : realmsCollection) {
                    String idStr = value != null ? value.toString() : String.valueOf(index);
                    try {
                        int id = Integer.parseInt(idStr);
                        String name = plugin.getRealmManager().getRealmName(id);
                        if (name == null || name.isEmpty()) {
                            name = "Realm " + idStr;
                        }
                        realmNames.add(name);
                    } catch (NumberFormatException e) {
                        // If idStr isn’t an integer, show it as "Realm <idStr>"
                        realmNames.add("Realm " + idStr);
                    }
                    index++;
                }
            }
            // Shows one placeholder book instead of an empty inner area.
            if (realmNames.isEmpty()) {
                realmNames.add("No Realms Found");
            }
        } catch (Exception e) {
            // Fallback in case of error
            plugin.getLogger().warning("Failed to load realms from RealmManager: " + e.getMessage());
            realmNames = Arrays.asList("Error Loading Realms");
        }
        // The slot walk starts at 10, the first inner slot. After 16 it reaches 17, which is in
        // the right column, and then 18, which is in the left column, so it resumes at 19.
        for (String realmName : realmNames) {
            while (slot % 9 == 0 || (slot + 1) % 9 == 0) {
                slot++; // Skip left and right border columns
            }
            // After slot 43 the walk skips 44 and 45 and lands on 46, which ends the loop, so at
            // most 28 realms are shown.
            if (slot >= 45) break; // Stop if we reach the bottom border
            ItemStack realmItem = new ItemStack(Material.ENCHANTED_BOOK);
            ItemMeta realmMeta = realmItem.getItemMeta();
            realmMeta.setDisplayName("§e" + realmName);
            realmMeta.setLore(Arrays.asList("§7Click to view details and edit"));
            realmItem.setItemMeta(realmMeta);
            realmsMenu.setItem(slot, realmItem);
            slot++;
        }

        // Add back button at slot 49 (centered in the bottom row)
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName("§7Back to Admin Menu");
        backItem.setItemMeta(backMeta);
        realmsMenu.setItem(49, backItem);

        player.openInventory(realmsMenu);
    }

    /**
     * Builds a 36-slot screen for one realm. Its title "§6Realm: <name>" is where the click
     * handler later reads the realm name back.
     */
    public void openRealmDetailsMenu(Player player, String realmName) {
        String trimmedRealmName = realmName.trim();  // Trim input realm name
        Inventory realmDetailsMenu = Bukkit.createInventory(null, 36, "§6Realm: " + trimmedRealmName);

        // Add border with black glass panes (edges only, including bottom edge)
        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName("§r");
        borderItem.setItemMeta(borderMeta);
        // Four rows of nine: rows 0 and 3 (i >= 27) plus both side columns form the border, which
        // leaves slots 10–16 and 19–25 for the buttons.
        for (int i = 0; i < 36; i++) {
            if ((i < 9 || i >= 27 || i % 9 == 0 || (i + 1) % 9 == 0)) {
                realmDetailsMenu.setItem(i, borderItem);
            }
        }

        // Add "Remove Realm" button at slot 4
        ItemStack removeRealmItem = new ItemStack(Material.REDSTONE);
        ItemMeta removeRealmMeta = removeRealmItem.getItemMeta();
        removeRealmMeta.setDisplayName("§cRemove Realm");
        removeRealmMeta.setLore(Arrays.asList("§7Click to delete this realm"));
        removeRealmItem.setItemMeta(removeRealmMeta);
        // Slot 4 is in the top border row, so this button replaces a pane there.
        realmDetailsMenu.setItem(4, removeRealmItem);

        // Get realm ID for fetching properties
        int realmId = getRealmIdFromName(trimmedRealmName);

        // Fetch current stages, tribulation status, and permissions
        int totalStages = plugin.getRealmManager().getTotalStages(realmId);
        boolean hasTribulation = plugin.getRealmManager().hasTribulation(realmId);
        List<String> permissions = plugin.getRealmManager().getRealmPermissions(realmId);

        // Add tribulation toggle button at slot 11 with enchantment effect when enabled
        ItemStack tribulationItem = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta tribulationMeta = tribulationItem.getItemMeta();
        tribulationMeta.setDisplayName("§eTribulation: " + (hasTribulation ? "Enabled" : "Disabled"));
        tribulationMeta.setLore(Arrays.asList("§7Click to toggle tribulation on/off"));
        // The hidden Unbreaking enchantment only adds the item glow, marking the enabled state
        // without any enchantment text. The toggle handler reads the state back from the display
        // name, not from the glow.
        if (hasTribulation) {
            tribulationMeta.addEnchant(Enchantment.UNBREAKING, 1, true); // Add enchantment effect for enabled state
            tribulationMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS); // Hide enchantment from display
        }
        tribulationItem.setItemMeta(tribulationMeta);
        realmDetailsMenu.setItem(11, tribulationItem);

        // Add realm info display at slot 13 (non-clickable)
        ItemStack infoItem = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = infoItem.getItemMeta();
        infoMeta.setDisplayName("§eRealm Info");
        infoMeta.setLore(Arrays.asList(
                "§7ID: " + realmId,
                "§7Name: §7" + trimmedRealmName,
                "§7Stages: " + totalStages
        ));
        infoItem.setItemMeta(infoMeta);
        realmDetailsMenu.setItem(13, infoItem);

        // Add "Permissions" button at slot 15
        ItemStack permissionsItem = new ItemStack(Material.PAPER);
        ItemMeta permissionsMeta = permissionsItem.getItemMeta();
        permissionsMeta.setDisplayName("§ePermissions");
        List<String> permLore = new ArrayList<>();
        permLore.add("§7Click to manage realm permissions");
        // Permissions are listed under a blank spacer line, and only when at least one exists.
        if (!permissions.isEmpty()) {
            permLore.add("");
            permLore.add("§eCurrent Permissions:");
            for (String perm : permissions) {
                permLore.add("§7• " + perm);
            }
        }
        permissionsMeta.setLore(permLore);
        permissionsItem.setItemMeta(permissionsMeta);
        realmDetailsMenu.setItem(15, permissionsItem);

        // Add "Edit Stages" button at slot 21
        ItemStack stagesItem = new ItemStack(Material.LADDER);
        ItemMeta stagesMeta = stagesItem.getItemMeta();
        stagesMeta.setDisplayName("§eEdit Stages");
        stagesMeta.setLore(Arrays.asList(
                "§7Current Stages: " + totalStages,
                "§7Click to modify number of stages"
        ));
        stagesItem.setItemMeta(stagesMeta);
        realmDetailsMenu.setItem(21, stagesItem);

        // Add "Edit Color" button at slot 23
        ItemStack colorItem = new ItemStack(Material.INK_SAC);
        ItemMeta colorMeta = colorItem.getItemMeta();
        colorMeta.setDisplayName("§eEdit Color");
        // getRealmColor returns a value with name(), so the lore shows the constant name, for
        // example GREEN, which matches the upper-case form the colour chat step stores.
        String currentColor = plugin.getRealmManager().getRealmColor(realmId).name();
        colorMeta.setLore(Arrays.asList(
                "§7Current Color: " + currentColor,
                "§7Click to change realm color"
        ));
        colorItem.setItemMeta(colorMeta);
        realmDetailsMenu.setItem(23, colorItem);

        // Add back button at slot 31
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName("§7Back to Realms List");
        backItem.setItemMeta(backMeta);
        realmDetailsMenu.setItem(31, backItem);

        player.openInventory(realmDetailsMenu);
    }

    /**
     * Builds a 54-slot list of the realm's permissions. Each permission is a paper item named "§e"
     * plus the permission, and the click handler strips that prefix to get the permission back.
     */
    public void openPermissionsMenu(Player player, String realmName) {
        String trimmedRealmName = realmName.trim();  // Trim input realm name
        Inventory permissionsMenu = Bukkit.createInventory(null, 54, "§6Permissions: " + trimmedRealmName);

        // Add border with black glass panes
        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName("§r");
        borderItem.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            if (i < 9 || i > 44 || i % 9 == 0 || (i + 1) % 9 == 0) {
                permissionsMenu.setItem(i, borderItem);
            }
        }

        // Add "Create Permissions" button at slot 4 (top center)
        ItemStack createPermItem = new ItemStack(Material.EMERALD);
        ItemMeta createPermMeta = createPermItem.getItemMeta();
        createPermMeta.setDisplayName("§aCreate Permissions");
        createPermMeta.setLore(Arrays.asList("§7Click to add new permissions via chat"));
        createPermItem.setItemMeta(createPermMeta);
        permissionsMenu.setItem(4, createPermItem);

        // Get realm ID for fetching permissions
        int realmId = getRealmIdFromName(trimmedRealmName);

        // Populate permission list (within border)
        List<String> permissions = plugin.getRealmManager().getRealmPermissions(realmId);
        int slot = 10;
        for (String perm : permissions) {
            // The walk covers the same 28 inner slots as the realm list. Once slot 43 is filled,
            // slot becomes 44 and the loop stops before placing any item in the border.
            if (slot >= 44) break; // Stop after the last usable slot
            while (slot % 9 == 0 || (slot + 1) % 9 == 0) {
                slot++; // Skip left and right border columns
            }
            ItemStack permItem = new ItemStack(Material.PAPER);
            ItemMeta permMeta = permItem.getItemMeta();
            permMeta.setDisplayName("§e" + perm);
            permMeta.setLore(Arrays.asList("§7Click to edit or remove this permission"));
            permItem.setItemMeta(permMeta);
            permissionsMenu.setItem(slot, permItem);
            slot++;
        }

        // Add close button at slot 49 (bottom center)
        ItemStack closeItem = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeItem.getItemMeta();
        closeMeta.setDisplayName("§cClose");
        closeItem.setItemMeta(closeMeta);
        permissionsMenu.setItem(49, closeItem);

        player.openInventory(permissionsMenu);
    }

    /**
     * The realmName parameter is not used in the layout. The realm for the later Edit and Remove
     * clicks comes from the EditingState that the permission click stored.
     */
    public void openPermissionEditMenu(Player player, String realmName, String permission) {
        // The permission is recovered later with title.substring(8), the length of "§6Edit: ", so
        // it must appear unchanged after that prefix.
        Inventory editMenu = Bukkit.createInventory(null, 27, "§6Edit: " + permission);

        // Add border with black glass panes (edges only, including bottom edge)
        ItemStack borderItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName("§r");
        borderItem.setItemMeta(borderMeta);
        for (int i = 0; i < 27; i++) {
            // Three rows: the border is row 0, row 2 (i >= 18) and both side columns, which leaves
            // only slots 10–16 inside.
            if ((i < 9 || i >= 18 || i % 9 == 0 || (i + 1) % 9 == 0)) {
                editMenu.setItem(i, borderItem);
            }
        }

        // Add "Edit Permission" button at slot 11
        ItemStack editItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta editMeta = editItem.getItemMeta();
        editMeta.setDisplayName("§eEdit Permission");
        editMeta.setLore(Arrays.asList("§7Click to modify this permission via chat"));
        editItem.setItemMeta(editMeta);
        editMenu.setItem(11, editItem);

        // Add "Remove Permission" button at slot 15
        ItemStack removeItem = new ItemStack(Material.REDSTONE);
        ItemMeta removeMeta = removeItem.getItemMeta();
        removeMeta.setDisplayName("§cRemove Permission");
        removeMeta.setLore(Arrays.asList("§7Click to delete this permission"));
        removeItem.setItemMeta(removeMeta);
        editMenu.setItem(15, removeItem);

        // Add back button at slot 22 (bottom center)
        ItemStack backItem = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backItem.getItemMeta();
        backMeta.setDisplayName("§7Back to Permissions");
        backItem.setItemMeta(backMeta);
        editMenu.setItem(22, backItem);

        player.openInventory(editMenu);
    }

    // Helper method to get realm ID from name, using RealmManager
    private int getRealmIdFromName(String realmName) {
        // The name is trimmed before the lookup, so " Fire " and "Fire" resolve to the same ID.
        try {
            return plugin.getRealmManager().getRealmIdByName(realmName.trim()); // Trim realm name for ID lookup
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get realm ID for " + realmName + ": " + e.getMessage());
            return -1; // Same as an unknown realm, so callers abort
        }
    }

    /**
     * Dispatches menu clicks. The first if/else branch whose display name and title both match
     * wins, so the order of branches matters where names overlap.
     */
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Clicks in any other inventory return here without being cancelled, so the rest of the
        // game's inventories are unaffected.
        if (!title.equals("§6Manage Realms") && !title.startsWith("§6Realm: ") && !title.startsWith("§6Permissions: ") && !title.startsWith("§6Edit: ")) return;

        // The click is cancelled before the null checks, so even a click on an empty slot or a
        // border pane cannot move items in these menus.
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null || !(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // Display names keep their § colour codes, so a button's name here and where the menu
        // builds it must match character for character.
        String itemName = event.getCurrentItem().getItemMeta().getDisplayName();

        if (itemName.equals("§7Back to Admin Menu")) {
            player.closeInventory();
            adminCommands.openAdminMenu(player);
        } else if (itemName.equals("§aAdd New Realm")) {
            player.closeInventory();
            player.sendMessage("§ePlease type the name of the new realm in chat. Type 'cancel' to abort.");
            editingStates.put(player.getUniqueId(), new EditingState("new_realm", "add_realm"));
        } else if (itemName.equals("§7Back to Realms List")) {
            openRealmsMenu(player);
        } else if (itemName.startsWith("§e") && title.equals("§6Manage Realms")) {
            String realmName = itemName.substring(2).trim(); // Trim realm name here
            openRealmDetailsMenu(player, realmName);
        } else if (itemName.equals("§cRemove Realm") && title.startsWith("§6Realm: ")) {
            // "§6Realm: " is 9 characters long (§, 6, then "Realm: "), so substring(9) leaves just
            // the realm name.
            String realmName = title.substring(9).trim(); // Trim realm name from title
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot remove realm. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            // saveConfig is called right after the removal so the change is written out before the
            // list is rebuilt.
            plugin.getRealmManager().removeRealm(realmId);
            plugin.getRealmManager().saveConfig(); // Ensure persistence
            player.sendMessage("§eRealm '" + realmName + "' has been removed.");
            openRealmsMenu(player); // Refresh realms list
        } else if (itemName.startsWith("§eTribulation: ") && title.startsWith("§6Realm: ")) {
            String realmName = title.substring(9).trim(); // Trim realm name from title
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot toggle tribulation. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            // The current state is taken from the clicked name: "§eTribulation: Disabled" gives
            // false, so newState becomes true and is sent to setTribulationEnabled.
            boolean currentState = itemName.contains("Enabled");
            boolean newState = !currentState;
            try {
                plugin.getRealmManager().setTribulationEnabled(realmId, newState);
                player.sendMessage("§eTribulation for " + realmName + " is now " + (newState ? "enabled" : "disabled") + ".");
                // Reopening rebuilds the button from the manager, so the name and the glow show
                // the stored value.
                openRealmDetailsMenu(player, realmName); // Refresh to show updated state with enchantment
            } catch (Exception e) {
                // If setTribulationEnabled throws, the player gets the message and the details
                // menu stays as it was.
                player.sendMessage("§cFailed to toggle tribulation: " + e.getMessage());
            }
        } else if (itemName.equals("§ePermissions") && title.startsWith("§6Realm: ")) {
            String realmName = title.substring(9).trim(); // Trim realm name from title
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot open permissions menu. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            // Keeps the realm name for the Close and Back buttons of the permission menus. This
            // state awaits no chat message, so hasEditingState leaves the player's chat alone.
            editingStates.put(player.getUniqueId(), new EditingState(realmName, "permissions"));
            openPermissionsMenu(player, realmName);
        } else if (itemName.equals("§eEdit Stages") && title.startsWith("§6Realm: ")) {
            // The realm ID is not checked here; onPlayerChat looks it up when the number arrives
            // and ends the edit if the realm is gone.
            String realmName = title.substring(9).trim(); // Trim realm name from title
            player.closeInventory();
            player.sendMessage("§ePlease type the new number of stages for " + realmName + " in chat. Type 'cancel' to abort.");
            editingStates.put(player.getUniqueId(), new EditingState(realmName, "stages"));

        } else if (itemName.equals("§eEdit Color") && title.startsWith("§6Realm: ")) {
            String realmName = title.substring(9).trim(); // Trim realm name from title
            player.closeInventory();
            player.sendMessage("§ePlease type the new color code for " + realmName + " in chat (e.g., GREEN). Type 'cancel' to abort.");
            editingStates.put(player.getUniqueId(), new EditingState(realmName, "color"));
        } else if (itemName.equals("§aCreate Permissions") && title.startsWith("§6Permissions: ")) {
            // "§6Permissions: " is 15 characters, so substring(14) keeps the title's space before
            // the name, and trim removes it.
            String realmName = title.substring(14).trim(); // Strip "§6Permissions: " title prefix, trimmed
            player.closeInventory();
            player.sendMessage("§ePlease type the new permissions to add for " + realmName + " in chat, separated by commas (e.g., perm1,perm2). Type 'cancel' to abort.");
            editingStates.put(player.getUniqueId(), new EditingState(realmName, "create_permissions"));
        } else if (itemName.equals("§cClose") && title.startsWith("§6Permissions: ")) {
            // Use activeRealmName if available, otherwise fall back to title
            String realmName = "";
            // The realm name stored by the Permissions button is preferred, and the title is the
            // fallback when there is no state or its name is blank. Close reopens the realm's
            // details menu rather than just closing the inventory.
            if (editingStates.containsKey(player.getUniqueId()) && editingStates.get(player.getUniqueId()).activeRealmName != null && !editingStates.get(player.getUniqueId()).activeRealmName.trim().isEmpty()) {
                realmName = editingStates.get(player.getUniqueId()).activeRealmName.trim(); // Trim activeRealmName
            } else {
                realmName = title.substring(14).trim(); // Strip "§6Permissions: " title prefix, trimmed
            }
            if (realmName == null || realmName.trim().isEmpty()) {
                player.sendMessage("§c[ERROR] Unable to determine realm name. Returning to realms menu.");
                openRealmsMenu(player);
                return;
            }
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot return to details menu. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            openRealmDetailsMenu(player, realmName);
        } else if (itemName.startsWith("§e") && title.startsWith("§6Permissions: ")) {
            String realmName = title.substring(14).trim(); // Strip "§6Permissions: " title prefix, trimmed
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot open edit menu. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            String permission = itemName.substring(2).trim(); // Trim permission for editing
            // Stored as "realm:permission" with property "permissions", so the edit screen can
            // find the realm and hasEditingState does not capture chat yet.
            editingStates.put(player.getUniqueId(), new EditingState(realmName + ":" + permission, "permissions"));
            openPermissionEditMenu(player, realmName, permission);
        } else if (itemName.equals("§eEdit Permission") && title.startsWith("§6Edit: ")) {
            String permission = title.substring(8).trim(); // Strip "§6Edit: " title prefix, trimmed
            String realmName = "";
            // The realm is the text before the first colon of the stored name, or the whole stored
            // name if there is no colon. With no state at all the name stays empty and goes to the
            // ID lookup as is.
            if (editingStates.containsKey(player.getUniqueId()) && editingStates.get(player.getUniqueId()).realmName.contains(":")) {
                realmName = editingStates.get(player.getUniqueId()).realmName.split(":")[0].trim(); // Trim realmName
            } else if (editingStates.containsKey(player.getUniqueId())) {
                realmName = editingStates.get(player.getUniqueId()).realmName.trim(); // Trim realmName
            }
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot edit permission. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            player.closeInventory();
            player.sendMessage("§ePlease type the new value for permission '" + permission + "' in chat. Type 'cancel' to abort.");
            // Replaces the "permissions" state with one that waits for chat. The
            // "realm:permission" form is split apart again in the edit_permission case of
            // onPlayerChat.
            editingStates.put(player.getUniqueId(), new EditingState(realmName + ":" + permission, "edit_permission"));
        } else if (itemName.equals("§cRemove Permission") && title.startsWith("§6Edit: ")) {
            String permission = title.substring(8).trim(); // Strip "§6Edit: " title prefix, trimmed
            String realmName = "";
            if (editingStates.containsKey(player.getUniqueId()) && editingStates.get(player.getUniqueId()).realmName.contains(":")) {
                realmName = editingStates.get(player.getUniqueId()).realmName.split(":")[0].trim(); // Trim realmName
            } else if (editingStates.containsKey(player.getUniqueId())) {
                realmName = editingStates.get(player.getUniqueId()).realmName.trim(); // Trim realmName
            }
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot remove permission. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            // A copy is edited, so the list from getRealmPermissions is only replaced through
            // setRealmPermissions.
            List<String> currentPermissions = plugin.getRealmManager().getRealmPermissions(realmId);
            player.sendMessage("§eAttempting to remove permission: '" + permission + "' from " + realmName + ".");
            List<String> updatedPermissions = new ArrayList<>(currentPermissions);
            // List.remove(Object) drops only the first exact match. Unlike the chat edit, colour
            // codes are not stripped, so "§aperm" and "perm" count as different.
            boolean removed = updatedPermissions.remove(permission);
            if (removed) {
                plugin.getRealmManager().setRealmPermissions(realmId, updatedPermissions);
                plugin.getRealmManager().saveConfig(); // Ensure persistence
                player.sendMessage("§eSuccessfully removed permission '" + permission + "' from " + realmName + ".");
            } else {
                player.sendMessage("§cFailed to remove permission '" + permission + "' from " + realmName + ". It was not found in the list.");
            }
            // The list is rebuilt whether or not the removal succeeded, so the player sees the
            // current permissions in both cases.
            openPermissionsMenu(player, realmName); // Refresh permissions list
        } else if (itemName.equals("§7Back to Permissions") && title.startsWith("§6Edit: ")) {
            String realmName = "";
            // activeRealmName comes from whichever state the Permissions button or a permission
            // click last stored. With no state the name stays empty and the check below sends the
            // player to the realms menu.
            if (editingStates.containsKey(player.getUniqueId())) {
                realmName = editingStates.get(player.getUniqueId()).activeRealmName.trim(); // Use and trim activeRealmName
            }
            if (realmName == null || realmName.trim().isEmpty()) {
                player.sendMessage("§c[ERROR] Unable to determine realm name. Returning to realms menu.");
                openRealmsMenu(player);
                return;
            }
            int realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Cannot return to permissions menu. Ensure the realm exists in realms.yml.");
                openRealmsMenu(player);
                return;
            }
            openPermissionsMenu(player, realmName); // Return to permissions menu
        }
    }

    /**
     * True only for states that expect a chat message, which excludes "permissions". onPlayerChat
     * itself checks only containsKey.
     */
    public boolean hasEditingState(UUID playerId) {
        return editingStates.containsKey(playerId) && !editingStates.get(playerId).property.equals("permissions");
    }

    /**
     * Consumes one chat message for the player's pending edit. The message is trimmed, so "  5 "
     * is read as "5".
     */
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        if (!editingStates.containsKey(playerId)) return;

        // Cancelling stops the typed value from being broadcast to other players.
        event.setCancelled(true);
        EditingState state = editingStates.get(playerId);
        String input = event.getMessage().trim();
        // For edit_permission the stored name is "realm:permission", so only the part before the
        // first colon is used as the realm.
        String realmName = state.realmName.contains(":") ? state.realmName.split(":")[0].trim() : state.realmName.trim(); // Trim realmName

        int realmId = -1;
        // add_realm carries the placeholder "new_realm" instead of a real realm, so the ID lookup
        // is skipped for it.
        if (!state.property.equals("add_realm")) {
            realmId = getRealmIdFromName(realmName);
            if (realmId == -1) {
                player.sendMessage("§c[ERROR] Invalid realm name: " + realmName + ". Operation cancelled. Ensure the realm exists in realms.yml.");
                editingStates.remove(playerId);
                // Inventories are opened through the scheduler because this handler runs off the
                // main thread, and runTask moves the call back onto it.
                Bukkit.getScheduler().runTask(plugin, () -> openRealmsMenu(player));
                return;
            }
        }

        // This check comes after the realm lookup, so "cancel" for a realm that no longer exists
        // takes the error path above.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage("§eOperation cancelled.");
            editingStates.remove(playerId);
            // Permission edits return to the permission list, a new realm returns to the realm
            // list, and stages or colour return to the details screen.
            if (state.property.equals("permissions") || state.property.equals("create_permissions") || state.property.equals("edit_permission")) {
                Bukkit.getScheduler().runTask(plugin, () -> openPermissionsMenu(player, realmName));
            } else if (state.property.equals("add_realm")) {
                Bukkit.getScheduler().runTask(plugin, () -> openRealmsMenu(player));
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> openRealmDetailsMenu(player, realmName));
            }
            return;
        }

        switch (state.property) {
            case "add_realm":
                // Use the lowest realm ID not yet taken
                Set<String> existingRealms = plugin.getRealmManager().getAllRealms();
                int newRealmId = 0;
                while (existingRealms.contains(String.valueOf(newRealmId))) {
                    newRealmId++;
                }
                // The message text becomes the realm name as typed, with 9 stages and tribulation
                // off.
                plugin.getRealmManager().addRealm(newRealmId, input, 9, false); // Default to 9 stages, disabled tribulation
                player.sendMessage("§eNew realm '" + input + "' created with ID " + newRealmId + ".");
                editingStates.remove(playerId);
                Bukkit.getScheduler().runTask(plugin, () -> openRealmsMenu(player));
                break;
            case "stages":
                int stages;
                try {
                    stages = Integer.parseInt(input);
                    // On a non-positive or non-numeric value the state is kept, so the player's
                    // next message is another attempt.
                    if (stages > 0) {
                        plugin.getRealmManager().setTotalStages(realmId, stages);
                        player.sendMessage("§e[DEBUG] Updated stages for " + realmName + " to " + stages + ".");
                        editingStates.remove(playerId);
                        Bukkit.getScheduler().runTask(plugin, () -> openRealmDetailsMenu(player, realmName));
                    } else {
                        player.sendMessage("§c[DEBUG] Number of stages must be positive.");
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§c[DEBUG] Invalid number format. Please enter a valid number.");
                }
                break;
            case "color":
                // The value is upper-cased before it is stored, so "green" is saved as "GREEN".
                plugin.getRealmManager().setRealmColor(realmId, input.toUpperCase());
                player.sendMessage("§e[DEBUG] Updated color for " + realmName + " to " + input.toUpperCase() + ".");
                editingStates.remove(playerId);
                Bukkit.getScheduler().runTask(plugin, () -> openRealmDetailsMenu(player, realmName));
                break;
            case "create_permissions":
                // "a, ,b" is split into "a", " " and "b"; trimming and dropping blanks leaves "a"
                // and "b".
                List<String> newPermissions = Arrays.asList(input.split(","));
                newPermissions = newPermissions.stream()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
                // The new entries are appended after the existing ones in the list from
                // getRealmPermissions, with no check for duplicates.
                List<String> currentPermissions = plugin.getRealmManager().getRealmPermissions(realmId);
                currentPermissions.addAll(newPermissions);
                plugin.getRealmManager().setRealmPermissions(realmId, currentPermissions);
                plugin.getRealmManager().saveConfig(); // Ensure persistence
                player.sendMessage("§e[DEBUG] Added new permissions for " + realmName + ".");
                editingStates.remove(playerId);
                Bukkit.getScheduler().runTask(plugin, () -> openPermissionsMenu(player, realmName));
                break;
            case "edit_permission":
                // split(":")[1] takes the segment after the first colon, up to any further colon.
                String oldPermission = state.realmName.split(":")[1].trim(); // Trim oldPermission
                List<String> updatedPermissions = plugin.getRealmManager().getRealmPermissions(realmId);
                // The regex strips § codes for colours 0–9 and a–f, formats k–o and reset r, so
                // "§aperm" and "perm" compare as equal.
                String cleanedOldPermission = oldPermission.replaceAll("§[0-9a-fk-or]", "").trim();
                boolean removed = false;

                // Match by normalized (color-code stripped) content
                for (String perm : new ArrayList<>(updatedPermissions)) {
                    String cleanedPerm = perm.replaceAll("§[0-9a-fk-or]", "").trim();
                    if (cleanedPerm.equals(cleanedOldPermission)) {
                        updatedPermissions.remove(perm);
                        removed = true;
                        break;
                    }
                }

                // The new value is added whether or not the old one was found, and it goes to the
                // end: editing b to x in [a, b, c] gives [a, c, x].
                updatedPermissions.add(input.trim()); // Trim new permission before adding
                plugin.getRealmManager().setRealmPermissions(realmId, updatedPermissions);
                plugin.getRealmManager().saveConfig(); // Ensure persistence
                if (removed) {
                    player.sendMessage("§e[DEBUG] Updated permission from '" + oldPermission + "' to '" + input.trim() + "' for " + realmName + ".");
                } else {
                    player.sendMessage("§e[DEBUG] Added new permission '" + input.trim() + "' for " + realmName + ". Note: Could not find old permission '" + oldPermission + "' to remove.");
                }
                editingStates.remove(playerId);
                Bukkit.getScheduler().runTask(plugin, () -> openPermissionsMenu(player, realmName));
                break;
        }
    }

    /**
     * Drags are cancelled with the same title filter as clicks, because a drag spreading items
     * across slots is reported as a drag event rather than a click.
     */
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (!title.equals("§6Manage Realms") && !title.startsWith("§6Realm: ") && !title.startsWith("§6Permissions: ") && !title.startsWith("§6Edit: ")) return;
        event.setCancelled(true); // Prevent dragging in realm menus
    }
}
