// Stand-in for org.bukkit.Particle (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

public enum Particle {
    CAMPFIRE_COSY_SMOKE, DUST;

    /**
     * Colour and size of a DUST particle.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
