package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * Meditation, breakthrough and the Qi abilities (fly, walk on water, Qi infusion), with the
 * rules they rest on: breakthrough costs and caps, the double_breakthrough cap and the number
 * format of the action bar.
 */
class CultivationTest extends ServerTestBase {

    /**
     * /ability meditation seats Steve on an invisible stand; each interval Qi and Exp grow by
     * root (Earth ×2), realm (1.5^1), server age (×10) and spirit stone (×1.25); moving,
     * teleporting and leaving the seat are refused; disable ends it and the stand goes.
     */
    @Test
    void meditationGrowsQiAndHoldsThePlayer() throws Exception {
        start("meditation.update_interval", 1, "spirit_stone.boost_percentage", 1.25);
        seed("Steve", "Qi Gathering", 1, 0, 0, 100000);
        run("join Steve", "/ic admin serverage set 5", "/ic admin give Steve SpiritStone 1", "Steve use",
                "Steve /ability meditation");
        Player steve = player("Steve");
        assertTrue(received(steve, message("meditation.activated")));
        ArmorStand stand = assertInstanceOf(ArmorStand.class, steve.getVehicle());
        assertFalse(stand.isVisible());

        run("tick 60");
        // 10 × 2 × 1.5 = 30 granted, × 10 × 1.25 stored.
        assertEquals(375, stat(steve, "qi"));
        assertEquals(375, stat(steve, "exp"));
        assertTrue(received(steve, message("meditation.gains", "qi", "30", "qi_boost", "345", "exp", "30",
                "exp_boost", "345")));
        run("tick 20");
        assertEquals(750, stat(steve, "qi"));

        run("Steve move 3.5 65 0.5", "Steve tp 10 65 10", "Steve sneak");
        assertTrue(received(steve, message("meditation.no_movement")));
        assertTrue(received(steve, message("meditation.no_teleport")));
        assertTrue(received(steve, message("meditation.no_dismount")));
        assertEquals(0.5, steve.getLocation().getX());
        assertSame(stand, steve.getVehicle());

        run("Steve /ability meditation disable");
        long qi = stat(steve, "qi");
        run("tick 60");
        assertTrue(received(steve, message("meditation.deactivated")));
        assertTrue(stand.isDead());
        assertEquals(qi, stat(steve, "qi"));
        assertFalse(plugin.getQiManager().isMeditating(steve));
    }

    /**
     * A Mortal with full Qi and Exp breaks through to Qi Gathering, paying the old caps and
     * gaining the realm's health; short of Exp he is then told how much is missing.
     */
    @Test
    void breakthroughReachesTheNextRealm() throws Exception {
        start();
        run("join Steve", "/ic admin qi set Steve 130", "/ic admin exp set Steve 120", "Steve /breakthrough");
        Player steve = player("Steve");
        assertTrue(received(steve, message("breakthrough.success", "realm", "Qi Gathering")));
        assertEquals("Qi Gathering", level(steve, "realm"));
        assertEquals("1", level(steve, "stage"));
        assertEquals(30, stat(steve, "qi"));
        assertEquals(20, stat(steve, "exp"));
        assertEquals(150, stat(steve, "maxQi"));
        assertEquals(150, stat(steve, "maxExp"));
        assertEquals(24.0, steve.getMaxHealth());

        run("Steve /breakthrough");
        assertTrue(received(steve, message("breakthrough.insufficient_exp", "exp", "130")));
        assertEquals("Qi Gathering", level(steve, "realm"));
    }

    /**
     * Breakthrough rule: below the last stage the stage rises, the cap grows ×1.5, the old caps
     * are taken from Qi and Exp and the stage's health is added; reaching the last stage the cap
     * grows ×breakthrough.multiplier; Qi short of the cap is refused with the missing amount.
     */
    @Test
    void breakthroughCostsAndCaps() throws Exception {
        start("breakthrough.multiplier", 3.0);
        seed("Steve", "Qi Gathering", 1, 1200, 1100, 1000);
        seed("Alex", "Qi Gathering", 8, 2000, 2000, 2000);
        seed("Bob", "Qi Gathering", 1, 400, 1000, 1000);
        run("join Steve", "join Alex", "join Bob", "Steve /breakthrough", "Alex /breakthrough", "Bob /breakthrough");
        Player steve = player("Steve");
        Player alex = player("Alex");
        Player bob = player("Bob");

        assertEquals("2", level(steve, "stage"));
        assertEquals(1500, stat(steve, "maxQi"));
        assertEquals(1500, stat(steve, "maxExp"));
        assertEquals(200, stat(steve, "qi"));
        assertEquals(100, stat(steve, "exp"));
        assertEquals(22.0, steve.getMaxHealth());

        assertEquals("9", level(alex, "stage"));
        assertEquals(6000, stat(alex, "maxQi"));
        assertEquals("Qi Gathering", level(alex, "realm"));

        assertTrue(received(bob, message("breakthrough.insufficient_qi", "qi", "600")));
        assertEquals("1", level(bob, "stage"));
        assertEquals(400, stat(bob, "qi"));
        assertEquals(1000, stat(bob, "maxQi"));
    }

    /**
     * At a realm's end: Golden Core's tribulation strikes lightning for
     * breakthrough.tribulation_duration seconds before the realm changes; a death during it fails
     * with tribulation_failed and Qi and Exp are lost, and neither a logout nor a second
     * /breakthrough passes it; at the top realm max_realm is sent.
     */
    @Test
    void tribulationAndTheTopRealm() throws Exception {
        start("breakthrough.tribulation_duration", 2);
        seed("Steve", "Foundation", 9, 1000, 1000, 1000);
        seed("Alex", "Foundation", 9, 1500, 1500, 1000);
        seed("Bob", "Mahayana", 9, 1000, 1000, 1000);
        run("join Steve", "join Alex", "join Bob", "Steve /breakthrough", "Alex /breakthrough");
        Player steve = player("Steve");
        Player alex = player("Alex");
        assertEquals("Foundation", level(steve, "realm"));
        assertTrue(server.getOutput().stream().anyMatch(l -> l.contains("lightning strikes")));

        run("Alex damage 100", "tick 60", "Bob /breakthrough");
        assertEquals("Golden Core", level(steve, "realm"));
        assertTrue(received(steve, message("breakthrough.success", "realm", "Golden Core")));
        assertEquals(1500, stat(steve, "maxQi"));

        assertTrue(received(alex, message("breakthrough.tribulation_failed", "realm", "Golden Core")));
        assertFalse(received(alex, message("breakthrough.success", "realm", "Golden Core")));
        assertEquals("Foundation", level(alex, "realm"));
        assertEquals(0, stat(alex, "qi"));
        assertEquals(0, stat(alex, "exp"));

        assertTrue(received(player("Bob"), message("breakthrough.max_realm")));
        assertEquals("Mahayana", level(player("Bob"), "realm"));

        // Logging out during the strikes, or typing /breakthrough again, does not pass them.
        seed("Eve", "Foundation", 9, 1000, 1000, 1000);
        seed("Dan", "Foundation", 9, 5000, 5000, 1000);
        run("join Eve", "join Dan", "Eve /breakthrough", "Dan /breakthrough", "Dan /breakthrough");
        Player eve = player("Eve");
        run("quit Eve", "Dan damage 100", "tick 60");
        assertEquals("Foundation", level(eve, "realm"));
        assertEquals("Foundation", level(player("Dan"), "realm"));
    }

    /**
     * QiManager rule: in double_breakthrough mode meditation stores at most twice the caps and
     * then ends itself; in unlimited mode the same gains pass that limit.
     */
    @Test
    void doubleBreakthroughCapsMeditation() throws Exception {
        Object[] gains = {"meditation.update_interval", 1, "meditation.qi_base_gain", 150, "meditation.exp_base_gain", 150};
        start(with(gains, "double_breakthrough"));
        seed("Steve", "Mortal", 1, 0, 0, 100);
        run("join Steve", "Steve /ability meditation", "tick 120");
        Player steve = player("Steve");
        assertEquals(200, stat(steve, "qi"));
        assertEquals(200, stat(steve, "exp"));
        assertFalse(plugin.getQiManager().isMeditating(steve));
        assertTrue(received(steve, message("meditation.deactivated")));

        server.stop();
        start(with(gains, "unlimited"));
        run("join Steve", "Steve /ability meditation", "tick 100");
        assertTrue(stat(player("Steve"), "qi") > 200);
        assertTrue(stat(player("Steve"), "exp") > 200);
    }

    /**
     * An op's /ability fly turns flight on, costs 10 Qi a second while flying and turns
     * flight off once Qi is below 10.
     */
    @Test
    void flyDrainsQi() throws Exception {
        start();
        run("op Steve", "join Steve", "/ic admin qi set Steve 35", "Steve /ability fly");
        Player steve = player("Steve");
        assertTrue(received(steve, message("fly.activated")));
        assertTrue(steve.isFlying());
        assertEquals(25, stat(steve, "qi"));
        run("tick 20");
        assertEquals(15, stat(steve, "qi"));
        run("tick 40");
        assertEquals(5, stat(steve, "qi"));
        assertFalse(steve.isFlying());
        assertFalse(steve.getAllowFlight());
        assertTrue(received(steve, message("fly.deactivated")));
    }

    /**
     * Qi Gathering grants walk on water; the water under Steve becomes a 3x3 barrier
     * platform that follows him, Qi drains while he stands on it, and the water comes back when
     * he leaves it; another walker's moves and stop leave Steve's platform standing.
     */
    @Test
    void walkOnWaterBuildsAFollowingPlatform() throws Exception {
        start();
        seed("Steve", "Qi Gathering", 1, 100, 0, 1000);
        run("fill world -5 64 -5 5 64 5 WATER", "join Steve", "Steve /ability walkonwater", "Steve move 2.5 65 0.5");
        Player steve = player("Steve");
        World world = steve.getWorld();
        assertTrue(received(steve, message("walkOnWater.activated")));
        for (int x = 1; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                assertEquals(Material.BARRIER, world.getBlockAt(x, 64, z).getType(), x + " " + z);
            }
        }
        assertEquals(Material.WATER, world.getBlockAt(0, 64, 0).getType());

        run("Steve move 4.5 65 0.5", "tick 80");
        assertEquals(Material.WATER, world.getBlockAt(1, 64, 0).getType());
        assertEquals(Material.BARRIER, world.getBlockAt(5, 64, 1).getType());
        assertTrue(stat(steve, "qi") < 100);

        run("Steve move 8.5 65 0.5", "Steve /ability walkonwater disable");
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                assertEquals(Material.WATER, world.getBlockAt(x, 64, z).getType(), x + " " + z);
            }
        }
        assertTrue(received(steve, message("walkOnWater.deactivated")));

        // Another walker's move and stop leave Steve's platform under him.
        seed("Alex", "Qi Gathering", 1, 100, 0, 1000);
        run("Steve /ability walkonwater", "Steve move -3.5 65 -3.5", "join Alex", "Alex /ability walkonwater",
                "Alex move 3.5 65 3.5");
        assertEquals(Material.BARRIER, world.getBlockAt(-4, 64, -4).getType());
        run("Alex /ability walkonwater disable");
        assertEquals(Material.BARRIER, world.getBlockAt(-4, 64, -4).getType());
        assertEquals(Material.WATER, world.getBlockAt(3, 64, 3).getType());
    }

    /**
     * With 2500 Qi an op's /ability qiinfusion gives Strength II and Resistance I, costs
     * 1000 Qi a second, and ends, taking the effects, once Qi is below 1000.
     */
    @Test
    void qiInfusionStrengthensAndDrains() throws Exception {
        start();
        run("op Steve", "join Steve", "/ic admin qi set Steve 2500", "Steve /ability qiinfusion");
        Player steve = player("Steve");
        assertTrue(received(steve, message("qiInfusion.activated")));
        assertEquals(1, effect(steve, PotionEffectType.STRENGTH).getAmplifier());
        assertEquals(0, effect(steve, PotionEffectType.RESISTANCE).getAmplifier());
        assertEquals(1500, stat(steve, "qi"));
        run("tick 40");
        assertEquals(500, stat(steve, "qi"));
        assertTrue(steve.getActivePotionEffects().isEmpty());
        assertTrue(received(steve, message("qiInfusion.deactivated")));
    }

    /**
     * Ability refusals a job rests on: a Mortal may not fly, infuse or walk on water; an op needs
     * 1000 Qi to infuse; meditation needs the ground.
     */
    @Test
    void abilitiesRefuseWithoutPermissionQiOrGround() throws Exception {
        start();
        run("join Steve", "Steve /ability fly", "Steve /ability qiinfusion", "Steve /ability walkonwater");
        Player steve = player("Steve");
        assertTrue(received(steve, message("fly.no_permission")));
        assertTrue(received(steve, message("qiInfusion.no_permission")));
        assertTrue(received(steve, message("walkOnWater.no_permission")));
        assertFalse(steve.isFlying());

        run("op Alex", "join Alex", "/ic admin qi set Alex 999", "Alex /ability qiinfusion", "Alex /ability fly",
                "Alex /ability meditation");
        Player alex = player("Alex");
        assertTrue(received(alex, message("qiInfusion.insufficient_qi")));
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertTrue(received(alex, message("meditation.must_be_on_ground")));
        assertFalse(plugin.getQiManager().isMeditating(alex));
        assertEquals(null, alex.getVehicle());
    }

    /**
     * NumberFormatter rule as the action bar shows it: two decimals below 10 (1.50k), one below
     * 100 with ".0" dropped (25k, 12.5k), none from 100 (123k, 100).
     */
    @Test
    void actionBarShortensNumbers() throws Exception {
        start();
        run("join Steve", "/ic admin qi set Steve 1500", "/ic admin exp set Steve 25000", "tick 20");
        Player steve = player("Steve");
        assertTrue(bar(steve).startsWith("Qi: 1.50k/100 - Exp: 25k/100 - "), bar(steve));
        run("/ic admin qi set Steve 12500", "/ic admin exp set Steve 123456", "tick 20");
        assertTrue(bar(steve).startsWith("Qi: 12.5k/100 - Exp: 123k/100 - "), bar(steve));
    }

    /**
     * Writes NAME's player file before the join, as a returning player's data (Earth Root).
     */
    private void seed(String name, String realm, int stage, long qi, long exp, long cap) throws IOException {
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(id + ".name", name);
        yaml.set(id + ".Stats.qi", qi);
        yaml.set(id + ".Stats.exp", exp);
        yaml.set(id + ".Stats.maxQi", cap);
        yaml.set(id + ".Stats.maxExp", cap);
        yaml.set(id + ".Stats.health", 20.0);
        yaml.set(id + ".Stats.maxHealth", 20.0);
        yaml.set(id + ".Stats.spiritual_root", "Earth Root");
        yaml.set(id + ".Levels.realm", realm);
        yaml.set(id + ".Levels.stage", stage);
        yaml.set(id + ".Flags.hasReceivedBook", true);
        yaml.save(new File(folder, "plugins/DradaLor/PlayerData/" + id + ".yml"));
    }

    private static Object[] with(Object[] settings, String mode) {
        Object[] all = java.util.Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "meditation.accumulation_limit_mode";
        all[settings.length + 1] = mode;
        return all;
    }

    private long stat(Player player, String key) {
        return dataFile("PlayerData/" + player.getUniqueId() + ".yml").getLong(player.getUniqueId() + ".Stats." + key);
    }

    private String level(Player player, String key) {
        return dataFile("PlayerData/" + player.getUniqueId() + ".yml").getString(player.getUniqueId() + ".Levels." + key);
    }

    private static PotionEffect effect(Player player, PotionEffectType type) {
        return player.getActivePotionEffects().stream().filter(e -> e.getType().equals(type)).findFirst().orElseThrow();
    }

    private static String bar(Player player) {
        return ChatColor.stripColor(player.getActionBar());
    }
}
