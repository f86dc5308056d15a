// Stand-in for org.bukkit.Color (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Each component must lie in 0-255, as on a server.
     */
    public static Color fromRGB(int red, int green, int blue) {
        for (int component : new int[] {red, green, blue}) {
            if (component < 0 || component > 255) {
                throw new IllegalArgumentException("Colour component out of range 0-255: " + component);
            }
        }
        return new Color(red, green, blue);
    }

    @Override
    public String toString() {
        return "Color[" + red + "," + green + "," + blue + "]";
    }
}
