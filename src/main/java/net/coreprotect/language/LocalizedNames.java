/*
 * Turns underscore-separated names into capitalized, space-separated words.
 */
package net.coreprotect.language;

import java.util.Locale;

public final class LocalizedNames {

    private LocalizedNames() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Turns a lower-case material name into words, e.g. "diamond_sword" into "Diamond Sword".
     */
    public static String formatMaterialPlain(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (String word : name.split("_")) {
            // Leading or doubled underscores give empty pieces; skipping them means "__a_b"
            // becomes "A B" with no stray spaces.
            if (word.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            // Only the first letter changes case; Locale.ROOT keeps this independent of the server
            // locale.
            result.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return result.toString();
    }
}
