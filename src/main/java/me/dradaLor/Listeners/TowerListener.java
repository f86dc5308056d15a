/*
 * Protects tower blocks from players, explosions and fire when the tower manager reports towers as
 * indestructible. It also runs a per-floor challenge: walking onto a new floor spawns scaled mobs
 * for that player, and killing all of them unlocks the next floor and places wall signs.
 * Right-clicking those signs teleports the player between floors. Four per-player maps are shared
 * across the handlers: the last tower and floor seen, the ids of the mobs spawned for the current
 * floor, and a marker location. Moving outside any tower removes leftover mobs and may ask
 * TowerManager to generate a new tower nearby.
 */
package me.dradaLor.Listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.dradaLor.Data.TowerManager;
import me.dradaLor.DradaLor;
import me.dradaLor.Items.SpiritStone;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Unlocked floors are read from and written to TowerManager; everything else this listener tracks
 * lives only in the maps below, keyed by player UUID.
 */
public class TowerListener implements Listener {

    private final DradaLor plugin;
    private final TowerManager towerManager;
    /**
     * The tower id where the player was last seen. No entry means the player was last seen outside
     * every tower; entering a tower with a different id counts as a change.
     */
    private final Map<UUID, String> playerLastTower = new HashMap<>();
    /**
     * Paired with playerLastTower: both are written together on a floor change and removed
     * together when the player leaves the tower.
     */
    private final Map<UUID, Integer> playerLastFloor = new HashMap<>();
    /**
     * Ids of the mobs spawned for each player's current floor. spawnMobs replaces the whole set,
     * kills shrink it, and an empty set means the floor has been cleared.
     */
    private final Map<UUID, Set<UUID>> playerSpawnedMobs = new HashMap<>();
    /**
     * One marker location per player. createBarrier stores the barrier base, and the sign methods
     * store a sign position. removeBarrier clears barrier blocks at whatever is stored and then
     * drops the entry.
     */
    private final Map<UUID, Location> playerBarrierLocation = new HashMap<>();

    /**
     * The tower manager is fetched once here, so the plugin must have created it before this
     * listener is constructed.
     */
    public TowerListener(DradaLor plugin) {
        this.plugin = plugin;
        this.towerManager = plugin.getTowerManager();
    }

    /**
     * Cancels a break only while the indestructible flag is on and the broken block lies inside
     * some tower's area.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (towerManager.isTowerIndestructible()) {
            Location location = event.getBlock().getLocation();
            TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
            if (tower != null) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessageManager().getMessage("tower.tower_indestructible"));
            }
        }
    }

    /**
     * While the indestructible flag is on, any placement whose block lands inside a tower is
     * cancelled with a message.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (towerManager.isTowerIndestructible()) {
            Location location = event.getBlock().getLocation();
            TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
            if (tower != null) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessageManager().getMessage("tower.no_block_placement"));
            } else {
                Material blockType = event.getBlock().getType();
                if ((blockType == Material.LAVA || blockType == Material.WATER) && towerManager.getTowerAtLocation(location) != null) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage(plugin.getMessageManager().getMessage("tower.no_block_placement"));
                }
            }
        }
    }

    /**
     * A blast centred inside a tower is cancelled outright. A blast centred outside still happens,
     * but removeIf strips every block inside a tower from the list, so only the surrounding blocks
     * break.
     */
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (towerManager.isTowerIndestructible()) {
            Location location = event.getLocation();
            TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
            if (tower != null) {
                event.setCancelled(true);
            } else {
                event.blockList().removeIf(block -> towerManager.getTowerAtLocation(block.getLocation()) != null);
            }
        }
    }

    /**
     * Only burning of blocks inside a tower is stopped; fire outside towers behaves normally.
     */
    @EventHandler
    public void onBlockBurn(BlockBurnEvent event) {
        if (towerManager.isTowerIndestructible()) {
            Location location = event.getBlock().getLocation();
            TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
            if (tower != null) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Only spread that comes from fire into a tower block is stopped, so other spreads, such as
     * grass, still happen inside towers.
     */
    @EventHandler
    public void onBlockSpread(BlockSpreadEvent event) {
        if (towerManager.isTowerIndestructible()) {
            Location location = event.getBlock().getLocation();
            TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
            if (tower != null && event.getSource().getType() == Material.FIRE) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs on every movement, so each branch does only map lookups unless the tower or floor
     * changed. Inside a tower it enforces floor locks and spawns mobs on a floor change; outside,
     * it ends any unfinished floor and checks for tower generation.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location toLocation = event.getTo();
        TowerManager.TowerData tower = towerManager.getTowerAtLocation(toLocation);

        if (tower != null) {
            int currentFloor = towerManager.getFloorNumber(toLocation, tower);
            UUID playerId = player.getUniqueId();
            String towerId = tower.getId();
            int unlockedFloor = towerManager.getUnlockedFloor(player, towerId);

            // The player is pushed one block back along the axis they mostly moved on. Example:
            // moving from x=10.0 to x=10.3 with a small dz gives dx=0.3, so the player is
            // teleported to x=9.3.
            if (towerManager.areFloorsLocked() && currentFloor > unlockedFloor) {
                Location fromLocation = event.getFrom();
                double dx = toLocation.getX() - fromLocation.getX();
                double dz = toLocation.getZ() - fromLocation.getZ();
                Location teleportLocation = toLocation.clone();
                if (Math.abs(dx) > Math.abs(dz)) {
                    teleportLocation.setX(toLocation.getX() - Math.signum(dx));
                } else {
                    teleportLocation.setZ(toLocation.getZ() - Math.signum(dz));
                }
                player.teleport(teleportLocation);
                player.sendMessage(plugin.getMessageManager().getMessage("tower.floor_locked"));
                event.setCancelled(true);
                return;
            }

            String lastTower = playerLastTower.get(playerId);
            Integer lastFloor = playerLastFloor.get(playerId);

            // Spawning happens when the player enters a tower they were not in (including the
            // first entry, when lastTower is null), or changes floor within the same tower.
            // Example: last floor 2, now 3, so mobs spawn. Staying on one floor never respawns.
            // spawnMobs replaces the tracked set, so mobs from the floor just left stay in the
            // world but are no longer tracked.
            if (!towerId.equals(lastTower) || (lastFloor != null && currentFloor != lastFloor)) {
                spawnMobs(player, tower, currentFloor);
                playerLastTower.put(playerId, towerId);
                playerLastFloor.put(playerId, currentFloor);
                String message = plugin.getMessageManager().getMessage("tower.enemies_spawned")
                        .replace("%floor%", String.valueOf(currentFloor));
                player.sendMessage(message);
            }
        } else {
            // The player has stepped outside every tower. If mobs are still tracked for them,
            // those mobs are removed and the floor counts as failed. If the floor was already
            // cleared, only the tower and floor tracking is dropped.
            UUID playerId = player.getUniqueId();
            String lastTowerId = playerLastTower.get(playerId);
            if (lastTowerId != null) {
                // getOrDefault with a fresh set avoids creating a map entry when nothing was
                // tracked.
                Set<UUID> spawnedMobs = playerSpawnedMobs.getOrDefault(playerId, new HashSet<>());
                if (!spawnedMobs.isEmpty()) {
                    for (UUID mobId : spawnedMobs) {
                        Entity mob = plugin.getServer().getEntity(mobId);
                        if (mob != null) {
                            mob.remove();
                        }
                    }
                    spawnedMobs.clear();
                    playerSpawnedMobs.put(playerId, spawnedMobs);
                    Integer lastFloor = playerLastFloor.get(playerId);
                    String message = plugin.getMessageManager().getMessage("tower.floor_failed")
                            .replace("%floor%", String.valueOf(lastFloor != null ? lastFloor : "Unknown"));
                    player.sendMessage(message);
                    removeBarrier(playerId);
                }
                playerLastTower.remove(playerId);
                playerLastFloor.remove(playerId);
            }

            // This check runs on every move made outside a tower.
            checkAndGenerateTowerDuringExploration(player, toLocation);
        }
    }

    /**
     * Skips the End and the Nether. It scans every known tower; if none in the same world is
     * closer than the configured exploration distance, it asks TowerManager to generate towers
     * around a chunk near the player. The world is compared before distance because Bukkit's
     * Location.distance throws when the two locations are in different worlds.
     */
    private void checkAndGenerateTowerDuringExploration(Player player, Location location) {
        World.Environment env = location.getWorld().getEnvironment();
        if (env == World.Environment.THE_END || env == World.Environment.NETHER) {
            return; // Skip tower generation in non-Overworld environments
        }

        boolean nearbyTower = false;
        for (TowerManager.TowerData existingTower : towerManager.getTowers().values()) {
            Location towerLoc = existingTower.getLocation();
            if (towerLoc.getWorld().equals(location.getWorld()) && towerLoc.distance(location) < towerManager.getExplorationCheckDistance()) {
                nearbyTower = true;
                break;
            }
        }

        if (!nearbyTower) {
            World world = location.getWorld();
            // nextInt(5) - 2 gives an offset from -2 to 2. Example: player chunk x=10 with a roll
            // of 0 gives chunk 8, and a roll of 4 gives chunk 12.
            int chunkX = location.getChunk().getX() + random.nextInt(5) - 2; // ±2 chunks
            int chunkZ = location.getChunk().getZ() + random.nextInt(5) - 2;
            plugin.getTowerManager().generateTowers(world, chunkX, chunkZ);
        }
    }

    /**
     * Only a player's kill of a mob in that same player's tracked set counts. A tracked mob killed
     * by someone else, or by no player, is ignored here.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        Player player = event.getEntity().getKiller();

        if (player != null) {
            UUID playerId = player.getUniqueId();
            Set<UUID> spawnedMobs = playerSpawnedMobs.getOrDefault(playerId, new HashSet<>());
            if (spawnedMobs.contains(entity.getUniqueId())) {
                spawnedMobs.remove(entity.getUniqueId());

                // The drop chance grows linearly with the floor where the mob died. With both
                // defaults at 0.1, floor 3 gives 0.1 + 2 × 0.1 = 0.3. Floor 10 reaches 1.0, where
                // nextDouble is always below it, so a stone always drops. Outside a tower the base
                // chance applies.
                double baseDropChance = plugin.getConfig().getDouble("tower.spirit_stone_drop.base_chance", 0.1);
                double increasePerFloor = plugin.getConfig().getDouble("tower.spirit_stone_drop.increase_per_floor", 0.1);
                Location entityLocation = entity.getLocation();
                TowerManager.TowerData entityTower = towerManager.getTowerAtLocation(entityLocation);
                double dropChance = baseDropChance;
                if (entityTower != null) {
                    int floor = towerManager.getFloorNumber(entityLocation, entityTower);
                    dropChance = baseDropChance + (floor - 1) * increasePerFloor;
                }
                if (random.nextDouble() < dropChance) {
                    ItemStack spiritStone = SpiritStone.createSpiritStone(1);
                    entityLocation.getWorld().dropItemNaturally(entityLocation, spiritStone);
                    player.sendMessage(plugin.getMessageManager().getMessage("tower.spirit_stone_dropped"));
                }

                // The floor to unlock is taken from the player's position, not the mob's, so the
                // player must be inside the tower when the last mob dies for the floor to count.
                if (spawnedMobs.isEmpty()) {
                    Location location = player.getLocation();
                    TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
                    if (tower != null) {
                        int currentFloor = towerManager.getFloorNumber(location, tower);
                        towerManager.unlockNextFloor(player, tower.getId(), currentFloor);
                        String message = plugin.getMessageManager().getMessage("tower.floor_completed")
                                .replace("%current_floor%", String.valueOf(currentFloor))
                                .replace("%next_floor%", String.valueOf(currentFloor + 1));
                        player.sendMessage(message);
                        removeBarrier(playerId);
                        createFloorSigns(player, tower, currentFloor);
                    }
                }

                playerSpawnedMobs.put(playerId, spawnedMobs);
            }
        }
    }

    /**
     * Refreshes the nametag of a tracked mob as it takes damage. It searches every player's set
     * and stops at the first match.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity) {
            LivingEntity livingEntity = (LivingEntity) entity;
            for (Set<UUID> mobs : playerSpawnedMobs.values()) {
                if (mobs.contains(entity.getUniqueId())) {
                    String realmName = "Unknown";
                    String currentNametag = livingEntity.getCustomName();
                    if (currentNametag != null) {
                        // The realm is read back from the current tag. A tag such as "A | Realm:
                        // B" splits into exactly two parts, and the text after ": " gives "B". Any
                        // other shape leaves the name as "Unknown".
                        String[] parts = currentNametag.split(" \\| ");
                        if (parts.length == 2) {
                            String realmPart = parts[1];
                            if (realmPart.contains(": ")) {
                                realmName = realmPart.split(": ")[1];
                            } else {
                                realmName = realmPart;
                            }
                        }
                    }

                    // This fallback recomputes the realm from the floor the mob stands on, using
                    // the same cap as spawnMobs but forcing floor 1 to "Mortal".
                    if (realmName.equals("Unknown")) {
                        Location location = livingEntity.getLocation();
                        TowerManager.TowerData tower = towerManager.getTowerAtLocation(location);
                        if (tower != null) {
                            int floor = towerManager.getFloorNumber(location, tower);
                            int realmLevel = Math.min(floor, plugin.getRealmManager().getAllRealms().size());
                            realmName = floor == 1 ? "Mortal" : plugin.getRealmManager().getRealmName(realmLevel);
                            if (realmName == null || realmName.isEmpty()) {
                                realmName = "Mortal";
                            }
                        }
                    }

                    // The event comes before the damage is dealt, so the tag shows the health left after it.
                    String newNametag = plugin.getMessageManager().getMessage("tower.mob_nametag")
                            .replace("%health%", String.format("%.1f", Math.max(0, livingEntity.getHealth() - event.getFinalDamage())))
                            .replace("%realm%", realmName);
                    livingEntity.setCustomName(newNametag);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the death message only when the last damage came from an entity. That entity must
     * either be tracked for any player or carry a name containing both "Health:" and "Realm:".
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        EntityDamageEvent lastDamageCause = player.getLastDamageCause();
        if (lastDamageCause instanceof EntityDamageByEntityEvent) {
            Entity damager = ((EntityDamageByEntityEvent) lastDamageCause).getDamager();
            for (Map.Entry<UUID, Set<UUID>> entry : playerSpawnedMobs.entrySet()) {
                if (entry.getValue().contains(damager.getUniqueId())) {
                    event.setDeathMessage(player.getName() + " was slain by Tower Monster");
                    return;
                }
            }
            if (damager.getCustomName() != null && damager.getCustomName().contains("Health:") && damager.getCustomName().contains("Realm:")) {
                event.setDeathMessage(player.getName() + " was slain by Tower Monster");
            }
        }
    }

    /**
     * Spawns the mobs for one floor at the floor's centre, scales their health, armor and damage,
     * names them, and makes their ids the player's only tracked set.
     */
    private void spawnMobs(Player player, TowerManager.TowerData tower, int floor) {
        UUID playerId = player.getUniqueId();
        Set<UUID> spawnedMobs = new HashSet<>();
        Location towerBase = tower.getLocation().clone();
        // The realm level follows the floor but is capped at the number of realms, so high floors
        // reuse the top realm.
        int realmLevel = Math.min(floor, plugin.getRealmManager().getAllRealms().size());
        String realmName = plugin.getRealmManager().getRealmName(realmLevel);
        if (realmName == null || realmName.isEmpty()) {
            realmName = "Mortal";
        }

        int minMobs = plugin.getConfig().getInt("tower.mob_spawn.min_mobs_per_floor", 2);
        int maxMobs = plugin.getConfig().getInt("tower.mob_spawn.max_mobs_per_floor", 5);
        int increasePerFloor = plugin.getConfig().getInt("tower.mob_spawn.increase_per_floor", 1);
        int adjustedMaxMobs = maxMobs + (floor - 1) * increasePerFloor;
        // With the defaults (min 2, max 5, +1 per floor), floor 3 has an adjusted max of 7;
        // nextInt(6) then gives between 2 and 7 mobs.
        int mobCount = minMobs + random.nextInt(adjustedMaxMobs - minMobs + 1);
        // Health doubles per floor: floor 1 is x1 and floor 4 is x8. A 20-health mob reaches
        // 1280 on floor 7, where the 1024 cap takes over.
        double healthMultiplier = Math.pow(2, floor - 1);
        // The floor's Y is the base Y plus one floor height per floor below it, plus 1. Example:
        // base 64, height 5, floor 3 gives 75, and the mobs spawn one block higher at 76.
        int floorY = towerBase.getBlockY() + (floor - 1) * tower.getFloorHeight() + 1;

        for (int i = 0; i < mobCount; i++) {
            Location mobLocation = towerBase.clone();
            mobLocation.setY(floorY + 1);
            mobLocation.add(tower.getWidth() / 2.0, 0, tower.getLength() / 2.0);
            // Floors 1–4 spawn zombies, floors 5–7 skeletons, and floor 8 and up wither skeletons.
            EntityType mobType = floor < 5 ? EntityType.ZOMBIE : (floor < 8 ? EntityType.SKELETON : EntityType.WITHER_SKELETON);
            Entity mob = mobLocation.getWorld().spawnEntity(mobLocation, mobType);

            if (mob instanceof LivingEntity) {
                LivingEntity livingMob = (LivingEntity) mob;
                double baseHealth = livingMob.getMaxHealth();
                double scaledHealth = baseHealth * healthMultiplier;
                double cappedHealth = Math.min(scaledHealth, 1024.0);
                // The max health is raised before the current health because Bukkit rejects a
                // health value above the current maximum.
                livingMob.setMaxHealth(cappedHealth);
                livingMob.setHealth(cappedHealth);

                // Set armor and damage based on realm level
                double baseArmor = plugin.getConfig().getDouble("tower.mob_stats.base_armor", 0.0);
                double armorPerRealm = plugin.getConfig().getDouble("tower.mob_stats.armor_per_realm", 2.0);
                double baseDamage = plugin.getConfig().getDouble("tower.mob_stats.base_damage", 1.0);
                double damagePerRealm = plugin.getConfig().getDouble("tower.mob_stats.damage_per_realm", 1.0); // 1 damage per realm
                // With the defaults, realm level 3 gives armor 0 + 2 × 2 = 4 and damage 1 + 2 × 1
                // = 3. Realm level 1 gets only the base values.
                double armorValue = baseArmor + (realmLevel - 1) * armorPerRealm;
                double damageValue = baseDamage + (realmLevel - 1) * damagePerRealm;
                livingMob.getAttribute(Attribute.GENERIC_ARMOR).setBaseValue(armorValue);
                // Not every mob type has an attack damage attribute, so this one is checked for
                // null before it is set.
                if (livingMob.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE) != null) {
                    livingMob.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(damageValue);
                }

                String nametag = plugin.getMessageManager().getMessage("tower.mob_nametag")
                        .replace("%health%", String.format("%.1f", livingMob.getHealth()))
                        .replace("%realm%", realmName);
                livingMob.setCustomName(nametag);
                livingMob.setCustomNameVisible(true);
            }

            // The id is tracked even if the entity is not living, so it still has to be killed or
            // removed before the floor clears.
            spawnedMobs.add(mob.getUniqueId());
        }

        playerSpawnedMobs.put(playerId, spawnedMobs);
    }

    /**
     * Builds a three-block column of barrier blocks at the tower's horizontal centre, starting at
     * the base Y. Only air is replaced, and the base is stored so removeBarrier can find it.
     */
    private void createBarrier(Player player, TowerManager.TowerData tower, int floor) {
        UUID playerId = player.getUniqueId();
        Location towerLoc = tower.getLocation();
        Location barrierLoc = new Location(towerLoc.getWorld(), towerLoc.getX() + tower.getWidth() / 2, towerLoc.getY(), towerLoc.getZ() + tower.getLength() / 2);
        playerBarrierLocation.put(playerId, barrierLoc);

        for (int y = 0; y < 3; y++) {
            Block block = barrierLoc.getWorld().getBlockAt(barrierLoc.getBlockX(), barrierLoc.getBlockY() + y, barrierLoc.getBlockZ());
            if (block.getType() == Material.AIR) {
                block.setType(Material.BARRIER);
            }
        }
    }

    /**
     * Only blocks that are still barriers turn back to air, so anything placed there since is
     * kept. The stored marker is cleared either way.
     */
    private void removeBarrier(UUID playerId) {
        Location barrierLoc = playerBarrierLocation.get(playerId);
        if (barrierLoc != null) {
            for (int y = 0; y < 3; y++) {
                Block block = barrierLoc.getWorld().getBlockAt(barrierLoc.getBlockX(), barrierLoc.getBlockY() + y, barrierLoc.getBlockZ());
                if (block.getType() == Material.BARRIER) {
                    block.setType(Material.AIR);
                }
            }
            playerBarrierLocation.remove(playerId);
        }
    }

    /**
     * Places a standing "NEXT FLOOR" sign at the centre of the given floor and records the sign's
     * position as the player's marker.
     */
    private void createNextFloorSign(Player player, TowerManager.TowerData tower, int currentFloor) {
        UUID playerId = player.getUniqueId();
        Location signLocation = tower.getLocation().clone();
        int floorY = signLocation.getBlockY() + (currentFloor - 1) * tower.getFloorHeight() + 1;
        signLocation.setY(floorY);
        signLocation.add(tower.getWidth() / 2.0, 0, tower.getLength() / 2.0);

        Block signBlock = signLocation.getBlock();
        signBlock.setType(Material.OAK_SIGN);
        Sign sign = (Sign) signBlock.getState();
        sign.setLine(0, "NEXT FLOOR");
        sign.update();
        playerBarrierLocation.put(playerId, signLocation);
    }

    /**
     * Places wall signs 2 blocks above the floor and 2 blocks in from the far Z edge. The "next"
     * sign sits 1 block left of the X centre and the "previous" sign 1 block right. Example: width
     * 9 and length 9 put them at X offsets 3.5 and 5.5 and Z offset 7. The top floor gets no
     * "next" sign and floor 1 gets no "previous" sign.
     */
    private void createFloorSigns(Player player, TowerManager.TowerData tower, int currentFloor) {
        UUID playerId = player.getUniqueId();
        Location baseLocation = tower.getLocation().clone();
        int floorY = baseLocation.getBlockY() + (currentFloor - 1) * tower.getFloorHeight() + 1;
        baseLocation.setY(floorY);

        Location nextFloorSignLocation = baseLocation.clone().add(tower.getWidth() / 2.0 - 1, 2, tower.getLength() - 2);
        if (currentFloor < tower.getNumberOfFloors()) {
            Block nextFloorSignBlock = nextFloorSignLocation.getBlock();
            nextFloorSignBlock.setType(Material.OAK_WALL_SIGN);
            Sign nextFloorSign = (Sign) nextFloorSignBlock.getState();
            nextFloorSign.setLine(0, "NEXT FLOOR");
            try {
                // Wall signs are directional, so the sign is turned to face south before the state
                // is written.
                BlockData data = nextFloorSign.getBlockData();
                if (data instanceof Directional) {
                    ((Directional) data).setFacing(BlockFace.SOUTH);
                }
                nextFloorSign.setBlockData(data);
            } catch (Exception e) {
                // Sign keeps its default facing
            }
            nextFloorSign.update();
        }

        if (currentFloor > 1) {
            Location prevFloorSignLocation = baseLocation.clone().add(tower.getWidth() / 2.0 + 1, 2, tower.getLength() - 2);
            Block prevFloorSignBlock = prevFloorSignLocation.getBlock();
            prevFloorSignBlock.setType(Material.OAK_WALL_SIGN);
            Sign prevFloorSign = (Sign) prevFloorSignBlock.getState();
            prevFloorSign.setLine(0, "PREVIOUS FLOOR");
            try {
                BlockData data = prevFloorSign.getBlockData();
                if (data instanceof Directional) {
                    ((Directional) data).setFacing(BlockFace.SOUTH);
                }
                prevFloorSign.setBlockData(data);
            } catch (Exception e) {
                // Sign keeps its default facing
            }
            prevFloorSign.update();
        }

        // The "next" sign's position is stored even on the top floor, where no sign was placed
        // there.
        playerBarrierLocation.put(playerId, nextFloorSignLocation);
    }

    /**
     * One generator is shared by mob counts, drop rolls and exploration chunk offsets.
     */
    private final Random random = new Random();

    /**
     * Handles right-clicks on any oak sign inside a tower whose first line matches, not only the
     * signs placed here. The floor is taken from the sign's own position.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || (clickedBlock.getType() != Material.OAK_SIGN && clickedBlock.getType() != Material.OAK_WALL_SIGN)) return;

        Sign sign = (Sign) clickedBlock.getState();
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        Location signLocation = clickedBlock.getLocation();

        TowerManager.TowerData tower = towerManager.getTowerAtLocation(signLocation);
        if (tower != null) {
            int currentFloor = towerManager.getFloorNumber(signLocation, tower);
            int unlockedFloor = towerManager.getUnlockedFloor(player, tower.getId());

            if (sign.getLine(0).equals("NEXT FLOOR")) {
                // The player may move up only to a floor already unlocked. Example: with floor 3
                // unlocked, a sign on floor 2 sends the player to floor 3, but a sign on floor 3
                // is refused.
                if (currentFloor < unlockedFloor) {
                    int nextFloor = currentFloor + 1;
                    Location teleportLocation = tower.getLocation().clone();
                    int nextFloorY = teleportLocation.getBlockY() + (nextFloor - 1) * tower.getFloorHeight() + 1;
                    teleportLocation.setY(nextFloorY);
                    // The arrival point is the next floor's Y at the tower's X centre, one block
                    // toward negative Z from the tower origin.
                    teleportLocation.add(tower.getWidth() / 2.0, 0, -1);
                    player.teleport(teleportLocation);
                    player.sendMessage(plugin.getMessageManager().getMessage("tower.teleported_to_floor")
                            .replace("%floor%", String.valueOf(nextFloor)));
                    // Only the stored marker is dropped here; no blocks are changed.
                    playerBarrierLocation.remove(playerId);
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage("tower.floor_not_unlocked"));
                }
                // Cancelling the event means the click does nothing else to the sign.
                event.setCancelled(true);
            } else if (sign.getLine(0).equals("PREVIOUS FLOOR")) {
                // Going down needs no unlock check; only floor 1 has no floor below it.
                if (currentFloor > 1) {
                    int prevFloor = currentFloor - 1;
                    Location teleportLocation = tower.getLocation().clone();
                    int prevFloorY = teleportLocation.getBlockY() + (prevFloor - 1) * tower.getFloorHeight() + 1;
                    teleportLocation.setY(prevFloorY);
                    teleportLocation.add(tower.getWidth() / 2.0, 0, -1);
                    player.teleport(teleportLocation);
                    player.sendMessage(plugin.getMessageManager().getMessage("tower.teleported_to_floor")
                            .replace("%floor%", String.valueOf(prevFloor)));
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage("tower.no_previous_floor"));
                }
                event.setCancelled(true);
            }
        }
    }
}
