// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit;

public final class Color {

    private final int rgb;

    Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && that.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]";
    }
}
