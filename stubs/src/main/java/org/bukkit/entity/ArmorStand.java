// Stand-in for org.bukkit.entity.ArmorStand (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location, UUID.randomUUID());
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
