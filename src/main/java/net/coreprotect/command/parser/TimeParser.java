package net.coreprotect.command.parser;

import java.util.Locale;

/**
 * Parses {@code t:}/{@code time:} durations and row counts.
 */
public final class TimeParser {

    private TimeParser() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Scans args from index 1 for {@code t:<duration>} or {@code t:<duration>-<duration>}, where a
     * duration is a sequence of number+unit (s, m, h, d, w, y), e.g. {@code 2d5h}, {@code 1.5h}.
     * Returns {@code {start, end}} in epoch seconds ({@code end} 0 = now); {@code {0, 0}} when no
     * time is given; null when a time argument is malformed.
     */
    public static long[] parseTime(String[] args) {
        long[] range = { 0L, 0L };
        if (args == null) {
            return range;
        }
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 1; i < args.length; i++) {
            String lower = args[i] == null ? "" : args[i].trim().toLowerCase(Locale.ROOT);
            if (!lower.startsWith("t:") && !lower.startsWith("time:")) {
                continue;
            }
            String value = ParserUtils.value(lower);
            String[] parts = value.split("-", -1);
            if (parts.length > 2) {
                return null;
            }
            long first = parseDuration(parts[0]);
            long second = parts.length == 2 ? parseDuration(parts[1]) : 0L;
            if (first <= 0L || second < 0L || (parts.length == 2 && second == 0L)) {
                return null;
            }
            long older = Math.max(first, second);
            long newer = parts.length == 2 ? Math.min(first, second) : 0L;
            range[0] = now - older;
            range[1] = newer > 0L ? now - newer : 0L;
        }
        return range;
    }

    /** Seconds of a duration such as {@code 1w2d}, or -1 when malformed. */
    public static long parseDuration(String value) {
        if (value == null || value.isEmpty()) {
            return -1L;
        }
        double total = 0;
        int index = 0;
        while (index < value.length()) {
            int start = index;
            while (index < value.length() && (Character.isDigit(value.charAt(index)) || value.charAt(index) == '.')) {
                index++;
            }
            if (start == index || index >= value.length()) {
                return -1L;
            }
            double amount;
            try {
                amount = Double.parseDouble(value.substring(start, index));
            }
            catch (NumberFormatException e) {
                return -1L;
            }
            long unit = switch (value.charAt(index)) {
                case 's' -> 1L;
                case 'm' -> 60L;
                case 'h' -> 3600L;
                case 'd' -> 86400L;
                case 'w' -> 604800L;
                case 'y' -> 31536000L;
                default -> -1L;
            };
            if (unit < 0L) {
                return -1L;
            }
            total += amount * unit;
            index++;
        }
        return (long) total;
    }

    /** A positive whole number, or 0 when the text is not one. */
    public static int parseRows(String value) {
        if (value == null) {
            return 0;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > 9 || !trimmed.chars().allMatch(Character::isDigit)) {
            return 0;
        }
        return Integer.parseInt(trimmed);
    }
}
