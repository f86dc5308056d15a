package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import me.dradaLor.Data.TowerManager;

class WorldTest extends ServerTestBase {

    /**
     * A pool is built (water, lava in the nether, mossy rim) and saved when a chunk first loads;
     * walking in and out tells the player, and meditating in it doubles the gains of a 100% pool.
     */
    @Test
    void poolsRiseAsPlayersExploreAndBoostMeditation() throws Exception {
        start("cultivation_pools.types.common.spawn_chance", 100.0, "cultivation_pools.types.common.qi_boost_percentage", 100,
                "meditation.update_interval", 1, "meditation.qi_base_gain", 1000);
        run("join Steve", "Steve tp 0.5 65 0.5 world_nether", "Steve tp 0.5 65 0.5 world");
        Player steve = player("Steve");
        assertEquals(2, dataFile("spiritual_pool.yml").getMapList("pools").size());
        double[] pool = pool(0);
        World world = server.getWorld("world");
        int x = (int) pool[0], y = (int) pool[1], z = (int) pool[2];
        assertEquals(Material.WATER, world.getBlockAt(x, y, z).getType());
        assertEquals(Material.MOSSY_STONE_BRICKS, world.getBlockAt(x + 4, y, z).getType());
        double[] nether = pool(1);
        assertEquals(Material.LAVA, server.getWorld("world_nether").getBlockAt((int) nether[0], (int) nether[1], (int) nether[2]).getType());

        run("Steve move " + (x + 20.5) + " 65 " + (z + 0.5));
        long outside = meditationGain();
        // A move is judged from where the player stood, so the step after the one into the pool
        // (and out of it) tells the player.
        run("Steve move " + (x + 0.5) + " " + y + " " + (z + 0.5), "Steve move " + (x + 1.5) + " " + y + " " + (z + 0.5));
        assertTrue(received(steve, message("pool.enter", "type", "COMMON", "boost", "100")));
        long inside = meditationGain();
        assertTrue(received(steve, message("pool.boost_qi", "boost", "100")));
        assertEquals(2 * outside, inside, 1);
        run("Steve move " + (x + 20.5) + " 65 " + (z + 0.5), "Steve move " + (x + 21.5) + " 65 " + (z + 0.5));
        assertTrue(received(steve, message("pool.leave")));
    }

    /**
     * /poolcompass gives an op (no one else) a compass whose right-click names the nearest pool,
     * or says none is within the search radius.
     */
    @Test
    void poolCompassFindsTheNearestPool() throws Exception {
        writePool("world,100.0,65.0,-40.0", "rare");
        start();
        run("join Steve", "Steve /poolcompass");
        Player steve = player("Steve");
        assertTrue(received(steve, message("poolcompass.no_permission")));
        run("op Steve", "Steve /poolcompass");
        run("Steve hold " + steve.getInventory().all(Material.COMPASS).keySet().iterator().next(), "Steve use");
        assertTrue(received(steve, message("pool.compass_found", "x", "100", "y", "65", "z", "-40")));
        run("Steve tp 1200 65 0", "Steve use");
        assertTrue(received(steve, message("pool.compass_not_found")));
    }

    /**
     * Mined diamond ore drops spirit stones (more with Fortune), an admin gives them, and a
     * right-click takes one to start a boost with a boss bar; a second use within the cooldown is
     * refused; the boost survives quit, a restart and join, and a use after the cooldown extends it.
     */
    @Test
    void spiritStonesDropAndBoostCultivation() throws Exception {
        start("spirit_stone.drop_chance", 1.0);
        run("join Steve", "fill world 0 64 2 10 64 2 DIAMOND_ORE", "Steve break 0 64 2");
        Player steve = player("Steve");
        assertTrue(received(steve, "You found a Spirit Stone while mining!"));
        assertEquals(1, stones(steve));
        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pickaxe.getItemMeta();
        meta.addEnchant(Enchantment.FORTUNE, 3, true);
        pickaxe.setItemMeta(meta);
        steve.getInventory().setItem(8, pickaxe);
        run("Steve hold 8");
        for (int x = 1; x <= 10; x++) {
            run("Steve break " + x + " 64 2");
        }
        assertTrue(stones(steve) > 11, "Fortune III over ten ores gives more than ten stones");

        int before = stones(steve);
        run("/ic admin give Steve SpiritStone 3");
        assertEquals(before + 3, stones(steve));
        int slot = steve.getInventory().all(Material.PRISMARINE_CRYSTALS).keySet().iterator().next();
        int stack = steve.getInventory().getItem(slot).getAmount();
        run("Steve hold " + slot, "Steve use");
        assertTrue(received(steve, message("spiritstone.boost", "boost", "25")));
        assertTrue(server.getOutput().stream().anyMatch(l -> l.startsWith("[Steve boss bar] Spirit Stone Boost (+25%)")));
        assertEquals(stack - 1, steve.getInventory().getItem(slot).getAmount());
        run("Steve use");
        String[] wait = message("spiritstone.cooldown", "seconds", "\n").split("\n");
        assertTrue(messages(steve).stream().anyMatch(m -> m.startsWith(wait[0]) && m.endsWith(wait[1])));
        assertEquals(stack - 1, steve.getInventory().getItem(slot).getAmount());

        run("quit Steve");
        server.stop();
        start("spirit_stone.cooldown_duration", 0);
        run("join Steve", "/ic admin give Steve SpiritStone 1");
        steve = player("Steve");
        assertTrue(plugin.getSpiritStoneManager().getRemainingBoostTime(steve) > 4 * 60 * 1000);
        assertTrue(plugin.getSpiritStoneManager().getBossBars().get(steve.getUniqueId()).getPlayers().contains(steve));
        run("Steve hold " + steve.getInventory().all(Material.PRISMARINE_CRYSTALS).keySet().iterator().next(), "Steve use");
        assertTrue(received(steve, message("spiritstone.extension", "minutes", "5")));
        assertEquals(0, stones(steve));
        assertTrue(plugin.getSpiritStoneManager().getRemainingBoostTime(steve) > 9 * 60 * 1000);
    }

    /**
     * A boost that has ended when meditation reads its multiplier, before the once-a-second
     * sweep, takes its boss bar with it.
     */
    @Test
    void boostEndedBeforeTheSweepLeavesNoBossBar() throws Exception {
        start();
        run("join Steve");
        File data = new File(folder, "plugins/DradaLor/PlayerData/" + player("Steve").getUniqueId() + ".yml");
        run("quit Steve");
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("boostRemainingTicks: 0", "boostRemainingTicks: 10"));
        run("join Steve");
        Player steve = player("Steve");
        BossBar bar = plugin.getSpiritStoneManager().getBossBars().get(steve.getUniqueId());
        assertTrue(bar.getPlayers().contains(steve));
        Thread.sleep(600);
        assertEquals(1.0, plugin.getSpiritStoneManager().getBoostMultiplier(steve));
        run("tick 40");
        assertFalse(bar.getPlayers().contains(steve));
    }

    /**
     * Mining: a break that is cancelled (here in a tower) leaves the ore and gives no stone,
     * and a stone that does not fit in a full inventory drops at the player's feet.
     */
    @Test
    void minedStonesNeedABreakThatHappensAndRoomOrDrop() throws Exception {
        new File(folder, "plugins/DradaLor").mkdirs();
        Files.writeString(new File(folder, "plugins/DradaLor/towers.yml").toPath(), "towers:\n- id: t1\n"
                + "  location: world,100.0,64.0,100.0\n  width: 13\n  length: 13\n  floor_height: 6\n  number_of_floors: 3\n");
        start("spirit_stone.drop_chance", 1.0);
        run("join Steve", "fill world 99 64 100 99 64 100 DIAMOND_ORE", "Steve break 99 64 100", "Steve break 99 64 100");
        Player steve = player("Steve");
        World world = server.getWorld("world");
        assertEquals(Material.DIAMOND_ORE, world.getBlockAt(99, 64, 100).getType());
        assertEquals(0, stones(steve));

        for (int slot = 0; slot < steve.getInventory().getSize(); slot++) {
            steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        run("fill world 0 64 2 0 64 2 DIAMOND_ORE", "Steve break 0 64 2");
        assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().isSimilar(plugin.getSpiritStone(1))));
    }

    /**
     * Exploring plains raises an announced tower that resists breaking, placing and explosions;
     * a locked floor pushes back, each floor spawns a named wave, and clearing one drops a stone,
     * unlocks the next floor and places a NEXT FLOOR sign that leads up.
     */
    @Test
    void towersRiseAndAreClimbedFloorByFloor() throws Exception {
        start("cultivation_towers.spawn_chance", 100.0, "tower.spirit_stone_drop.base_chance", 1.0);
        run("join Steve");
        Player steve = player("Steve");
        for (int x = 100; plugin.getTowerManager().getTowers().isEmpty() && x <= 1000; x += 100) {
            run("Steve move " + x + " 65 0.5");
        }
        TowerManager.TowerData tower = plugin.getTowerManager().getTowers().values().iterator().next();
        int x = tower.getLocation().getBlockX(), y = tower.getLocation().getBlockY(), z = tower.getLocation().getBlockZ();
        assertTrue(received(steve, ChatColor.stripColor(message("tower.tower_generated").replace("%x%", "" + x)
                .replace("%y%", "" + y).replace("%z%", "" + z).replace("%world%", "world"))));
        World world = server.getWorld("world");
        assertEquals(Material.GLOWSTONE, world.getBlockAt(x + 6, y + 1, z + 6).getType());

        run("Steve break " + x + " " + (y + 2) + " " + z, "Steve place " + (x + 3) + " " + (y + 2) + " " + (z + 3) + " STONE",
                "explode world " + (x + 6) + " " + (y + 1) + " " + (z + 6));
        assertTrue(received(steve, message("tower.tower_indestructible")));
        assertEquals(Material.STRIPPED_ACACIA_LOG, world.getBlockAt(x, y + 2, z).getType());
        assertTrue(received(steve, message("tower.no_block_placement")));
        assertEquals(Material.AIR, world.getBlockAt(x + 3, y + 2, z + 3).getType());
        assertEquals(Material.GLOWSTONE, world.getBlockAt(x + 6, y + 1, z + 6).getType());

        run("Steve move " + (x + 6.5) + " " + (y + 2) + " " + (z + 5.5));
        assertTrue(received(steve, ChatColor.stripColor(message("tower.enemies_spawned").replace("%floor%", "1"))));
        run("Steve move " + (x + 6.5) + " " + (y + 8) + " " + (z + 6.5));
        assertTrue(received(steve, message("tower.floor_locked")));
        // Pushed back one block against the step.
        assertEquals(new Location(world, x + 6.5, y + 8, z + 5.5), steve.getLocation());
        run("Steve move " + (x + 6.5) + " " + (y + 2) + " " + (z + 5.5));
        String cleared = ChatColor.stripColor(message("tower.floor_completed").replace("%current_floor%", "1").replace("%next_floor%", "2"));
        for (int i = 0; i < 10 && !received(steve, cleared); i++) {
            run("Steve kill");
        }
        assertTrue(received(steve, cleared));
        assertTrue(received(steve, message("tower.spirit_stone_dropped")));
        assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().isSimilar(plugin.getSpiritStone(1))));
        // The sign hangs 2 above floor 1, one left of the middle, 2 in from the back wall.
        Sign sign = (Sign) world.getBlockAt(x + 5, y + 3, z + 11).getState();
        assertEquals("NEXT FLOOR", sign.getLine(0));

        run("Steve use " + (x + 5) + " " + (y + 3) + " " + (z + 11));
        assertTrue(received(steve, ChatColor.stripColor(message("tower.teleported_to_floor").replace("%floor%", "2"))));
        assertEquals(y + 7, steve.getLocation().getBlockY());
        run("Steve move " + (x + 6.5) + " " + (y + 8) + " " + (z + 1.5));
        assertTrue(received(steve, ChatColor.stripColor(message("tower.enemies_spawned").replace("%floor%", "2"))));
        LivingEntity mob = mobs().get(0);
        String realm = ChatColor.stripColor(mob.getCustomName()).split("Realm: ")[1];
        run("Steve hit 5");
        LivingEntity hit = mobs().stream().filter(m -> m.getHealth() < m.getMaxHealth()).findFirst().orElseThrow();
        // The tag shows the health the hit left.
        assertEquals(ChatColor.stripColor(message("tower.mob_nametag").replace("%realm%", realm)
                .replace("%health%", String.format("%.1f", hit.getHealth()))), ChatColor.stripColor(hit.getCustomName()));
        // A tower mob that kills the player names itself in the death message.
        steve.damage(steve.getHealth(), hit);
        assertTrue(server.getOutput().contains("[Broadcast] Steve was slain by Tower Monster"));
    }

    /**
     * PoolManager's boost: a pool's qi_boost_percentage P gives 1 + P/100 within the pool radius
     * (5 blocks, edge included), 1.0 one step further and at the same spot in another world.
     */
    @Test
    void poolBoostHoldsWithinTheRadiusOnly() throws Exception {
        writePool("world,100.0,65.0,100.0", "legendary");
        start("cultivation_pools.types.legendary.qi_boost_percentage", 150);
        run("join Steve", "Steve move 105 65 100", "tick 20");
        Player steve = player("Steve");
        assertEquals(2.5, plugin.getPoolManager().getPoolBoostMultiplier(steve));
        run("Steve move 105 65 101", "tick 20");
        assertEquals(1.0, plugin.getPoolManager().getPoolBoostMultiplier(steve));
        run("Steve move 100 65 100", "tick 20", "Steve tp 100 65 100 world_nether", "tick 20");
        assertEquals(1.0, plugin.getPoolManager().getPoolBoostMultiplier(steve));
    }

    /**
     * TowerManager's bounds and floors: the box runs from 2 blocks before the tower's corner to 2
     * past its 13 blocks and floors (so its margin is protected, also from an explosion outside),
     * and floors of 6 blocks are numbered from 1 at the tower's base.
     */
    @Test
    void towerBoxHasATwoBlockMarginAndSixBlockFloors() throws Exception {
        new File(folder, "plugins/DradaLor").mkdirs();
        Files.writeString(new File(folder, "plugins/DradaLor/towers.yml").toPath(), "towers:\n- id: t1\n"
                + "  location: world,100.0,64.0,100.0\n  width: 13\n  length: 13\n  floor_height: 6\n  number_of_floors: 3\n");
        start();
        TowerManager towers = plugin.getTowerManager();
        TowerManager.TowerData tower = towers.getTowerById("t1");
        World world = server.getWorld("world");
        for (int[] in : new int[][] {{98, 62, 98}, {114, 83, 114}}) {
            assertEquals(tower, towers.getTowerAtLocation(new Location(world, in[0], in[1], in[2])));
        }
        for (int[] out : new int[][] {{97, 70, 100}, {115, 70, 100}, {100, 70, 97}, {100, 70, 115}, {100, 61, 100}, {100, 84, 100}}) {
            assertNull(towers.getTowerAtLocation(new Location(world, out[0], out[1], out[2])));
        }
        assertNull(towers.getTowerAtLocation(new Location(server.getWorld("world_nether"), 100, 70, 100)));
        assertEquals(1, towers.getFloorNumber(new Location(world, 100, 64, 100), tower));
        assertEquals(1, towers.getFloorNumber(new Location(world, 100, 69, 100), tower));
        assertEquals(2, towers.getFloorNumber(new Location(world, 100, 70, 100), tower));

        run("join Steve", "explode world 96 64 106");
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(98, 64, 106).getType());
        assertEquals(Material.AIR, world.getBlockAt(97, 64, 106).getType());
    }

    /**
     * Tower sites: exploring raises no tower outside plains, nor within 50 blocks of a player (here
     * two players cover every site a step to x -300 can roll).
     */
    @Test
    void noTowerRisesOutsidePlainsOrNearPlayers() throws Exception {
        start("cultivation_towers.spawn_chance", 100.0);
        run("biome world 200 -100 400 100 DESERT", "join Steve", "Steve move 300 65 0.5");
        assertTrue(server.getOutput().stream().anyMatch(l -> l.contains("Not in plains biome")));
        run("join Alex", "join Bob", "Alex tp -296 65 -12", "Bob tp -296 65 28", "Steve move -300 65 0.5");
        assertTrue(server.getOutput().stream().anyMatch(l -> l.contains("Too close to player")));
        assertTrue(plugin.getTowerManager().getTowers().isEmpty());
    }

    /**
     * Qi gained by one meditation grant: meditates until the first grant, then reads the next one.
     */
    private long meditationGain() {
        Player steve = player("Steve");
        run("Steve /ability meditation", "tick 80");
        long qi = plugin.getQiManager().getQi(steve);
        run("tick 20");
        long gain = plugin.getQiManager().getQi(steve) - qi;
        run("Steve /ability meditation");
        return gain;
    }

    private double[] pool(int index) {
        List<Map<?, ?>> pools = dataFile("spiritual_pool.yml").getMapList("pools");
        String[] parts = ((String) pools.get(index).get("location")).split(",");
        return new double[] {Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
    }

    private void writePool(String location, String rarity) throws Exception {
        File file = new File(folder, "plugins/DradaLor/spiritual_pool.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "pools:\n- location: " + location + "\n  rarity: " + rarity + "\n");
    }

    private int stones(Player player) {
        return player.getInventory().all(Material.PRISMARINE_CRYSTALS).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    private List<LivingEntity> mobs() {
        return server.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand) && !e.isDead())
                .map(e -> (LivingEntity) e).toList();
    }
}
