package me.dradaLor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with DradaLor in a fresh folder for each test and stops it after.
 * Pools and towers are switched off in config.yml unless a test sets their chances, so random
 * terrain does not change what a test reads.
 */
abstract class ServerTestBase {
    @TempDir
    File folder;
    StandInServer server;
    DradaLor plugin;

    /**
     * Writes the settings into plugins/DradaLor/config.yml, as an admin would, then starts.
     */
    StandInServer start(Object... settings) throws IOException {
        File config = new File(folder, "plugins/DradaLor/config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        yaml.set("cultivation_towers.spawn_chance", 0.0);
        for (String type : yaml.getConfigurationSection("cultivation_pools.types").getKeys(false)) {
            yaml.set("cultivation_pools.types." + type + ".spawn_chance", 0.0);
        }
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(config);
        server = StandInServer.start(folder, null);
        plugin = (DradaLor) server.getPluginManager().getPlugin("DradaLor");
        return server;
    }

    /**
     * Runs console lines, one action and one tick each.
     */
    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /**
     * What the player was sent, colour codes removed.
     */
    static List<String> messages(Player player) {
        return player.getMessages().stream().map(ChatColor::stripColor).collect(Collectors.toList());
    }

    static boolean received(Player player, String text) {
        return messages(player).stream().anyMatch(m -> m.contains(text));
    }

    /**
     * The text the plug-in sends for a key of messages.yml; a key the file lacks fails the test.
     */
    String message(String key, String... placeholders) {
        assertTrue(dataFile("messages.yml").contains(key), "messages.yml has no " + key);
        Map<String, String> values = me.dradaLor.Data.MessageManager.createPlaceholders(placeholders);
        return ChatColor.stripColor(plugin.getMessageManager().getMessage(key, values));
    }

    YamlConfiguration dataFile(String path) {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/DradaLor/" + path));
    }

    /**
     * A listener or task that throws fails the test that set it off.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
            assertTrue(server.getOutput().stream().noneMatch(l -> l.contains("Could not pass event") || l.contains("generated an exception")),
                    () -> String.join("\n", server.getOutput()));
        }
    }
}
