// Stand-in for org.bukkit.entity.Player (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * An online player. What a game client would show is kept and printed: messages sent to the
 * player (getMessages), the action bar and the inventory view that is open.
 */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory;
    private final List<String> messages = new ArrayList<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private InventoryView openView;
    private String actionBar;
    private boolean op;
    private boolean flying;
    private boolean allowFlight;
    private boolean healthScaled;
    private double healthScale = 20;
    private float fallDistance;

    public Player(String name, UUID uuid, Location location, PlayerInventory inventory) {
        super(EntityType.PLAYER, location, uuid);
        this.name = name;
        this.inventory = inventory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        // Recorded in getMessages and printed to the host console with colour codes stripped,
        // where Paper would deliver it to the client.
        messages.add(message);
        Bukkit.getServer().output("[" + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * Host only: every message this player was sent, in order.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Host only: the text last shown on the action bar.
     */
    public String getActionBar() {
        return actionBar;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(getUniqueId()) == this;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * The newest attachment that names the permission decides; otherwise operators have every
     * permission and others none.
     */
    @Override
    public boolean hasPermission(String permission) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(permission);
            if (value != null) {
                return value;
            }
        }
        return op;
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    public boolean removeAttachment(PermissionAttachment attachment) {
        return attachments.remove(attachment);
    }

    /**
     * Host only: the permissions granted through attachments, for the console's info line.
     */
    public Set<String> getGrantedPermissions() {
        Set<String> granted = new TreeSet<>();
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((key, value) -> {
                if (hasPermission(key)) {
                    granted.add(key);
                }
            });
        }
        return granted;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, and a view already open is replaced without an
        // InventoryCloseEvent, while Paper fires both.
        openView = new InventoryView(top, this);
        StringBuilder shown = new StringBuilder("[" + name + "] opens " + ChatColor.stripColor(top.getTitle()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.hasItemMeta()) {
                String itemName = ChatColor.stripColor(item.getItemMeta().getDisplayName()).trim();
                if (!itemName.isEmpty()) {
                    shown.append("\n  ").append(slot).append(": ").append(itemName).append(" (").append(item.getType()).append(")");
                    List<String> lore = item.getItemMeta().getLore();
                    if (lore != null) {
                        lore.forEach(line -> shown.append("\n      ").append(ChatColor.stripColor(line)));
                    }
                }
            }
        }
        Bukkit.getServer().output(shown.toString());
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            // No InventoryCloseEvent is fired here, unlike Paper.
            Bukkit.getServer().output("[" + name + "] closes " + ChatColor.stripColor(openView.getTitle()));
            openView = null;
        }
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Standing on a solid block and not flying.
     */
    public boolean isOnGround() {
        Location at = getLocation();
        // Worked out from the block 0.001 below the feet, while Paper reports the on-ground state
        // the client sends.
        return !flying && getWorld().getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() - 0.001), at.getBlockZ()).isSolid();
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) {
            flying = false;
        }
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public void setHealthScaled(boolean scaled) {
        this.healthScaled = scaled;
    }

    public void setHealthScale(double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("Health scale must be greater than 0");
        }
        this.healthScale = scale;
    }

    /**
     * Fires PlayerTeleportEvent; a cancelled teleport leaves the player where they are.
     */
    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    /**
     * Entering a chunk for the first time loads it.
     */
    @Override
    public void setLocation(Location location) {
        super.setLocation(location);
        location.getWorld().loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Fires PlayerDeathEvent, shows the death message, then respawns the player at full health.
     */
    @Override
    protected void die() {
        PlayerDeathEvent event = new PlayerDeathEvent(this, name + " died");
        Bukkit.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null) {
            Bukkit.getServer().broadcastMessage(event.getDeathMessage());
        }
        // The player is healed in place at once, with no death screen and no PlayerRespawnEvent as
        // in Paper.
        setHealth(getMaxHealth());
    }

    public Spigot spigot() {
        return spigot;
    }

    /**
     * The chat and action-bar channel of the client; the console shows the action bar when it
     * changes.
     */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            if (position != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(text);
            } else if (!text.equals(actionBar)) {
                actionBar = text;
                Bukkit.getServer().output("[" + name + " action bar] " + ChatColor.stripColor(text));
            }
        }
    }
}
