package net.coreprotect.config;

import java.util.logging.Logger;

/**
 * Parses a duration setting given in seconds, with an optional
 * {@code s}/{@code m}/{@code h}/{@code d} suffix, or {@code auto}.
 */
public final class WindowSetting {

    /** Value returned for {@code auto} and for invalid input. */
    public static final int AUTO = 0;

    private WindowSetting() {
    }

    /**
     * Parse a window setting into seconds. Values outside {@code [min, max]} or
     * that cannot be parsed log a warning and return {@code AUTO}.
     */
    public static int parse(String key, String value, int min, int max) {
        // null and auto return AUTO without a warning.
        if (value == null || value.trim().equalsIgnoreCase("auto")) {
            return AUTO;
        }
        String spec = value.trim().toLowerCase(java.util.Locale.ROOT);
        try {
            // A trailing s or no suffix means seconds; e.g. "2h" gives 7200.
            int multiplier = spec.endsWith("d") ? 86400
                    : spec.endsWith("h") ? 3600
                    : spec.endsWith("m") ? 60 : 1;
            String number = spec.matches(".*[smhd]$") ? spec.substring(0, spec.length() - 1) : spec;
            // multiplyExact throws on int overflow, so "30000d" (2,592,000,000 seconds) takes the
            // warning path instead of wrapping around.
            int seconds = Math.multiplyExact(Integer.parseInt(number), multiplier);
            if (seconds >= min && seconds <= max) {
                return seconds;
            }
        } catch (ArithmeticException | NumberFormatException ignored) {
            // fall through to warning
        }
        // Out-of-range and unparseable values both end up here.
        Logger.getLogger("HyperProtect").warning(key + ": expected auto or " + min + ".." + max + " seconds (s/m/h/d); using auto");
        return AUTO;
    }
}
