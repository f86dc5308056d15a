/*
 * Builds a new written book that introduces the four races, with one page for each after an
 * introduction, and tells the player the chat command for choosing one. PlayerJoinListener hands
 * it out, and RaceSelectionListener finds it again by its title to take it away once a race is
 * chosen.
 */
package me.dradaLor.Items;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class RaceSelectionBook {
    
    public static ItemStack createRaceSelectionBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        // The title must stay exactly "Race Selection", because RaceSelectionListener compares
        // book titles against this string to remove the book.
        meta.setTitle("Race Selection");
        meta.setAuthor("DradaLor");
        
        // The § sequences are Minecraft formatting codes: §l starts bold text and §r resets it, so
        // only the headings and stat labels are bold.
        String page1 = "§lWelcome, Cultivator!§r\n\n" +
                      "As you embark on your journey of cultivation, you must choose your race. " +
                      "Each race offers unique bonuses and abilities.\n\n" +
                      "Read through the following pages to learn about each race, then click on " +
                      "the race name to select it.";
        
        String page2 = "§lHeavenly Race§r\n\n" +
                      "§lBalanced:§r No initial bonus or penalty to stats.\n" +
                      "§lQi Bonus:§r +50% Qi in Hilly/Mountain biomes.\n" +
                      "§lRegeneration:§r Passive Regeneration I effect.\n\n" +
                      "§bType /ic race select Heavenly to choose";
        
        String page3 = "§lDemonic Race§r\n\n" +
                      "§lAggressive:§r +0.5 Attack, -1 Defense.\n" +
                      "§lQi Bonus:§r +50% Qi in the Nether.\n" +
                      "§lResistance:§r Fire Resistance near lava pools.\n\n" +
                      "§cType /ic race select Demonic to choose";
        
        String page4 = "§lBeast Race§r\n\n" +
                      "§lDefensive:§r +1 Defense, -0.5 Attack.\n" +
                      "§lQi Bonus:§r +50% Qi in Plains or Forest biomes.\n" +
                      "§lSpeed:§r Passive Speed I effect.\n\n" +
                      "§aType /ic race select Beast to choose";
        
        String page5 = "§lAstral Race§r\n\n" +
                      "§lPowerful but Restricted:§r +1 Attack, +1 Defense.\n" +
                      "§lQi Bonus:§r +50% Qi in the End, but -50% Qi elsewhere.\n\n" +
                      "§dType /ic race select Astral to choose";
        
        // Arrays.asList keeps the pages in the given order: the introduction, then Heavenly,
        // Demonic, Beast and Astral.
        meta.setPages(Arrays.asList(page1, page2, page3, page4, page5));
        // Edits to the meta only reach the item once the meta is set back on the stack.
        book.setItemMeta(meta);
        
        return book;
    }
}
