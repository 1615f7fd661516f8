// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit;

public enum DyeColor {
    WHITE(0x0, 0xF9FFFE),
    ORANGE(0x1, 0xF9801D),
    MAGENTA(0x2, 0xC74EBD),
    LIGHT_BLUE(0x3, 0x3AB3DA),
    YELLOW(0x4, 0xFED83D),
    LIME(0x5, 0x80C71F),
    PINK(0x6, 0xF38BAA),
    GRAY(0x7, 0x474F52),
    LIGHT_GRAY(0x8, 0x9D9D97),
    CYAN(0x9, 0x169C9C),
    PURPLE(0xA, 0x8932B8),
    BLUE(0xB, 0x3C44AA),
    BROWN(0xC, 0x835432),
    GREEN(0xD, 0x5E7C16),
    RED(0xE, 0xB02E26),
    BLACK(0xF, 0x1D1D21);

    private final byte woolData;
    private final Color color;

    /**
     * Unlike Bukkit's DyeColor, this stub keeps only the wool data and the colour, with no dye
     * data and no firework colour.
     */
    DyeColor(int woolData, int rgb) {
        this.woolData = (byte) woolData;
        this.color = new Color(rgb);
    }

    @Deprecated
    public byte getWoolData() {
        return woolData;
    }

    public Color getColor() {
        return color;
    }

    @Deprecated
    public static DyeColor getByWoolData(byte data) {
        for (DyeColor value : values()) {
            if (value.woolData == data) {
                return value;
            }
        }
        return null;
    }
}
