package top.privilor.hyperprotect.farm;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Settings of the {@code farm-control} section of config.yml: which automated (farm) changes are
 * logged, how actors are attributed through entities and fire, and how repeated player
 * interactions at one block are handled. A missing section or key keeps the default.
 */
public final class FarmControlConfig {

    /** OFF logs every interaction; MONITOR counts hotspots but logs all; SUPPRESS skips repeats past the threshold. */
    public enum Mode {
        OFF,
        MONITOR,
        SUPPRESS
    }

    private static final long GIB = 1024L * 1024L * 1024L;
    private static volatile FarmControlConfig active = new FarmControlConfig(null);

    private final boolean enabled;
    private final Mode mode;
    private final boolean indirectPlayerAttribution;
    private final long fireTrackingMaxAgeMillis;
    private final boolean cauldronNaturalChange;
    private final boolean cauldronChange;
    private final boolean furnaceTransactions;
    private final boolean spongeAbsorb;
    private final boolean playerBlockModify;
    private final boolean copperGolemTransactions;
    private final int interactionThreshold;
    private final int interactionWindowSeconds;

    private FarmControlConfig(ConfigurationSection section) {
        enabled = bool(section, "enabled", true);
        Mode parsed;
        try {
            parsed = Mode.valueOf(String.valueOf(value(section, "mode", "suppress")).trim().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            parsed = Mode.SUPPRESS;
        }
        mode = parsed;
        indirectPlayerAttribution = bool(section, "indirect-player-attribution", true);
        fireTrackingMaxAgeMillis = Math.max(0, number(section, "fire-tracking-max-age-seconds", 300)) * 1000L;
        cauldronNaturalChange = bool(section, "cauldron-natural-change", true);
        cauldronChange = bool(section, "cauldron-change", true);
        furnaceTransactions = bool(section, "furnace-transactions", true);
        spongeAbsorb = bool(section, "sponge-absorb", true);
        playerBlockModify = bool(section, "player-block-modify", true);
        copperGolemTransactions = bool(section, "copper-golem-transactions", true);
        interactionThreshold = Math.max(1, number(section, "interaction-threshold", 30));
        interactionWindowSeconds = Math.max(1, number(section, "interaction-window-seconds", 10));
    }

    /** Never null: the defaults until config.yml is read. */
    public static FarmControlConfig active() {
        return active;
    }

    /** Reads the {@code farm-control} section of the config root (null or missing: defaults). */
    public static FarmControlConfig fromYaml(ConfigurationSection root) {
        return new FarmControlConfig(root == null ? null : root.getConfigurationSection("farm-control"));
    }

    public static void setActive(FarmControlConfig config) {
        if (config != null) {
            active = config;
        }
    }

    /**
     * Size factor of the farm tracker: "auto" follows the heap (0.5 up to 2 GiB, 1 up to 8 GiB, 2
     * up to 32 GiB, else 4); a number, optionally ending in "x", is taken as is within 0.25..8;
     * anything else gives 1.
     */
    public static double resolveScaleFactor(String spec, long maxHeapBytes) {
        String normalized = spec == null ? "auto" : spec.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("auto")) {
            return maxHeapBytes <= 2 * GIB ? 0.5D : maxHeapBytes <= 8 * GIB ? 1.0D : maxHeapBytes <= 32 * GIB ? 2.0D : 4.0D;
        }
        if (normalized.endsWith("x")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            double factor = Double.parseDouble(normalized);
            return Double.isFinite(factor) ? Math.max(0.25D, Math.min(8.0D, factor)) : 1.0D;
        }
        catch (NumberFormatException e) {
            return 1.0D;
        }
    }

    private static Object value(ConfigurationSection section, String key, Object def) {
        return section != null && section.contains(key) ? section.get(key, def) : def;
    }

    private static boolean bool(ConfigurationSection section, String key, boolean def) {
        return value(section, key, def) instanceof Boolean value ? value : def;
    }

    private static int number(ConfigurationSection section, String key, int def) {
        return value(section, key, def) instanceof Number value ? value.intValue() : def;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Mode getMode() {
        return enabled ? mode : Mode.OFF;
    }

    public boolean isIndirectPlayerAttribution() {
        return indirectPlayerAttribution;
    }

    public long getFireTrackingMaxAgeMillis() {
        return fireTrackingMaxAgeMillis;
    }

    public boolean isCauldronNaturalChange() {
        return cauldronNaturalChange;
    }

    public boolean isCauldronChange() {
        return cauldronChange;
    }

    public boolean isFurnaceTransactions() {
        return furnaceTransactions;
    }

    public boolean isSpongeAbsorb() {
        return spongeAbsorb;
    }

    public boolean isPlayerBlockModify() {
        return playerBlockModify;
    }

    public boolean isCopperGolemTransactions() {
        return copperGolemTransactions;
    }

    public int getInteractionThreshold() {
        return interactionThreshold;
    }

    public int getInteractionWindowSeconds() {
        return interactionWindowSeconds;
    }
}
