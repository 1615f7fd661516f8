package net.coreprotect.utility;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Minecraft version read from the server's Bukkit version, in either the old form
 * ("1.21.11-R0.1-SNAPSHOT") or the year form ("26.2"). Unknown sorts below every known version.
 */
public final class MinecraftVersion implements Comparable<MinecraftVersion> {

    public static final MinecraftVersion UNKNOWN = new MinecraftVersion("", new int[0]);

    /**
     * Two or three numeric parts at the start, then nothing or a '-', '+' or space suffix.
     */
    private static final Pattern VERSION_FORMAT = Pattern.compile("^(\\d{1,4})\\.(\\d{1,3})(?:\\.(\\d{1,3}))?(?:[-+ ].*)?$");

    private final String raw;
    private final int[] parts;

    private MinecraftVersion(String raw, int[] parts) {
        this.raw = raw;
        this.parts = parts;
    }

    public static MinecraftVersion parse(String version) {
        if (version == null) {
            return UNKNOWN;
        }
        String trimmed = version.trim();
        Matcher matcher = VERSION_FORMAT.matcher(trimmed);
        if (!matcher.matches()) {
            return UNKNOWN;
        }
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        return new MinecraftVersion(trimmed, new int[] { Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), patch });
    }

    /**
     * Inverse of {@link #toAdapterVersion()}; zero or less gives UNKNOWN.
     */
    public static MinecraftVersion fromAdapterVersion(int adapterVersion) {
        if (adapterVersion <= 0) {
            return UNKNOWN;
        }
        int[] parts = { adapterVersion / 1_000_000, adapterVersion / 1_000 % 1_000, adapterVersion % 1_000 };
        return new MinecraftVersion(parts[0] + "." + parts[1] + (parts[2] == 0 ? "" : "." + parts[2]), parts);
    }

    /**
     * Packs major, minor and patch into one ordered int: 1.21.11 gives 1021011, 26.2 gives 26002000.
     * UNKNOWN gives 0.
     */
    public int toAdapterVersion() {
        return isUnknown() ? 0 : parts[0] * 1_000_000 + parts[1] * 1_000 + parts[2];
    }

    public String raw() {
        return raw;
    }

    public boolean isUnknown() {
        return parts.length == 0;
    }

    @Override
    public int compareTo(MinecraftVersion other) {
        if (isUnknown() || other.isUnknown()) {
            return Boolean.compare(!isUnknown(), !other.isUnknown());
        }
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof MinecraftVersion && Arrays.equals(parts, ((MinecraftVersion) object).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return isUnknown() ? "unknown" : parts[0] + "." + parts[1] + (parts[2] == 0 ? "" : "." + parts[2]);
    }
}
