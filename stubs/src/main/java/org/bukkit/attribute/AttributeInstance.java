// Stand-in for org.bukkit.attribute.AttributeInstance (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.attribute;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }
}
