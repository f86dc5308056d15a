package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PlayerTest extends ServerTestBase {

    /**
     * A first join stores a drawn spiritual root and tells it, gives the race book with
     * race.welcome and shows Qi/Exp/health on the action bar each second; quit saves, and the next
     * join keeps the root and gives no second book.
     */
    @Test
    void joinsAndLeaves() throws Exception {
        start();
        run("join Steve");
        Player steve = player("Steve");
        String root = stored(steve, "Stats.spiritual_root");
        String tier = Map.of("Mortal Root", "Common", "Earth Root", "Uncommon", "Heavenly Root", "Rare", "Divine Root", "Legendary").get(root);
        assertTrue(received(steve, "You have been assigned the " + root + " (" + tier + ")!"), root);
        assertTrue(received(steve, message("race.welcome")));
        assertNotNull(raceBook(steve));
        run("/ic admin qi set Steve 40", "/ic admin exp set Steve 70", "tick 20");
        assertEquals("Qi: 40/100 - Exp: 70/100 - 20", ChatColor.stripColor(steve.getActionBar()));

        run("quit Steve");
        assertEquals(0, dataFile(path(steve)).getInt(steve.getUniqueId() + ".SpiritStone.boostRemainingTicks", -1));
        run("join Steve");
        Player again = player("Steve");
        assertEquals(root, stored(again, "Stats.spiritual_root"));
        assertEquals("40", stored(again, "Stats.qi"));
        assertFalse(received(again, message("race.welcome")) || received(again, "You have been assigned"));
        assertEquals(1, again.getInventory().all(Material.WRITTEN_BOOK).size());
    }

    /**
     * Without op, Steve picks Beast by /ic race select typed in any letter case and Alex picks
     * Heavenly by the book's chat line: race.selected, the race's effect (Beast's lasting a plain
     * number of ticks) and stat message, the race stored under its listed name, the book gone, the
     * chat line hidden; moving tells of the bonus.
     */
    @Test
    void choosesARace() throws Exception {
        startWithRaces("races.Beast.effects", List.of(Map.of("type", "SPEED", "duration", 6000)));
        run("join Steve", "join Alex", "Steve /ic race select bEAST", "Alex chat [Click to Select Heavenly]");
        Player steve = player("Steve");
        Player alex = player("Alex");
        assertTrue(received(steve, message("race.selected", "race", "Beast")));
        assertTrue(received(steve, "Beast Race stats: -0.5 Attack, +1.0 Defense"));
        assertEquals("Beast", stored(steve, "Stats.race"));
        assertTrue(hasEffect(steve, PotionEffectType.SPEED));
        assertNull(raceBook(steve));

        assertTrue(received(alex, message("race.selected", "race", "Heavenly")));
        assertEquals("Heavenly", stored(alex, "Stats.race"));
        assertTrue(hasEffect(alex, PotionEffectType.REGENERATION));
        assertNull(raceBook(alex));
        assertFalse(received(steve, "[Click to Select Heavenly]"));

        run("Steve move 2.5 65 0.5");
        assertTrue(received(steve, "Your Beast race grants you a +50% Qi boost in this area!"));
        assertEquals("-0.5", stored(steve, "Stats.attackModifier"));
        assertEquals("1.0", stored(steve, "Stats.defenseModifier"));
    }

    /**
     * Race choice refusals: /ic admin stays closed to a player without op, an unknown race is refused
     * with nothing stored, and once a race is chosen a second choice is refused and the book's
     * chat line is ordinary chat.
     */
    @Test
    void refusesAdminCommandsAndABadOrSecondRace() throws Exception {
        start();
        run("join Steve", "join Alex", "Steve /ic admin qi set Steve 500", "Steve /ic race select Dragon");
        Player steve = player("Steve");
        assertTrue(received(steve, message("admin.error.no_permission")));
        assertEquals(0, plugin.getQiManager().getQi(steve));
        assertTrue(received(steve, "Invalid race. Available races: Heavenly, Demonic, Beast, Astral"));
        assertNull(stored(steve, "Stats.race"));

        run("Steve /ic race select Astral", "Steve /ic race select Beast", "Steve chat [Click to Select Heavenly]");
        assertTrue(received(steve, "You have already selected a race."));
        assertEquals("Astral", stored(steve, "Stats.race"));
        assertTrue(received(player("Alex"), "<Steve> [Click to Select Heavenly]"));
    }

    /**
     * RaceManager's multipliers, at the first call in an area and at the next (as meditation
     * repeats them): Beast 1.5 in PLAINS and FOREST, its default in DESERT; Astral 0.5 in world,
     * 1.5 in world_the_end; Demonic 1.0 in world, 2 (a whole number in races.yml) in world_nether.
     * Moving out of a bonus area or into a penalty area says so, and entering a bonus world is
     * announced.
     */
    @Test
    void raceMultipliersFollowWorldAndBiome() throws Exception {
        startWithRaces("races.Demonic.qi_multiplier.conditions", List.of(Map.of("world", "world_nether", "multiplier", 2)));
        run("biome world 16 -16 47 15 DESERT", "biome world 48 -16 79 15 FOREST",
                "join Beasty", "join Astra", "join Demon",
                "Beasty /ic race select Beast", "Astra /ic race select Astral", "Demon /ic race select Demonic",
                "Beasty move 2.5 65 0.5", "Beasty move 20.5 65 0.5", "Beasty move 21.5 65 0.5",
                "Astra tp 0.5 65 0.5 world_the_end", "Astra move 2.5 65 0.5", "Astra tp 0.5 65 0.5 world", "Astra move 2.5 65 0.5");
        Player astra = player("Astra");
        assertTrue(received(astra, "Your Astral race has a Qi gain bonus of +50% in this world (world_the_end)."));
        assertTrue(received(astra, "Your Astral race Qi boost no longer applies in this area."));
        assertTrue(received(astra, "Your Astral race causes a -50% Qi penalty in this area."));
        assertTrue(received(player("Beasty"), "Your Beast race Qi boost no longer applies in this area."));

        assertMultiplier(1.0, "Beasty");
        assertMultiplier(0.5, "Astra");
        assertMultiplier(1.0, "Demon");
        run("Beasty tp 50.5 65 0.5", "Astra tp 0.5 65 0.5 world_the_end", "Demon tp 0.5 65 0.5 world_nether");
        assertMultiplier(1.5, "Beasty");
        assertMultiplier(1.5, "Astra");
        assertMultiplier(2.0, "Demon");
    }

    /**
     * PlayerDataManager's migration: a player file in the old flat layout, written before start,
     * is moved under <uuid>.Stats and .Levels at join with its values kept and no new root drawn.
     */
    @Test
    void migratesTheOldFlatLayout() throws Exception {
        UUID uuid = uuid("Steve");
        YamlConfiguration old = new YamlConfiguration();
        Map.of("qi", 250, "exp", 40, "maxQi", 500, "maxExp", 600, "health", 30.0, "realm", "Qi Gathering",
                "stage", 3, "spiritual_root", "Earth Root").forEach(old::set);
        old.save(new File(folder, "plugins/DradaLor/PlayerData/" + uuid + ".yml"));
        start();
        run("join Steve");
        Player steve = player("Steve");
        YamlConfiguration file = dataFile(path(steve));
        assertNull(file.get("qi"));
        assertNull(file.get("realm"));
        assertEquals(250, file.getInt(uuid + ".Stats.qi"));
        assertEquals(40, file.getInt(uuid + ".Stats.exp"));
        assertEquals(500, file.getInt(uuid + ".Stats.maxQi"));
        assertEquals(600, file.getInt(uuid + ".Stats.maxExp"));
        assertEquals(30.0, file.getDouble(uuid + ".Stats.health"));
        assertEquals("Earth Root", file.getString(uuid + ".Stats.spiritual_root"));
        assertEquals("Qi Gathering", file.getString(uuid + ".Levels.realm"));
        assertEquals(3, file.getInt(uuid + ".Levels.stage"));
        assertFalse(received(steve, "You have been assigned"));
    }

    /**
     * Join grants through LuckPerms the nodes of every realm up to the player's (here the
     * last stage of Qi Gathering, from the player file); /breakthrough to Foundation unlocks sect
     * create/manage and sends breakthrough.foundation_sect; a later change to Golden Core adds fly.
     */
    @Test
    void realmPermissionsFollowTheRealm() throws Exception {
        UUID uuid = uuid("Steve");
        YamlConfiguration file = new YamlConfiguration();
        Map.of("Stats.qi", 100, "Stats.exp", 100, "Stats.maxQi", 100, "Stats.maxExp", 100,
                "Levels.realm", "Qi Gathering", "Levels.stage", 9).forEach((k, v) -> file.set(uuid + "." + k, v));
        file.save(new File(folder, "plugins/DradaLor/PlayerData/" + uuid + ".yml"));
        start();
        run("join Steve");
        Player steve = player("Steve");
        assertTrue(steve.hasPermission("dradalor.ability.meditation") && steve.hasPermission("dradalor.ability.walkonwater"));
        assertFalse(steve.hasPermission("dradalor.sect.create"));

        run("Steve /breakthrough");
        assertEquals("Foundation", stored(steve, "Levels.realm"));
        assertTrue(received(steve, message("breakthrough.foundation_sect")));
        assertTrue(steve.hasPermission("dradalor.sect.create") && steve.hasPermission("dradalor.sect.manage"));
        assertFalse(steve.hasPermission("dradalor.ability.fly"));
        plugin.getPlayerDataManager().setPlayerRealmAndStage(steve, 3);
        assertTrue(steve.hasPermission("dradalor.ability.fly"));
    }

    /**
     * PlaceholderAPI's %DradaLor_...% placeholders give the player's realm, Qi, sect and
     * the server era.
     */
    @Test
    void placeholdersShowThePlayersData() throws Exception {
        start();
        run("op Steve", "join Steve", "join Alex", "/ic admin qi set Steve 1500", "Steve /sect create Lotus",
                "papi Steve %DradaLor_realm% %DradaLor_qi% %DradaLor_sect_name% %DradaLor_server_era%",
                "papi Alex %DradaLor_sect_name% %DradaLor_stage%");
        List<String> lines = server.getOutput().stream().filter(l -> l.startsWith("[papi] ")).toList();
        assertEquals(List.of("[papi] Mortal 1500 lotus " + plugin.getServerAgeManager().getCurrentPhase(), "[papi] None 1"), lines);
    }

    /**
     * The race Qi multiplier where the player stands, asked twice: once after the move, once more.
     */
    private void assertMultiplier(double expected, String name) {
        assertEquals(expected, plugin.getRaceManager().getQiMultiplier(player(name)), name);
        assertEquals(expected, plugin.getRaceManager().getQiMultiplier(player(name)), name);
    }

    /**
     * Starts with the values set in races.yml, as an admin would edit it.
     */
    private void startWithRaces(Object... values) throws Exception {
        start();
        YamlConfiguration races = dataFile("races.yml");
        for (int i = 0; i < values.length; i += 2) {
            races.set((String) values[i], values[i + 1]);
        }
        races.save(new File(folder, "plugins/DradaLor/races.yml"));
        server.stop();
        start();
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String path(Player player) {
        return "PlayerData/" + player.getUniqueId() + ".yml";
    }

    /**
     * A value of the player's file, under its UUID section, as text.
     */
    private String stored(Player player, String key) {
        Object value = dataFile(path(player)).get(player.getUniqueId() + "." + key);
        return value == null ? null : value.toString();
    }

    private static BookMeta raceBook(Player player) {
        for (ItemStack item : player.getInventory().all(Material.WRITTEN_BOOK).values()) {
            if (item.getItemMeta() instanceof BookMeta meta && "Race Selection".equals(meta.getTitle())) {
                return meta;
            }
        }
        return null;
    }

    private static boolean hasEffect(Player player, PotionEffectType type) {
        return player.getActivePotionEffects().stream().anyMatch(e -> e.getType().equals(type));
    }
}
