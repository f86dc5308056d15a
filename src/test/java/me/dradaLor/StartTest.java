/*
 * Checks one full start-up of DradaLor on the test server. The base class writes config.yml and
 * starts the server. The test then reads the data folder, drives a joined player through console
 * lines and inspects the realm view. Last, it stops the server and reads back what the stop wrote.
 */
package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

    /**
     * The server enables DradaLor, its data folder fills, a joined player's /realms
     * opens the realm view, whose items cannot be taken, and at stop the pools and the online
     * players are written again.
     */
    @Test
    void enablesAndShowsTheRealmsView() throws Exception {
        // A common pool chance of 100 makes a pool rise as the world loads, so there is a pool to
        // save at stop.
        start("cultivation_pools.types.common.spawn_chance", 100.0);
        File data = new File(folder, "plugins/DradaLor");
        for (String file : List.of("config.yml", "messages.yml", "realms.yml", "tiers.yml", "spiritual_roots.yml",
                "sects.yml", "spiritual_pool.yml", "races.yml", "Server/serverAge.json")) {
            assertTrue(new File(data, file).isFile(), file);
        }
        // Each console line is one action and one tick, so the view is already open when run
        // returns.
        run("join Steve", "Steve /realms");
        Player steve = player("Steve");
        Inventory view = steve.getOpenInventory().getTopInventory();
        assertEquals("Cultivation Realms", ChatColor.stripColor(steve.getOpenInventory().getTitle()));
        // 54 slots is six rows of nine.
        assertEquals(54, view.getSize());
        assertEquals("Cultivator: Steve", ChatColor.stripColor(view.getItem(4).getItemMeta().getDisplayName()));
        assertEquals(Material.ENCHANTED_BOOK, view.getItem(19).getType());
        assertEquals(Material.BARRIER, view.getItem(20).getType());
        // Items cannot be taken from the view.
        run("Steve click 19");
        assertEquals(Material.ENCHANTED_BOOK, view.getItem(19).getType());

        File playerFile = new File(data, "PlayerData/" + steve.getUniqueId() + ".yml");
        // Deleting both files first proves that the stop writes them again, rather than the files
        // being left over from start-up.
        assertTrue(new File(data, "spiritual_pool.yml").delete() && playerFile.delete());
        server.stop();
        // Exactly one pool is expected: the one the common chance raised.
        assertEquals(1, dataFile("spiritual_pool.yml").getMapList("pools").size());
        assertEquals("Steve", dataFile("PlayerData/" + steve.getUniqueId() + ".yml").getString(steve.getUniqueId() + ".name"));
    }
}
