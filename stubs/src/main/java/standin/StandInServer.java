// Stand-in for a Paper server (not served by any registry we reach), written for DradaLor: it
// loads the LuckPerms and PlaceholderAPI stand-ins and the plug-in of plugin.yml, then runs one
// console action per line of standard input. No network, renderer or real world generation.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host: worlds world, world_nether and world_the_end; players join at 0.5 65 0.5 in world.
 * Each console line is one action, followed by one tick (tick N runs N ticks instead).
 */
public class StandInServer extends Server {
    private final File folder;
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    /**
     * Players who quit keep their state here in memory only; a real server saves it to player data
     * files in the world folder.
     */
    private final Map<UUID, Player> leftPlayers = new HashMap<>();
    private boolean stopped;

    /**
     * The names of players who have played are read from usercache.yml in the server's folder.
     */
    private StandInServer(File folder, PrintStream out) {
        super(out);
        this.folder = folder;
        // The user cache is usercache.yml here, where a real server keeps usercache.json.
        YamlConfiguration userCache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        userCache.getKeys(false).forEach(uuid -> knownNames.put(UUID.fromString(uuid), userCache.getString(uuid)));
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new World("world_the_end", World.Environment.THE_END));
    }

    /**
     * The start command: the server's folder is the first argument (plugins/<name>/ lies in it).
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }

    /**
     * Starts a server in the folder: loads the stand-in plug-ins LuckPerms and PlaceholderAPI,
     * then the plug-in whose plugin.yml is on the classpath, and enables them in that order.
     */
    public static StandInServer start(File folder, PrintStream out) {
        StandInServer server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        server.load(new LuckPermsStandIn(), LuckPermsStandIn.DESCRIPTION);
        server.load(new JavaPlugin() { }, new PluginDescriptionFile("PlaceholderAPI", "2.11-standin", "standin"));
        try (InputStream yml = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (yml == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            PluginDescriptionFile description = new PluginDescriptionFile(yml);
            server.load((JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance(), description);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        for (JavaPlugin plugin : server.loaded) {
            server.output("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.onEnable();
        }
        server.output("Done: the server is running");
        return server;
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        description.getCommandUsages().forEach((name, usage) -> commands.put(name, new PluginCommand(usage, plugin)));
        pluginManager.addPlugin(plugin);
        loaded.add(plugin);
    }

    /**
     * Disables the plug-ins in reverse order while the players are still online, then forgets
     * every listener, expansion and task.
     */
    public void stop() {
        if (Bukkit.getServer() != this) {
            return;
        }
        for (int i = loaded.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = loaded.get(i);
            output("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
        }
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(null);
        stopped = true;
        output("Server stopped");
    }

    /**
     * Each tick runs the tasks due, then counts down the effects of online players and mobs.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            players.values().forEach(LivingEntity::tickEffects);
            worlds.values().forEach(world -> world.getEntities().stream().filter(e -> e instanceof LivingEntity)
                    .forEach(e -> ((LivingEntity) e).tickEffects()));
        }
    }

    /**
     * One console line: the action, then one tick. A bad line prints why and the run goes on.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            if (words[0].equals("tick")) {
                tick(Integer.parseInt(words[1]));
                return;
            }
            action(line.stripLeading(), words);
        } catch (RuntimeException e) {
            output("Cannot run \"" + line.trim() + "\": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        // A real server ticks on its own 20 times a second; here time moves only one tick per
        // console line, or as many as the tick action names.
        if (!stopped) {
            tick(1);
        }
    }

    private void action(String raw, String[] words) {
        String line = raw.stripTrailing();
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> join(words[1]);
            case "quit" -> quit(player(words[1]));
            case "op" -> {
                ops.add(words[1].toLowerCase());
                Player online = getPlayer(words[1]);
                if (online != null && online.getName().equalsIgnoreCase(words[1])) {
                    online.setOp(true);
                }
                output("Made " + words[1] + " a server operator");
            }
            case "fill" -> fill(world(words[1]), ints(words, 2, 6), Material.valueOf(words[8].toUpperCase()));
            case "biome" -> {
                int[] c = ints(words, 2, 4);
                for (int x = Math.min(c[0], c[2]); x <= Math.max(c[0], c[2]); x++) {
                    for (int z = Math.min(c[1], c[3]); z <= Math.max(c[1], c[3]); z++) {
                        world(words[1]).setBiome(x, z, Biome.valueOf(words[6].toUpperCase()));
                    }
                }
            }
            case "explode" -> explode(new Location(world(words[1]), num(words[2]), num(words[3]), num(words[4])));
            case "papi" -> output("[papi] " + ChatColor.stripColor(PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2))));
            case "tab" -> tab(player(words[1]), rest(raw, 2).substring(1));
            default -> {
                if (words[0].startsWith("/")) {
                    command(console, line.substring(1));
                } else if (words.length > 1) {
                    playerAction(player(words[0]), line, words);
                } else {
                    throw new IllegalArgumentException("unknown action");
                }
            }
        }
    }

    private void playerAction(Player player, String line, String[] words) {
        if (words[1].startsWith("/")) {
            command(player, rest(line, 1).substring(1));
            return;
        }
        switch (words[1]) {
            case "chat" -> chat(player, rest(line, 2));
            case "move" -> move(player, location(player, words, 2));
            case "tp" -> player.teleport(location(player, words, 2));
            // Sneaking only dismounts here; no PlayerToggleSneakEvent is fired, unlike on a real
            // server.
            case "sneak" -> player.leaveVehicle();
            case "damage" -> player.damage(num(words[2]));
            case "click" -> click(player, Integer.parseInt(words[2]));
            case "drag" -> drag(player, Integer.parseInt(words[2]));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "use" -> use(player, words.length > 4 ? location(player, words, 2).getBlock() : null);
            case "break" -> breakBlock(player, location(player, words, 2).getBlock());
            case "place" -> place(player, location(player, Arrays.copyOf(words, 5), 2).getBlock(), Material.valueOf(words[5].toUpperCase()));
            case "hit" -> nearestMob(player).damage(num(words[2]), player);
            case "kill" -> {
                LivingEntity mob = nearestMob(player);
                mob.damage(mob.getHealth(), player);
            }
            case "info" -> info(player);
            default -> throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    /**
     * Offline-mode players: the UUID comes from the name, which the user cache keeps. A player who
     * comes back finds their inventory, place, health, max health and effects as they left them.
     * The player's chunk loads before the join event.
     */
    private void join(String name) {
        if (getPlayer(name) != null && getPlayer(name).getName().equalsIgnoreCase(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player left = leftPlayers.remove(uuid);
        // Newcomers appear at a fixed spot in world rather than at the world's spawn point as on a
        // real server.
        Player player = new Player(name, uuid, left != null ? left.getLocation() : new Location(worlds.get("world"), 0.5, World.TOP + 1, 0.5),
                left != null ? left.getInventory() : new PlayerInventory());
        if (left != null) {
            player.setMaxHealth(left.getMaxHealth());
            player.setHealth(left.getHealth());
            left.getActivePotionEffects().forEach(player::addPotionEffect);
        }
        player.setOp(ops.contains(name.toLowerCase()));
        players.put(uuid, player);
        knownNames.put(uuid, name);
        YamlConfiguration userCache = new YamlConfiguration();
        knownNames.forEach((id, known) -> userCache.set(id.toString(), known));
        try {
            userCache.save(new File(folder, "usercache.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.setLocation(player.getLocation());
        output(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        leftPlayers.put(player.getUniqueId(), player);
        output(player.getName() + " left the game");
    }

    private void command(CommandSender sender, String commandLine) {
        output(sender.getName() + " issued server command: /" + commandLine);
        dispatchCommand(sender, commandLine);
    }

    /**
     * Chat goes through AsyncPlayerChatEvent, then PlayerChatEvent, and reaches every player
     * unless one of them is cancelled.
     */
    private void chat(Player player, String message) {
        // AsyncPlayerChatEvent is called on this same thread, not off the main thread as on a real
        // server.
        AsyncPlayerChatEvent async = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(async);
        if (async.isCancelled()) {
            return;
        }
        PlayerChatEvent sync = new PlayerChatEvent(player, message);
        pluginManager.callEvent(sync);
        if (!sync.isCancelled()) {
            // Each player gets the message as typed, in a fixed format; whatever listeners change
            // on either event is not used, unlike on a real server.
            getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + message));
        }
    }

    /**
     * A cancelled move leaves the player where they were, unless a listener teleported them.
     */
    private void move(Player player, Location to) {
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getLocation().equals(from)) {
            player.setLocation(event.getTo());
        }
    }

    private void click(Player player, int slot) {
        InventoryView view = openView(player);
        int top = view.getTopInventory().getSize();
        ItemStack current = slot < top ? view.getTopInventory().getItem(slot) : player.getInventory().getItem(slot - top);
        InventoryClickEvent event = new InventoryClickEvent(view, current);
        pluginManager.callEvent(event);
        // Only taking an item out of the top inventory is modelled; the click type and the
        // player's own slots move nothing, unlike on a real server.
        if (!event.isCancelled() && current != null && slot < top && player.getOpenInventory() == view) {
            view.getTopInventory().setItem(slot, null);
            player.getInventory().addItem(current);
            output("[" + player.getName() + "] takes " + current);
        }
    }

    private void drag(Player player, int slot) {
        InventoryView view = openView(player);
        InventoryDragEvent event = new InventoryDragEvent(view);
        pluginManager.callEvent(event);
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!event.isCancelled() && held.getType() != Material.AIR && slot < view.getTopInventory().getSize()) {
            view.getTopInventory().setItem(slot, held);
            player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
            output("[" + player.getName() + "] puts " + held + " into slot " + slot);
        }
    }

    private InventoryView openView(Player player) {
        if (player.getOpenInventory() == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        return player.getOpenInventory();
    }

    private void use(Player player, Block block) {
        ItemStack held = player.getInventory().getItemInMainHand();
        // One interact event is fired, for the main hand; a real server can fire it once per hand.
        pluginManager.callEvent(new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                held.getType() == Material.AIR ? null : held, block));
    }

    private void breakBlock(Player player, Block block) {
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The block drops nothing here, unlike a real server in survival mode.
            block.setType(Material.AIR);
            output("[" + player.getName() + "] breaks " + type + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
    }

    /**
     * The block is placed first and taken back when the event is cancelled, as on a server.
     */
    private void place(Player player, Block block, Material type) {
        Material before = block.getType();
        // No item is needed in the hand and none is used up, unlike on a real server.
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
        } else {
            output("[" + player.getName() + "] places " + type + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
    }

    /**
     * Breaks every block within 2 of the centre, but those the listeners spare.
     */
    private void explode(Location centre) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Block block = centre.clone().add(x, y, z).getBlock();
                    if (x * x + y * y + z * z <= 4 && !block.isEmpty()) {
                        blocks.add(block);
                    }
                }
            }
        }
        // The event carries no entity (null), the blocks come from a fixed sphere of radius 2 and
        // no entity is harmed, unlike a real explosion.
        EntityExplodeEvent event = new EntityExplodeEvent(null, centre, blocks);
        pluginManager.callEvent(event);
        int broken = event.isCancelled() ? 0 : event.blockList().size();
        if (!event.isCancelled()) {
            event.blockList().forEach(block -> block.setType(Material.AIR));
        }
        output("An explosion at " + centre.getBlockX() + " " + centre.getBlockY() + " " + centre.getBlockZ() + " breaks " + broken + " blocks");
    }

    private void fill(World world, int[] c, Material type) {
        int count = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    world.setType(x, y, z, type);
                    count++;
                }
            }
        }
        output("Filled " + count + " blocks with " + type);
    }

    private void tab(Player player, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            throw new IllegalArgumentException("unknown command /" + parts[0]);
        }
        List<String> options = command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        output("[" + player.getName() + " tab] " + (options == null ? "" : String.join(", ", options)));
    }

    private void info(Player player) {
        Location at = player.getLocation();
        String name = player.getName();
        output("[" + name + " info] " + at + " " + at.getBlock().getBiome() + " health " + player.getHealth() + "/"
                + player.getMaxHealth() + " flying " + player.isFlying() + " op " + player.isOp());
        output("[" + name + " info] effects: " + player.getActivePotionEffects());
        output("[" + name + " info] permissions: " + player.getGrantedPermissions());
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) != null) {
                items.add(slot + ": " + player.getInventory().getItem(slot));
            }
        }
        output("[" + name + " info] inventory: " + items);
    }

    /**
     * The nearest living entity within 16 blocks that is neither a player nor an armor stand.
     */
    private LivingEntity nearestMob(Player player) {
        return player.getNearbyEntities(16, 16, 16).stream()
                .filter(e -> e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand))
                .map(e -> (LivingEntity) e)
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElseThrow(() -> new IllegalStateException("no mob within 16 blocks of " + player.getName()));
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null || !player.getName().equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name);
        }
        return world;
    }

    private Location location(Player player, String[] words, int from) {
        World world = words.length > from + 3 ? world(words[from + 3]) : player.getWorld();
        Location at = player.getLocation();
        return new Location(world, num(words[from]), num(words[from + 1]), num(words[from + 2]), at.getYaw(), at.getPitch());
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }

    private static int[] ints(String[] words, int from, int count) {
        return Arrays.stream(words, from, from + count).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * The line after its first n words.
     */
    private static String rest(String line, int n) {
        String[] split = line.split("\\s+", n + 1);
        if (split.length <= n) {
            throw new IllegalArgumentException("missing text");
        }
        return split[n];
    }
}
