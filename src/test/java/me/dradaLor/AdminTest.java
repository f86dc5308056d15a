package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class AdminTest extends ServerTestBase {

    /**
     * An op sets and adds Qi and Exp with suffixed amounts; the stored values change and are
     * reported; a player without the admin node and an unknown target are refused.
     */
    @Test
    void adminSetsAndAddsQiAndExp() throws Exception {
        start();
        run("join Steve", "Steve /ic admin qi set Steve 5");
        Player steve = player("Steve");
        assertTrue(received(steve, message("admin.error.no_permission")));
        run("op Steve", "Steve /ic admin qi set Steve 1.5K", "Steve /ic admin exp set Steve 2M",
                "Steve /ic admin exp add Steve 500", "Steve /ic admin qi add Alex 5");
        assertEquals(1500, plugin.getQiManager().getQi(steve));
        assertEquals(2_000_500, plugin.getPlayerDataManager().getPlayerExp(steve));
        assertTrue(received(steve, message("admin.success.qi_set", "player", "Steve", "amount", "1500")));
        assertTrue(received(steve, message("admin.success.exp_add", "player", "Steve", "amount", "2000500")));
        assertTrue(received(steve, message("admin.error.player_not_found", "player", "Alex")));
        String uuid = steve.getUniqueId().toString();
        assertEquals(1500, dataFile("PlayerData/" + uuid + ".yml").getLong(uuid + ".Stats.qi"));
    }

    /**
     * AdminCommands' amount parsing: K, M, B and T with decimals, plain numbers, 999T the largest;
     * 1000T, -1, junk and an unknown suffix are refused and leave the Qi as it was.
     */
    @Test
    void amountsTakeSuffixesUpTo999T() throws Exception {
        start();
        run("join Steve", "op Steve");
        Player steve = player("Steve");
        Object[][] accepted = {{"2.5k", 2_500L}, {"1.25M", 1_250_000L}, {"3B", 3_000_000_000L},
            {"999T", 999_000_000_000_000L}, {"0.5t", 500_000_000_000L}, {"42", 42L}};
        for (Object[] amount : accepted) {
            run("Steve /ic admin qi set Steve " + amount[0]);
            assertEquals(amount[1], plugin.getQiManager().getQi(steve), (String) amount[0]);
        }
        List<String> refused = List.of("1000T", "999.5T", "-1", "junk", "1.5X", "K");
        for (String amount : refused) {
            run("Steve /ic admin qi set Steve " + amount);
            assertEquals(42, plugin.getQiManager().getQi(steve), amount);
        }
        String invalid = message("admin.error.invalid_amount");
        assertEquals(refused.size(), messages(steve).stream().filter(invalid::equals).count());
    }

    /**
     * /ic serverage set and add change the age the manager holds and saves in
     * Server/serverAge.json; one configured interval (1 hour = 72000 ticks) later it has grown by
     * one, and info shows the age, phase and Qi multiplier.
     */
    @Test
    void serverAgeIsSetAddedAndGrowsWithTime() throws Exception {
        start("server_age.increment_interval_hours", 1);
        run("/ic admin serverage set 40");
        assertTrue(said("[CONSOLE] Server age set to 40"));
        assertEquals(40, ageFile().get("serverAge").getAsInt());
        run("/ic admin serverage add 2");
        assertTrue(said("[CONSOLE] Server age increased by 2 to 42"));
        assertEquals(42, ageFile().get("serverAge").getAsInt());
        run("tick 71990");
        assertEquals(42, plugin.getServerAgeManager().getServerAge());
        run("tick 10", "/ic admin serverage info");
        assertTrue(said("[CONSOLE] Current Age: 43"));
        assertTrue(said("[CONSOLE] Current Phase: Golden Age"));
        assertTrue(said("[CONSOLE] Qi Multiplier: 60.00x"));
        assertEquals(43, ageFile().get("serverAge").getAsInt());
        assertEquals(3, ageFile().get("totalServerAge").getAsInt());
    }

    /**
     * ServerAgeManager: Growing rises with age, Golden Age holds the peak, Dharma Ending falls
     * toward 1, reaching the final bound wraps to 0 (totals keep counting), a negative age is
     * refused, and server_age.enabled false gives 1.0.
     */
    @Test
    void agePhasesSetTheQiMultiplier() throws Exception {
        start();
        Object[][] ages = {{0, "Growing Phase", 1.0}, {10, "Growing Phase", 20.0}, {29, "Growing Phase", 58.0},
            {30, "Golden Age", 60.0}, {59, "Golden Age", 60.0}, {60, "Dharma Ending", 60.0},
            {75, "Dharma Ending", 30.5}, {89, "Dharma Ending", 60 - 29 * 59 / 30.0}};
        for (Object[] age : ages) {
            run("/ic admin serverage set " + age[0]);
            assertEquals(age[1], plugin.getServerAgeManager().getCurrentPhase(), "age " + age[0]);
            assertEquals((double) age[2], plugin.getServerAgeManager().getQiMultiplier(), 1e-9, "age " + age[0]);
        }
        run("/ic admin serverage add 1");
        assertEquals(0, plugin.getServerAgeManager().getServerAge());
        assertEquals("Growing Phase", plugin.getServerAgeManager().getCurrentPhase());
        assertEquals(0, ageFile().get("serverAge").getAsInt());
        assertEquals(1, ageFile().get("totalServerAge").getAsInt());
        run("/ic admin serverage set 45", "/ic admin serverage set -3");
        assertEquals(45, plugin.getServerAgeManager().getServerAge());
        server.stop();
        start("server_age.enabled", false);
        assertEquals("Golden Age", plugin.getServerAgeManager().getCurrentPhase());
        assertEquals(1.0, plugin.getServerAgeManager().getQiMultiplier());
    }

    /**
     * Files edited on disk (messages, realms with a new permission, config, roots, server
     * age) are read again by /ic admin reload; the online player gets the new realm permission,
     * and loses it when it is taken out again, and the phase follows the age read.
     */
    @Test
    void reloadReadsEditedFilesAgain() throws Exception {
        start();
        run("join Steve");
        Player steve = player("Steve");
        assertFalse(steve.hasPermission("dradalor.test.node"));
        edit("messages.yml", "admin.success.config_reload", "&aAll files read again.");
        edit("realms.yml", "Realms.1.name", "Qi Refining", "Realms.0.permissions",
                List.of("dradalor.ability.meditation", "dradalor.breakthrough", "dradalor.realms", "dradalor.test.node"));
        edit("config.yml", "meditation.update_interval", 7);
        edit("spiritual_roots.yml", "spiritual_roots.0.name", "Dust Root");
        Files.writeString(new File(folder, "plugins/DradaLor/Server/serverAge.json").toPath(),
                "{\"serverAge\":45,\"totalServerAge\":0}");
        run("/ic admin reload", "/ic admin serverage info");
        assertTrue(said("[CONSOLE] All files read again."));
        assertEquals("Qi Refining", plugin.getRealmManager().getRealmName(1));
        assertEquals(7, plugin.getConfigManager().getMeditationInterval());
        assertEquals(7, plugin.getConfig().getInt("meditation.update_interval"));
        assertTrue(plugin.getSpiritualRootManager().getAllSpiritualRootNames().contains("Dust Root"));
        assertTrue(steve.hasPermission("dradalor.test.node"));
        assertTrue(said("[CONSOLE] Current Age: 45"));
        assertTrue(said("[CONSOLE] Current Phase: Golden Age"));
        edit("realms.yml", "Realms.0.permissions", List.of("dradalor.ability.meditation", "dradalor.breakthrough", "dradalor.realms"));
        run("/ic admin reload");
        assertFalse(steve.hasPermission("dradalor.test.node"));
    }

    /**
     * ConfigManager: a config.yml that lacks a section and a leaf gets them from the bundled file
     * at start, and the admin's own values stay.
     */
    @Test
    void startMergesMissingConfigKeys() throws Exception {
        start("meditation.update_interval", 9, "meditation.qi_base_gain", null, "tower", null);
        YamlConfiguration config = dataFile("config.yml");
        assertEquals(9, config.getInt("meditation.update_interval"));
        assertEquals(10, config.getInt("meditation.qi_base_gain", -1));
        assertEquals(2.0, config.getDouble("tower.mob_stats.armor_per_realm", -1));
        assertEquals(5, config.getInt("tower.mob_spawn.max_mobs_per_floor", -1));
        assertEquals(0.0, config.getDouble("cultivation_towers.spawn_chance", -1));
        assertEquals(9, plugin.getConfigManager().getMeditationInterval());
    }

    /**
     * ConfigManager and the realm, root and tier managers: a file that no longer parses after a
     * hand edit is left as the admin wrote it, at start and reload, not replaced by defaults.
     */
    @Test
    void startLeavesFilesThatDoNotParse() throws Exception {
        start();
        server.stop();
        List<String> names = List.of("config.yml", "spiritual_roots.yml", "realms.yml", "tiers.yml");
        for (String name : names) {
            Files.writeString(new File(folder, "plugins/DradaLor/" + name).toPath(), "oops: [\n");
        }
        server = StandInServer.start(folder, null);
        server.run("/ic admin reload");
        for (String name : names) {
            assertEquals("oops: [\n", Files.readString(new File(folder, "plugins/DradaLor/" + name).toPath()), name);
        }
    }

    /**
     * SpiritualRootManager: roots written with the old rarity field get tierKey Tier1..Tier4 on
     * reload (unknown gives Tier1, an existing tierKey is kept) and the rarity field is removed.
     */
    @Test
    void reloadMigratesRarityToTierKey() throws Exception {
        String[][] rarities = {{"Common", "Tier1"}, {"uncommon", "Tier2"}, {"Rare", "Tier3"}, {"EPIC", "Tier4"},
            {"Legendary", "Tier4"}, {"Mythic", "Tier1"}, {"Rare", "Tier2"}};
        YamlConfiguration roots = new YamlConfiguration();
        for (int i = 0; i < rarities.length; i++) {
            roots.set("spiritual_roots." + i + ".name", "Root " + i);
            roots.set("spiritual_roots." + i + ".rarity", rarities[i][0]);
        }
        roots.set("spiritual_roots.6.tierKey", "Tier2");
        roots.save(new File(folder, "plugins/DradaLor/spiritual_roots.yml"));
        start();
        run("/ic admin reload");
        YamlConfiguration file = dataFile("spiritual_roots.yml");
        for (int i = 0; i < rarities.length; i++) {
            assertEquals(rarities[i][1], file.getString("spiritual_roots." + i + ".tierKey"), rarities[i][0]);
            assertFalse(file.contains("spiritual_roots." + i + ".rarity"));
        }
        assertEquals("Tier3", plugin.getSpiritualRootManager().getTierKey("Root 2"));
    }

    /**
     * The realm editor adds a realm by chat, sets stages and colour, toggles tribulation,
     * adds, edits and removes permissions, then removes the realm; realms.yml follows. Every
     * realm and all nine permissions are listed, past the border columns. Chat after leaving the
     * permission menus is plain chat. A realm written by hand under a word key makes the lookup
     * of its name fail: removing a realm of that name then removes no other realm.
     */
    @Test
    void realmEditorChangesRealmsYml() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve /ic admin menu");
        click("Manage Realms");
        click("Body Integration");
        assertEquals("Realm: Body Integration", title());
        click("Back to Realms List");
        click("Add New Realm");
        run("Steve chat Heaven Step");
        click("Heaven Step");
        click("Edit Stages");
        run("Steve chat 5");
        click("Edit Color");
        run("Steve chat gold");
        click("Tribulation: Disabled");
        click("Permissions");
        click("Create Permissions");
        run("Steve chat dradalor.a, dradalor.b, dradalor.d, dradalor.e, dradalor.f, dradalor.g, dradalor.h, dradalor.i, dradalor.j");
        click("dradalor.j");
        click("Remove Permission");
        click("dradalor.a");
        click("Edit Permission");
        run("Steve chat dradalor.c");
        click("dradalor.b");
        click("Remove Permission");
        YamlConfiguration realms = dataFile("realms.yml");
        assertEquals("Heaven Step", realms.getString("Realms.10.name"));
        assertEquals(5, realms.getInt("Realms.10.total_stage"));
        assertEquals("GOLD", realms.getString("Realms.10.color"));
        assertTrue(realms.getBoolean("Realms.10.tribulation"));
        assertEquals(List.of("dradalor.d", "dradalor.e", "dradalor.f", "dradalor.g", "dradalor.h", "dradalor.i", "dradalor.c"),
                realms.getStringList("Realms.10.permissions"));
        click("Close");
        run("Steve chat Done");
        assertTrue(received(player("Steve"), "<Steve> Done"));
        click("Remove Realm");
        assertFalse(dataFile("realms.yml").contains("Realms.10"));
        assertEquals("Manage Realms", title());
        edit("realms.yml", "Realms.ascension.name", "Ascension");
        run("/ic admin reload");
        click("Add New Realm");
        run("Steve chat Ascension");
        click("Ascension");
        click("Remove Realm");
        assertEquals("Mortal", dataFile("realms.yml").getString("Realms.0.name"));
    }

    /**
     * The spiritual root editor adds a root (the list then spans two pages), finds it on the
     * next page, renames it, sets colour, Qi and Exp multipliers and tier, then removes it;
     * spiritual_roots.yml follows. The details show a Qi multiplier of 2.5 as it is and the name
     * of a tier from the defaults written at first start, and meditating with the root gains
     * 10 × 2.5 Qi. With one page left, the list reopens on it.
     */
    @Test
    void rootEditorChangesSpiritualRootsYml() throws Exception {
        YamlConfiguration roots = new YamlConfiguration();
        for (int i = 0; i < 28; i++) {
            roots.set("spiritual_roots." + i + ".name", "Root " + i);
            roots.set("spiritual_roots." + i + ".tierKey", "Tier1");
        }
        roots.save(new File(folder, "plugins/DradaLor/spiritual_roots.yml"));
        start("meditation.update_interval", 1);
        run("join Steve", "op Steve", "Steve /ic admin menu");
        click("Manage Spiritual Roots");
        click("Add Spiritual Root");
        run("Steve chat Void Root");
        click("Next Page");
        click("Void Root");
        click("Edit Name");
        run("Steve chat Abyss Root");
        click("Edit Color");
        run("Steve chat dark_purple");
        click("Edit Qi Multiplier");
        run("Steve chat 2.5");
        click("Edit Exp Multiplier");
        run("Steve chat 3");
        click("Edit Tier");
        run("Steve chat 3");
        assertEquals("Spiritual Root: Abyss Root", title());
        assertTrue(said("Qi Multiplier: 2.50"));
        assertTrue(said("Tier: Rare"));
        String id = player("Steve").getUniqueId().toString();
        edit("PlayerData/" + id + ".yml", id + ".Stats.spiritual_root", "Abyss Root");
        run("Steve /ability meditation", "tick 60");
        assertTrue(received(player("Steve"), message("meditation.gains", "qi", "25", "qi_boost", "0", "exp", "30",
                "exp_boost", "0")));
        YamlConfiguration file = dataFile("spiritual_roots.yml");
        assertEquals("Abyss Root", file.getString("spiritual_roots.28.name"));
        assertEquals("DARK_PURPLE", file.getString("spiritual_roots.28.color"));
        assertEquals(2.5, file.getDouble("spiritual_roots.28.qi_multiplier"));
        assertEquals(3.0, file.getDouble("spiritual_roots.28.exp_multiplier"));
        assertEquals("Tier3", file.getString("spiritual_roots.28.tierKey"));
        click("Remove Spiritual Root");
        assertFalse(dataFile("spiritual_roots.yml").contains("spiritual_roots.28"));
        assertEquals(28, plugin.getSpiritualRootManager().getAllSpiritualRootNames().size());
        click("Root 27");
        assertEquals("Spiritual Root: Root 27", title());
    }

    /**
     * Editor prompts: "cancel" typed for a new realm, a realm's stages or a root's name changes
     * nothing, is not shown as chat, and reopens the menu it came from.
     */
    @Test
    void cancelInAPromptChangesNothing() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve /ic admin menu");
        Player steve = player("Steve");
        click("Manage Realms");
        click("Add New Realm");
        run("Steve chat cancel");
        assertEquals("Manage Realms", title());
        assertEquals(10, dataFile("realms.yml").getConfigurationSection("Realms").getKeys(false).size());
        click("Foundation");
        click("Edit Stages");
        run("Steve chat cancel");
        assertEquals("Realm: Foundation", title());
        assertEquals(9, dataFile("realms.yml").getInt("Realms.2.total_stage"));
        click("Back to Realms List");
        click("Back to Admin Menu");
        click("Manage Spiritual Roots");
        click("Earth Root");
        click("Edit Name");
        run("Steve chat cancel");
        assertEquals("Spiritual Root: Earth Root", title());
        assertEquals("Earth Root", dataFile("spiritual_roots.yml").getString("spiritual_roots.1.name"));
        assertEquals(3, messages(steve).stream().filter("Operation cancelled."::equals).count());
        assertFalse(received(steve, "<Steve> cancel"));
    }

    /**
     * Tab offers /ic's subcommands, player names and amounts, /sect's subcommands and sect
     * names, and only the abilities a player may use.
     */
    @Test
    void tabOffersSubcommandsNamesAndAmounts() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex", "Steve /sect create Lotus");
        assertEquals("admin, race", tab("Steve /ic "));
        assertEquals("qi, exp, serverage, reload, menu, give", tab("Steve /ic admin "));
        assertEquals("add, set, info", tab("Steve /ic admin serverage "));
        assertEquals("Steve, Alex", tab("Steve /ic admin qi set "));
        assertEquals("1K, 10K, 100K, 1M, 10M, 100M, 1B, 10B, 100B, 1T, 10T, 100T", tab("Steve /ic admin exp add Alex 1"));
        assertEquals("create, chat", tab("Alex /sect c"));
        assertEquals("lotus", tab("Alex /sect join "));
        run("Steve /sect invite Alex");
        assertEquals("lotus", tab("Alex /sect accept "));
        assertEquals("meditation", tab("Alex /ability "));
        assertEquals("enable, disable", tab("Alex /ability meditation "));
    }

    private void click(String item) {
        Player steve = player("Steve");
        for (int slot = 0; slot < steve.getOpenInventory().getTopInventory().getSize(); slot++) {
            ItemStack stack = steve.getOpenInventory().getTopInventory().getItem(slot);
            if (stack != null && item.equals(ChatColor.stripColor(stack.getItemMeta().getDisplayName()))) {
                run("Steve click " + slot);
                return;
            }
        }
        throw new AssertionError("No " + item + " in " + title());
    }

    private String title() {
        return ChatColor.stripColor(player("Steve").getOpenInventory().getTitle());
    }

    private boolean said(String text) {
        return server.getOutput().stream().anyMatch(line -> line.contains(text));
    }

    private String tab(String line) {
        run("tab " + line);
        String prefix = "[" + line.split(" ")[0] + " tab] ";
        List<String> answers = server.getOutput().stream().filter(l -> l.startsWith(prefix)).toList();
        return answers.get(answers.size() - 1).substring(prefix.length()).trim();
    }

    private JsonObject ageFile() throws Exception {
        return JsonParser.parseString(Files.readString(new File(folder, "plugins/DradaLor/Server/serverAge.json").toPath()))
                .getAsJsonObject();
    }

    private void edit(String name, Object... values) throws Exception {
        YamlConfiguration yaml = dataFile(name);
        for (int i = 0; i < values.length; i += 2) {
            yaml.set((String) values[i], values[i + 1]);
        }
        yaml.save(new File(folder, "plugins/DradaLor/" + name));
    }
}
