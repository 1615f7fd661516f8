package net.coreprotect.model;

import java.util.Objects;

import org.bukkit.DyeColor;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/**
 * The text of both faces of a sign: lines 0-3 front, 4-7 back, the face colours (RGB), glow and
 * wax. Comparisons look at the lines of one face; edits write its lines, colour and glow and the
 * sign's wax.
 */
public final class SignState {

    private final String[] lines;
    private final int colorFront;
    private final int colorBack;
    private final boolean glowingFront;
    private final boolean glowingBack;
    private final boolean waxed;

    public SignState(String[] lines, int colorFront, int colorBack, boolean glowingFront, boolean glowingBack, boolean waxed) {
        this.lines = new String[8];
        for (int i = 0; i < 8 && lines != null && i < lines.length; i++) {
            this.lines[i] = lines[i];
        }
        this.colorFront = colorFront;
        this.colorBack = colorBack;
        this.glowingFront = glowingFront;
        this.glowingBack = glowingBack;
        this.waxed = waxed;
    }

    public static SignState capture(Sign sign) {
        String[] lines = new String[8];
        SignSide front = sign.getSide(Side.FRONT);
        SignSide back = sign.getSide(Side.BACK);
        for (int i = 0; i < 4; i++) {
            lines[i] = front.getLine(i);
            lines[i + 4] = back.getLine(i);
        }
        return new SignState(lines, front.getColor().getColor().asRGB(), back.getColor().getColor().asRGB(), front.isGlowingText(),
                back.isGlowingText(), sign.isWaxed());
    }

    public String line(int index) {
        return lines[index];
    }

    public int colorFront() {
        return colorFront;
    }

    public int colorBack() {
        return colorBack;
    }

    public boolean glowingFront() {
        return glowingFront;
    }

    public boolean glowingBack() {
        return glowingBack;
    }

    public boolean waxed() {
        return waxed;
    }

    /** True when a line of the given face differs from {@code other}. */
    public boolean hasChanges(SignState other, boolean front) {
        for (int i = start(front); i < start(front) + 4; i++) {
            if (!same(lines[i], other.lines[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this (the sign as it is) shows {@code expected} on every line of the face that
     * {@code restored} would change.
     */
    public boolean matchesChanges(SignState expected, SignState restored, boolean front) {
        for (int i = start(front); i < start(front) + 4; i++) {
            if (!same(expected.lines[i], restored.lines[i]) && !same(lines[i], expected.lines[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes this state's lines, colour (when it is a dye colour) and glow of the face, and the wax,
     * where they differ from {@code expected}.
     */
    public void applyChanges(Sign sign, SignState expected, boolean front) {
        SignSide side = sign.getSide(front ? Side.FRONT : Side.BACK);
        for (int i = start(front); i < start(front) + 4; i++) {
            if (!same(lines[i], expected.lines[i])) {
                side.setLine(i - start(front), lines[i] == null ? "" : lines[i]);
            }
        }
        int color = front ? colorFront : colorBack;
        if (color != (front ? expected.colorFront : expected.colorBack)) {
            for (DyeColor dye : DyeColor.values()) {
                if (dye.getColor().asRGB() == color) {
                    side.setColor(dye);
                }
            }
        }
        boolean glowing = front ? glowingFront : glowingBack;
        if (glowing != (front ? expected.glowingFront : expected.glowingBack)) {
            side.setGlowingText(glowing);
        }
        if (waxed != expected.waxed) {
            sign.setWaxed(waxed);
        }
    }

    private static int start(boolean front) {
        return front ? 0 : 4;
    }

    private static boolean same(String a, String b) {
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }
}
