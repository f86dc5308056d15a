package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SectTest extends ServerTestBase {

    /**
     * An op founds a sect, sects.yml holds it, info shows leader, date and members, list
     * names it, and disband removes it from sects.yml.
     */
    @Test
    void foundsInspectsAndDisbandsASect() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve /sect create Azure Cloud", "Steve /sect info", "Steve /sect list");
        Player steve = player("Steve");
        assertTrue(received(steve, message("sect.create.success", "name", "Azure Cloud")));
        YamlConfiguration sects = dataFile("sects.yml");
        assertEquals("Azure Cloud", sects.getString("sects.azure cloud.name"));
        assertEquals(uuid("Steve"), sects.getString("sects.azure cloud.leader"));
        assertEquals("LEADER", sects.getString("sects.azure cloud.members." + uuid("Steve")));
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(sects.getLong("sects.azure cloud.created")));
        assertTrue(received(steve, message("sect.info.header", "name", "Azure Cloud")));
        assertTrue(received(steve, message("sect.info.created", "date", date)));
        assertTrue(received(steve, message("sect.info.leader", "leader", "Steve")));
        assertTrue(received(steve, message("sect.info.members", "count", "1")));
        assertTrue(received(steve, "- Steve ("));
        assertTrue(received(steve, message("sect.list.format", "name", "Azure Cloud", "count", "1")));

        run("Steve /sect disband");
        assertTrue(received(steve, message("sect.disband.success")));
        assertFalse(dataFile("sects.yml").contains("sects.azure cloud"));
    }

    /**
     * A join request reaches the leader, accepting makes the player an Outer Disciple and
     * tells the members; an invite is accepted by sect name, by the invited player alone; a player
     * cannot accept their own request; a denied player is told and stays out; a member leaves.
     * The members and their names outlast a restart.
     */
    @Test
    void joinsAcceptsInvitesDeniesAndLeaves() throws Exception {
        start();
        run("join Steve", "join Alex", "join Bob", "join Carl", "op Steve", "Steve /sect create Azure",
                "Alex /sect join Azure", "Steve /sect accept Alex");
        Player steve = player("Steve");
        Player alex = player("Alex");
        assertTrue(received(alex, message("sect.join.request_sent", "name", "Azure")));
        assertTrue(received(steve, message("sect.join.request_received", "player", "Alex")));
        assertEquals("OUTER_DISCIPLE", rank("Alex"));
        assertTrue(received(steve, message("sect.join.broadcast", "player", "Alex")));

        run("Steve /sect invite Bob", "Steve /sect accept Bob", "Bob /sect accept Azure");
        assertTrue(received(player("Bob"), message("sect.join.success", "name", "Azure")));
        assertEquals("OUTER_DISCIPLE", rank("Bob"));
        assertTrue(received(alex, message("sect.join.broadcast", "player", "Bob")));

        run("Carl /sect join Azure", "Carl /sect accept Azure", "Steve /sect deny Carl", "Steve /sect accept Carl", "Alex /sect leave");
        assertNull(rank("Carl"));
        assertTrue(received(alex, message("sect.leave.success")));
        assertNull(rank("Alex"));
        // The sect is named by its key, the lowercased name.
        assertTrue(received(alex, message("sect.join.request_accepted", "name", "azure")));
        assertTrue(received(player("Carl"), message("sect.join.request_denied", "name", "azure")));
        assertTrue(received(player("Bob"), message("sect.invite.target_success", "player", "Bob", "name", "azure")));

        // After a restart a member still sees the leader, who is offline, by name.
        server.stop();
        start();
        run("join Bob", "Bob /sect info");
        assertTrue(received(player("Bob"), message("sect.info.leader", "leader", "Steve")));
    }

    /**
     * The leader promotes a member Outer to Inner to Core to Elder and demotes back, each step
     * stored and told; passing the leadership makes the target leader and the old leader Elder.
     */
    @Test
    void promotesDemotesAndPassesLeadership() throws Exception {
        seedSect();
        start();
        run("join Steve", "join Bob", "op Steve");
        String[] up = {"INNER_DISCIPLE", "CORE_DISCIPLE", "ELDER"};
        String[] upNames = {"Inner Disciple", "Core Disciple", "Elder"};
        for (int i = 0; i < 3; i++) {
            run("Steve /sect promote Bob");
            assertEquals(up[i], rank("Bob"));
            assertTrue(received(player("Bob"), message("sect.promote.target_success", "player", "Bob", "rank", upNames[i])));
        }
        String[] down = {"CORE_DISCIPLE", "INNER_DISCIPLE", "OUTER_DISCIPLE"};
        for (String expected : down) {
            run("Steve /sect demote Bob");
            assertEquals(expected, rank("Bob"));
        }
        assertTrue(received(player("Steve"), message("sect.demote.success", "player", "Bob", "rank", "Outer Disciple")));

        run("Steve /sect leader Bob");
        assertTrue(received(player("Bob"), message("sect.leader.target_success")));
        assertEquals(uuid("Bob"), dataFile("sects.yml").getString("sects.azure.leader"));
        assertEquals("LEADER", rank("Bob"));
        assertEquals("ELDER", rank("Steve"));
    }

    /**
     * Sect chat reaches every online member in sect.chat.format, and not an outsider.
     */
    @Test
    void sectChatReachesMembersOnly() throws Exception {
        seedSect();
        start();
        run("join Steve", "join Alex", "join Bob", "join Carl", "Bob /sect chat hold the gate");
        String line = message("sect.chat.format", "player", "Bob", "message", "hold the gate");
        for (String member : new String[] {"Steve", "Alex", "Bob"}) {
            assertTrue(received(player(member), line), member);
        }
        assertFalse(received(player("Carl"), "hold the gate"));
    }

    /**
     * Rank steps: no promotion past Elder, no demotion below Outer, nobody but the leader (even an
     * op Elder) promotes or demotes; the leader cannot leave.
     */
    @Test
    void rankStepsStopAtTheEndsAndBelongToTheLeader() throws Exception {
        seedSect();
        start();
        run("join Steve", "join Alex", "join Bob", "join Dan", "op Steve", "op Alex",
                "Steve /sect promote Alex", "Steve /sect demote Bob", "Alex /sect promote Bob", "Alex /sect demote Dan",
                "Steve /sect leave");
        assertEquals("ELDER", rank("Alex"));
        assertEquals("OUTER_DISCIPLE", rank("Bob"));
        assertEquals("INNER_DISCIPLE", rank("Dan"));
        assertTrue(received(player("Steve"), message("sect.promote.error")));
        assertTrue(received(player("Steve"), message("sect.demote.error")));
        assertTrue(received(player("Alex"), message("sect.promote.error")));
        assertTrue(received(player("Alex"), message("sect.demote.error")));
        assertTrue(received(player("Steve"), message("sect.leave.error")));
        assertEquals("LEADER", rank("Steve"));
        assertEquals(uuid("Steve"), dataFile("sects.yml").getString("sects.azure.leader"));
    }

    /**
     * Join requests reach the leader and Elders but not disciples; an Elder may accept one, a
     * disciple may not; a member cannot ask to join again; a request expires after five minutes
     * and may then be made again.
     */
    @Test
    void requestsGoToLeaderAndEldersWhoAccept() throws Exception {
        seedSect();
        start();
        run("join Steve", "join Alex", "join Bob", "join Carl", "Carl /sect join azure", "Bob /sect accept Carl");
        String request = message("sect.join.request_received", "player", "Carl");
        assertTrue(received(player("Steve"), request));
        assertTrue(received(player("Alex"), request));
        assertFalse(received(player("Bob"), request));
        assertTrue(received(player("Bob"), message("sect.join.no_pending_request")));
        assertNull(rank("Carl"));

        run("Alex /sect accept Carl", "Bob /sect join Azure");
        assertEquals("OUTER_DISCIPLE", rank("Carl"));
        assertTrue(received(player("Bob"), message("sect.join.error")));

        // A request older than five minutes has expired.
        run("join Eve", "Eve /sect join Azure");
        plugin.getSectManager().getPendingRequests(player("Eve")).put("azure", System.currentTimeMillis() - 301_000);
        run("Steve /sect accept Eve");
        assertNull(rank("Eve"));
        assertTrue(received(player("Steve"), message("sect.join.no_pending_request")));
        plugin.getSectManager().getPendingRequests(player("Eve")).put("azure", System.currentTimeMillis() - 301_000);
        run("Eve /sect join Azure", "Steve /sect accept Eve");
        assertEquals("OUTER_DISCIPLE", rank("Eve"));
    }

    /**
     * Error paths: create without op below Foundation, manage commands without op, create with no
     * name, a taken name (any case) or a name with a dot, unknown players, info and chat outside a
     * sect.
     */
    @Test
    void refusesBadSectCommands() throws Exception {
        seedSect();
        start();
        run("join Steve", "join Carl", "join Eve", "op Steve", "op Eve",
                "Carl /sect create Lotus", "Carl /sect promote Steve", "Eve /sect create",
                "Eve /sect create AZURE", "Eve /sect create Lotus.Pond", "Carl /sect info", "Carl /sect chat anyone there");
        List<String> carl = messages(player("Carl"));
        assertEquals(List.of(message("sect.error.no_permission"), message("sect.error.no_permission"),
                message("sect.error.not_in_sect"), message("sect.chat.error")), carl.subList(carl.size() - 4, carl.size()));
        assertTrue(received(player("Eve"), message("sect.create.usage")));
        assertTrue(received(player("Eve"), message("sect.error.sect_exists")));
        assertTrue(received(player("Eve"), message("sect.create.error")));
        assertFalse(received(player("Steve"), "anyone there"));
        assertEquals(1, dataFile("sects.yml").getConfigurationSection("sects").getKeys(false).size());

        for (String verb : new String[] {"promote", "demote", "leader", "invite", "deny"}) {
            run("Steve /sect " + verb + " Nobody");
        }
        assertEquals(5, messages(player("Steve")).stream().filter(m -> m.equals(message("sect.error.player_not_found"))).count());
    }

    /**
     * Writes sects.yml before start: sect Azure led by Steve, Alex an Elder, Bob an Outer and Dan an
     * Inner Disciple.
     */
    private void seedSect() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("sects.azure.name", "Azure");
        yaml.set("sects.azure.leader", uuid("Steve"));
        yaml.set("sects.azure.created", 0L);
        yaml.set("sects.azure.members." + uuid("Steve"), "LEADER");
        yaml.set("sects.azure.members." + uuid("Alex"), "ELDER");
        yaml.set("sects.azure.members." + uuid("Bob"), "OUTER_DISCIPLE");
        yaml.set("sects.azure.members." + uuid("Dan"), "INNER_DISCIPLE");
        File file = new File(folder, "plugins/DradaLor/sects.yml");
        file.getParentFile().mkdirs();
        yaml.save(file);
    }

    private String rank(String name) {
        return dataFile("sects.yml").getString("sects.azure.members." + uuid(name));
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
