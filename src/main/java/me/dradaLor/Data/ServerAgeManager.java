/*
 * Tracks a server-wide age counter that cycles through three named phases, and turns the current
 * phase into a qi multiplier. The constructor reads thresholds and the tick interval from config,
 * loads both counters from Server/serverAge.json, then sets the phase. Each change to the age
 * writes the file and recomputes the phase. serverAge counts within one cycle and determinePhase
 * wraps it to zero, while totalServerAge keeps counting across cycles. incrementAge does not
 * schedule itself; getAgeIncrementInterval exposes its period in ticks.
 */
package me.dradaLor.Data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import me.dradaLor.DradaLor;

import org.bukkit.configuration.file.FileConfiguration;

public class ServerAgeManager {

    private final DradaLor plugin;
    private int serverAge;
    private int totalServerAge;
    private String currentPhase;
    private final long AGE_INCREMENT_INTERVAL;
    private final int GROWING_PHASE_MAX_AGE;
    private final int GOLDEN_AGE_MAX_AGE;
    public final int DHARMA_ENDING_MAX_AGE;
    private final double QI_INCREASE_PER_AGE;

    public ServerAgeManager(DradaLor plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        int intervalHours = config.getInt("server_age.increment_interval_hours", 10);
        // Hours become server ticks at 20 per second, so the default 10 hours gives 10 * 3600 * 20
        // = 720000 ticks.
        this.AGE_INCREMENT_INTERVAL = intervalHours * 60 * 60 * 20L;
        this.GROWING_PHASE_MAX_AGE = config.getInt("server_age.growing_phase_max_age", 30);
        this.GOLDEN_AGE_MAX_AGE = config.getInt("server_age.golden_age_max_age", 60);
        this.DHARMA_ENDING_MAX_AGE = config.getInt("server_age.dharma_ending_max_age", 90);
        this.QI_INCREASE_PER_AGE = config.getDouble("server_age.qi_increase_per_age", 2.0) / 100.0;
        // Loading must come before determinePhase, which reads serverAge to set currentPhase;
        // getQiMultiplier calls equals on currentPhase, so the phase must be set before it runs.
        loadServerAge();
        determinePhase();
    }

    public void loadServerAge() {
        File serverDir = new File(plugin.getDataFolder(), "Server");
        if (!serverDir.exists()) {
            serverDir.mkdirs();
        }
        File serverAgeFile = new File(serverDir, "serverAge.json");
        // On a first run both counters start at zero and the file is written at once.
        if (!serverAgeFile.exists()) {
            serverAge = 0;
            totalServerAge = 0;
            saveServerAge();
            return;
        }
        try {
            String jsonContent = new String(Files.readAllBytes(serverAgeFile.toPath()));
            JsonObject json = new JsonParser().parse(jsonContent).getAsJsonObject();
            serverAge = json.get("serverAge").getAsInt();
            totalServerAge = json.get("totalServerAge").getAsInt();
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Failed to load server age data: " + e.getMessage());
            serverAge = 0;
            totalServerAge = 0;
        }
    }

    public void saveServerAge() {
        File serverDir = new File(plugin.getDataFolder(), "Server");
        if (!serverDir.exists()) {
            serverDir.mkdirs();
        }
        File serverAgeFile = new File(serverDir, "serverAge.json");
        JsonObject json = new JsonObject();
        json.addProperty("serverAge", serverAge);
        json.addProperty("totalServerAge", totalServerAge);

        // Each save overwrites the whole file; a write failure is only logged and the in-memory
        // values are kept.
        try (FileWriter writer = new FileWriter(serverAgeFile)) {
            new Gson().toJson(json, writer);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save server age data: " + e.getMessage());
        }
    }

    public void incrementAge() {
        serverAge++;
        totalServerAge++;
        // The save runs before determinePhase, so at the end of a cycle the file first holds the
        // out-of-range age, and then the reset saves zero over it.
        saveServerAge();
        determinePhase();
        plugin.getLogger().info("Server age incremented to: " + serverAge + ". Total server age: " + totalServerAge + ". Current phase: " + currentPhase);
    }

    /**
     * Sets the age within the current cycle and saves it; the phase follows the new age.
     */
    public void setServerAge(int age) {
        serverAge = age;
        saveServerAge();
        determinePhase();
    }

    /**
     * The thresholds are exclusive upper bounds. With the defaults, ages 0 to 29 are Growing, 30
     * to 59 Golden, 60 to 89 Dharma Ending, and 90 or more wraps serverAge to 0 without touching
     * totalServerAge.
     */
    public void determinePhase() {
        if (serverAge < GROWING_PHASE_MAX_AGE) {
            currentPhase = "Growing Phase";
        } else if (serverAge < GOLDEN_AGE_MAX_AGE) {
            currentPhase = "Golden Age";
        } else if (serverAge < DHARMA_ENDING_MAX_AGE) {
            currentPhase = "Dharma Ending";
        } else {
            serverAge = 0;
            currentPhase = "Growing Phase";
            saveServerAge();
            plugin.getLogger().info("Server age cycle reset to Growing Phase.");
        }
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public int getServerAge() {
        return serverAge;
    }

    public int getTotalServerAge() {
        return totalServerAge;
    }

    public double getQiMultiplier() {
        // The enabled flag is read from config on every call, so turning it off gives a neutral
        // 1.0 whatever the phase.
        if (!plugin.getConfig().getBoolean("server_age.enabled", true)) {
            return 1.0;
        }
        double multiplier;
        if (currentPhase.equals("Growing Phase")) {
            // The Growing multiplier rises by 2 per age, with age 0 held at 1.0: age 10 gives
            // 20.0.
            multiplier = serverAge == 0 ? 1.0 : serverAge * 2.0;
        } else if (currentPhase.equals("Golden Age")) {
            // The Golden multiplier holds the peak the growing formula reaches at its limit: 30 *
            // 2.0 = 60.0 with the defaults.
            multiplier = GROWING_PHASE_MAX_AGE * 2.0;
        } else {
            int ageSinceDecline = serverAge - GOLDEN_AGE_MAX_AGE;
            double peakMultiplier = GROWING_PHASE_MAX_AGE * 2.0;
            // The Dharma Ending multiplier falls linearly from the peak toward 1.0 across the
            // phase. With the defaults the rate is (60 - 1) / (90 - 60), about 1.967 per age, so
            // age 75 gives 60 - 15 * 1.967 = 30.5.
            double declineRate = (peakMultiplier - 1.0) / (DHARMA_ENDING_MAX_AGE - GOLDEN_AGE_MAX_AGE);
            multiplier = peakMultiplier - (ageSinceDecline * declineRate);
            multiplier = Math.max(1.0, multiplier);
            if (serverAge >= DHARMA_ENDING_MAX_AGE) {
                multiplier = 1.0;
            }
        }
        return multiplier;
    }

    public long getAgeIncrementInterval() {
        return AGE_INCREMENT_INTERVAL;
    }
}
