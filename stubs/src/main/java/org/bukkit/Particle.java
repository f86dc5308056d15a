// Stand-in for org.bukkit.Particle (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

public enum Particle {
    CAMPFIRE_COSY_SMOKE, DUST;

    /**
     * Colour and size of a DUST particle; with no renderer, nothing reads them.
     */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
