/*
 * Wires the plugin together: onEnable builds each manager once into a field, binds the plugin.yml
 * commands to their executors and tab completers, registers the listeners and starts the repeating
 * server-age task, and onDisable writes player data, spirit stone boosts and pools. Other classes
 * reach the shared managers through the getters, which hand back the fields as they are, so a
 * getter called before onEnable has reached its line returns null. Construction order matters
 * because later managers take or read the earlier ones.
 */
package me.dradaLor;

import me.dradaLor.Commands.AdminCommands;
import me.dradaLor.Commands.Breakthrough;
import me.dradaLor.Commands.PoolCompass;
import me.dradaLor.Commands.Realms;
import me.dradaLor.Commands.SectCommand;
import me.dradaLor.Commands.Ability.Ability;
import me.dradaLor.Data.ActionBarManager;
import me.dradaLor.Data.ConfigManager;
import me.dradaLor.Data.MessageManager;
import me.dradaLor.Data.PermissionManager;
import me.dradaLor.Data.PlaceholderManager;
import me.dradaLor.Data.PlayerDataManager;
import me.dradaLor.Data.PoolManager;
import me.dradaLor.Data.QiManager;
import me.dradaLor.Data.RaceManager;
import me.dradaLor.Data.RealmManager;
import me.dradaLor.Data.SectManager;
import me.dradaLor.Data.ServerAgeManager;
import me.dradaLor.Data.SpiritStoneManager;
import me.dradaLor.Data.SpiritualRootManager;
import me.dradaLor.Data.Tiers;
import me.dradaLor.Data.TowerManager;
import me.dradaLor.Items.SpiritStone;
import me.dradaLor.Listeners.ChunkLoadListener;
import me.dradaLor.Listeners.PlayerJoinListener;
import me.dradaLor.Listeners.PlayerListener;
import me.dradaLor.Listeners.PlayerQuitListener;
import me.dradaLor.Listeners.PoolListener;
import me.dradaLor.Listeners.RaceSelectionListener;
import me.dradaLor.Listeners.RealmProgressionListener;
import me.dradaLor.Listeners.SpiritStoneDropListener;
import me.dradaLor.Listeners.TowerListener;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server starts. It builds the managers in the order their constructors read each
 * other, then the commands of plugin.yml and the listeners that do not register themselves.
 */
public class DradaLor extends JavaPlugin {
    /**
     * Each field is assigned once, in onEnable, and is null from construction of the plugin until
     * that line runs.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private Tiers tiers;
    private RealmManager realmManager;
    private SpiritualRootManager spiritualRootManager;
    private PlayerDataManager playerDataManager;
    private QiManager qiManager;
    private RaceManager raceManager;
    private ServerAgeManager serverAgeManager;
    private SpiritStoneManager spiritStoneManager;
    private PermissionManager permissionManager;
    private ActionBarManager actionBarManager;
    private SectManager sectManager;
    private PoolManager poolManager;
    private TowerManager towerManager;

    @Override
    public void onEnable() {
        // ConfigManager copies the bundled files into the data folder, so it comes first.
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        tiers = new Tiers(getDataFolder());
        realmManager = new RealmManager(getDataFolder());
        spiritualRootManager = new SpiritualRootManager(getDataFolder(), this);
        // The root and realm managers are passed in directly, so both must be built on the lines
        // above this one.
        playerDataManager = new PlayerDataManager(this, spiritualRootManager, realmManager);
        qiManager = new QiManager(this);
        raceManager = new RaceManager(this);
        // The interval serves as both first delay and period, both in ticks, so the first increase
        // comes one full interval after enable, not at once; with
        // server_age.increment_interval_hours 1 the age is unchanged at tick 71990 and one higher
        // at tick 72000.
        serverAgeManager = new ServerAgeManager(this);
        // The server age grows by one every configured interval.
        getServer().getScheduler().runTaskTimer(this, serverAgeManager::incrementAge,
                serverAgeManager.getAgeIncrementInterval(), serverAgeManager.getAgeIncrementInterval());
        spiritStoneManager = new SpiritStoneManager(this);
        // Reads the realm and player data managers and the LuckPerms service.
        permissionManager = new PermissionManager(this);
        actionBarManager = new ActionBarManager(this);
        sectManager = new SectManager(this);
        poolManager = new PoolManager(this);
        towerManager = new TowerManager(this);

        // AdminCommands, Realms and the abilities register their own listeners.
        AdminCommands adminCommands = new AdminCommands(this);
        // getCommand returns null for a name not declared in plugin.yml, so each name used here
        // must match an entry there or onEnable stops with a NullPointerException at that line.
        getCommand("ic").setExecutor(adminCommands);
        getCommand("ic").setTabCompleter(adminCommands);
        getCommand("realms").setExecutor(new Realms(this));
        // Breakthrough is both the executor of /breakthrough and a listener; the same instance
        // goes into the listener array below, so its event handlers and its command share one
        // object.
        Breakthrough breakthrough = new Breakthrough(this);
        getCommand("breakthrough").setExecutor(breakthrough);
        // SectCommand and Ability also serve as tab completers; /realms, /breakthrough and
        // /poolcompass get an executor only.
        SectCommand sectCommand = new SectCommand(this);
        getCommand("sect").setExecutor(sectCommand);
        getCommand("sect").setTabCompleter(sectCommand);
        Ability ability = new Ability(this);
        getCommand("ability").setExecutor(ability);
        getCommand("ability").setTabCompleter(ability);
        getCommand("poolcompass").setExecutor(new PoolCompass(this));

        for (Listener listener : new Listener[] {
                breakthrough,
                new PlayerJoinListener(this),
                new PlayerQuitListener(this),
                new PlayerListener(this),
                new ChunkLoadListener(this),
                new PoolListener(this),
                new RaceSelectionListener(this),
                new RealmProgressionListener(this),
                new SpiritStoneDropListener(this),
                new TowerListener(this)}) {
            // Each listener is registered against this plugin, so the server drops its handlers
            // when the plugin is disabled.
            getServer().getPluginManager().registerEvents(listener, this);
        }

        // PlaceholderAPI is a soft dependency: the placeholders exist only when it is loaded.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PlaceholderManager(this).register();
        }
    }

    @Override
    public void onDisable() {
        // Online players' data, their spirit stone boosts and the pools are written to disk.
        for (Player player : getServer().getOnlinePlayers()) {
            // Assumes onEnable finished: playerDataManager, spiritStoneManager and poolManager are
            // used without null checks, and only players still online at shutdown are written
            // here.
            playerDataManager.savePlayerData(player);
            spiritStoneManager.saveBoostData(player);
        }
        // Pools are written once for the whole server, after the per-player loop.
        poolManager.saveAllPools();
    }

    /**
     * Each call builds a new stack through the static SpiritStone factory, with the amount passed
     * through unchanged; /ic admin give Steve SpiritStone 1 hands out such a stack.
     */
    public ItemStack getSpiritStone(int amount) {
        return SpiritStone.createSpiritStone(amount);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public Tiers getTiers() {
        return tiers;
    }

    public RealmManager getRealmManager() {
        return realmManager;
    }

    public SpiritualRootManager getSpiritualRootManager() {
        return spiritualRootManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public QiManager getQiManager() {
        return qiManager;
    }

    public RaceManager getRaceManager() {
        return raceManager;
    }

    public ServerAgeManager getServerAgeManager() {
        return serverAgeManager;
    }

    public SpiritStoneManager getSpiritStoneManager() {
        return spiritStoneManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public ActionBarManager getActionBarManager() {
        return actionBarManager;
    }

    public SectManager getSectManager() {
        return sectManager;
    }

    public PoolManager getPoolManager() {
        return poolManager;
    }

    public TowerManager getTowerManager() {
        return towerManager;
    }
}
