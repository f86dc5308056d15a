package me.dradaLor.Data;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.dradaLor.DradaLor;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads player-facing texts from messages.yml in the data folder, looked up by dotted key. '&'
 * colour codes are translated, and {name} placeholders can be filled from a map.
 */
public class MessageManager {
    private final File messagesFile;
    private FileConfiguration messagesConfig;

    public MessageManager(DradaLor plugin) {
        // ConfigManager is built first and has already copied messages.yml out of the jar.
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        reloadMessages();
    }

    /**
     * Re-reads messages.yml from disk. A missing file gives an empty configuration, so every key
     * then returns its fallback.
     */
    public void reloadMessages() {
        this.messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * A missing key returns a visible fallback rather than null, so callers can chain .replace on
     * the result.
     */
    public String getMessage(String key) {
        String text = messagesConfig.getString(key);
        if (text == null) {
            return "Missing message: " + key;
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Colour codes are translated before the values go in, so text from players (chat, names) is
     * never turned into colours. A null value is written as "null" instead of throwing.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        if (placeholders == null) {
            return message;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return message;
    }

    /**
     * Builds a map from alternating key, value arguments: ("player", "Steve", "amount", "5"). A
     * trailing key without a value is ignored.
     */
    public static Map<String, String> createPlaceholders(String... keysAndValues) {
        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            placeholders.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return placeholders;
    }
}
