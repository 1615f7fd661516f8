package top.privilor.hyperprotect.integration.craftengine;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure encode / parse helpers for the CraftEngine furniture marker that CoreProtect stores
 * as a regular block_data string.
 *
 * <p>Format: {@code craftengine:furniture[<id>|<variant>|<x>|<y>|<z>|<yaw>|<pitch>]}</p>
 *
 * <p>The id and variant are Base64-url-encoded, so they can never contain the {@code |} or
 * {@code ]} delimiters that the marker format uses.</p>
 *
 * <p>Separately, the opaque CraftEngine PDC byte array can be carried in the block meta
 * as a {@code byte[]} wrapped in a map (see {@link #wrapPdcMeta(byte[])}).</p>
 */
public final class CraftEngineFurnitureData {

    public static final String MARKER_PREFIX = "craftengine:furniture[";
    public static final String MARKER_SUFFIX = "]";
    public static final String META_PDC_KEY = "ce_furniture_pdc";

    /**
     * Parsed components of a furniture marker string.
     */
    public record ParsedFurniture(String id, String variant, double x, double y, double z, float yaw, float pitch) {}

    private CraftEngineFurnitureData() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return true iff {@code data} matches the furniture marker shape exactly (prefix +
     *         suffix) and has a non-empty body. Does not parse.
     */
    public static boolean isFurnitureMarker(String data) {
        // Strictly greater than prefix plus suffix, so the body between them has at least one
        // character.
        return data != null
                && data.length() > MARKER_PREFIX.length() + MARKER_SUFFIX.length()
                && data.startsWith(MARKER_PREFIX)
                && data.endsWith(MARKER_SUFFIX);
    }

    /**
     * Encodes a furniture placement into a CoreProtect-compatible marker string.
     *
     * @param furnitureId CraftEngine furniture id, e.g. {@code "example:chair"}
     * @param variant     the furniture variant; null is stored as empty
     * @param x           world x
     * @param y           world y
     * @param z           world z
     * @param yaw         entity yaw in degrees
     * @param pitch       entity pitch in degrees
     * @return marker string; never null
     * @throws IllegalArgumentException if {@code furnitureId} is null or empty
     */
    public static String encode(String furnitureId, String variant, double x, double y, double z, float yaw, float pitch) {
        if (furnitureId == null || furnitureId.isEmpty()) {
            throw new IllegalArgumentException("furnitureId must not be empty");
        }
        // Lowercase the id so stored markers compare consistently.
        String normalizedId = furnitureId.toLowerCase(Locale.ROOT);
        String safeVariant = variant == null ? "" : variant;
        // URL-safe Base64 without padding uses only letters, digits, '-' and '_', e.g. "a:b"
        // becomes "YTpi".
        String encodedId = Base64.getUrlEncoder().withoutPadding().encodeToString(normalizedId.getBytes(StandardCharsets.UTF_8));
        String encodedVariant = Base64.getUrlEncoder().withoutPadding().encodeToString(safeVariant.getBytes(StandardCharsets.UTF_8));
        // Coordinates use Double/Float.toString, which may yield exponent form such as "1.0E10";
        // parse reads that back.
        return MARKER_PREFIX
                + encodedId + "|"
                + encodedVariant + "|"
                + formatDouble(x) + "|"
                + formatDouble(y) + "|"
                + formatDouble(z) + "|"
                + formatFloat(yaw) + "|"
                + formatFloat(pitch)
                + MARKER_SUFFIX;
    }

    /**
     * Parses a CoreProtect-stored marker back into its component fields.
     *
     * @return the parsed record, or {@code null} if the marker is malformed
     */
    public static ParsedFurniture parse(String marker) {
        if (!isFurnitureMarker(marker)) {
            return null;
        }
        String body = marker.substring(MARKER_PREFIX.length(), marker.length() - MARKER_SUFFIX.length());
        // Limit -1 keeps trailing empty fields, so an empty segment still counts toward the
        // required seven.
        String[] parts = body.split("\\|", -1);
        if (parts.length != 7) {
            return null;
        }
        try {
            String id = decodeBase64(parts[0]);
            // The id must decode to non-empty text; the variant may be empty.
            if (id == null || id.isEmpty()) {
                return null;
            }
            String variant = decodeBase64(parts[1]);
            double x = Double.parseDouble(parts[2]);
            double y = Double.parseDouble(parts[3]);
            double z = Double.parseDouble(parts[4]);
            float yaw = Float.parseFloat(parts[5]);
            float pitch = Float.parseFloat(parts[6]);
            // NaN and infinite values are rejected, even though they parse.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                return null;
            }
            // Lowercase the id so exact-match checks work regardless of how the marker was encoded.
            return new ParsedFurniture(id.toLowerCase(Locale.ROOT), variant == null ? "" : variant, x, y, z, yaw, pitch);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Extracts just the {@code <id>} portion of a marker. The id is stored Base64-url encoded
     * in the first segment, so the first {@code |} after the prefix is always the field
     * separator.
     *
     * @return decoded lowercase id, or {@code null} if {@code marker} isn't a valid marker
     */
    public static String extractId(String marker) {
        if (!isFurnitureMarker(marker)) {
            return null;
        }
        int start = MARKER_PREFIX.length();
        int sep = marker.indexOf('|', start);
        // No separator, or an empty first segment, means no id.
        if (sep <= start) {
            return null;
        }
        try {
            String decoded = decodeBase64(marker.substring(start, sep));
            return decoded == null || decoded.isEmpty() ? null : decoded.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Wraps CraftEngine PDC bytes into a meta list holding a single map
     * {@code {META_PDC_KEY: byte[]}}.
     *
     * <p>Returns {@code null} when {@code pdcBytes} is null or empty.</p>
     */
    public static List<Object> wrapPdcMeta(byte[] pdcBytes) {
        if (pdcBytes == null || pdcBytes.length == 0) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>(2);
        entry.put(META_PDC_KEY, pdcBytes);
        // The returned list is immutable and holds the caller's array itself.
        return Collections.singletonList(entry);
    }

    /**
     * Recovers the PDC bytes previously stored via {@link #wrapPdcMeta(byte[])}. Walks the
     * meta list looking for the first Map carrying META_PDC_KEY with a non-empty byte[]
     * value. Returns {@code null} for a {@code null}/empty list or when no such entry exists.
     */
    public static byte[] extractPdcMeta(List<?> meta) {
        if (meta == null || meta.isEmpty()) {
            return null;
        }
        for (Object item : meta) {
            if (item instanceof Map<?, ?> map) {
                Object value = map.get(META_PDC_KEY);
                // Entries that are not maps, or that carry an empty or non-byte[] value, are
                // skipped.
                if (value instanceof byte[] bytes && bytes.length > 0) {
                    return bytes;
                }
            }
        }
        return null;
    }

    private static String decodeBase64(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            // An empty segment decodes to "" rather than failing.
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException urlFailure) {
            // Fallback for markers written in the standard alphabet ('+', '/'); if this also
            // fails, the exception reaches the caller, which returns null.
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
    }

    private static String formatDouble(double value) {
        return Double.toString(value);
    }

    private static String formatFloat(float value) {
        return Float.toString(value);
    }
}
