package net.coreprotect.database;

import java.util.Collection;
import java.util.Locale;

/**
 * Case-folding helpers for message filter values containing non-ASCII letters.
 */
public final class MessageFilterSql {

    private MessageFilterSql() {
    }

    /**
     * Returns false for null. For example, "Ärger" gives true and "abc" gives false.
     */
    public static boolean hasUnicodeCase(String value) {
        // Non-ASCII code points with distinct case forms, plus sharp s (U+00DF).
        return value != null && value.codePoints().anyMatch(codePoint ->
                codePoint > 127
                        && (Character.toLowerCase(codePoint) != Character.toUpperCase(codePoint)
                        || codePoint == 223));
    }

    public static boolean anyHasUnicodeCase(Collection<String> values) {
        // A null or empty collection gives false.
        if (values == null || values.isEmpty()) {
            return false;
        }

        for (String value : values) {
            if (hasUnicodeCase(value)) {
                return true;
            }
        }

        return false;
    }

    public static String lower(String value) {
        // Fold the final sigma to the regular lowercase sigma.
        return value == null ? null : value.toLowerCase(Locale.ROOT).replace('\u03c2', '\u03c3');
    }
}
