package net.coreprotect.command.parser;

/**
 * Reads coordinate and radius arguments.
 */
public final class LocationParser {

    private static final String[] COORDINATE_KEYS = { "c:", "coord:", "coords:", "loc:", "location:" };

    private LocationParser() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The value after a coordinate key ({@code c:}, {@code coord:}, {@code coords:}, {@code loc:},
     * {@code location:}), or null when the token is not a coordinate argument.
     */
    public static String stripCoordinatePrefix(String normalizedToken) {
        if (normalizedToken == null) {
            return null;
        }
        for (String key : COORDINATE_KEYS) {
            if (normalizedToken.startsWith(key)) {
                return normalizedToken.substring(key.length()).trim();
            }
        }
        return null;
    }

    /** {@code x,y,z} as whole block coordinates, or null when malformed. */
    public static int[] parseCoordinates(String value) {
        String[] parts = value.split(",", -1);
        if (parts.length != 3) {
            return null;
        }
        int[] result = new int[3];
        try {
            for (int i = 0; i < 3; i++) {
                result[i] = (int) Math.floor(Double.parseDouble(parts[i].trim()));
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * A radius value: {@code N} (N across x and z, every height), {@code HxV} (H across x and z,
     * V up and down) or {@code XxYxZ}. Gives {@code {rx, ry or null, rz}}, or null when malformed.
     */
    public static Integer[] parseRadius(String value) {
        String[] parts = value.split("x", -1);
        if (parts.length > 3) {
            return null;
        }
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int parsed = TimeParser.parseRows(parts[i]);
            if (parsed <= 0 && !"0".equals(parts[i].trim())) {
                return null;
            }
            numbers[i] = parsed;
        }
        return switch (numbers.length) {
            case 1 -> new Integer[] { numbers[0], null, numbers[0] };
            case 2 -> new Integer[] { numbers[0], numbers[1], numbers[0] };
            default -> new Integer[] { numbers[0], numbers[1], numbers[2] };
        };
    }
}
