package net.coreprotect.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Token helpers shared by the command parsers.
 */
public final class CommandArguments {

    private CommandArguments() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Joins a key written apart from its value ("r:" "10" gives "r:10") and a list continued in
     * the next token ("u:a," "b" gives "u:a,b"). Null tokens pass through.
     */
    public static List<String> mergeSeparatedValues(List<String> tokens) {
        List<String> merged = new ArrayList<>(tokens.size());
        String pending = null;
        for (String token : tokens) {
            if (token == null) {
                if (pending != null) {
                    merged.add(pending);
                    pending = null;
                }
                merged.add(null);
                continue;
            }
            String value = token.trim();
            if (value.isEmpty()) {
                continue;
            }
            String current = pending != null ? pending + value : value;
            pending = null;
            if (current.endsWith(":") || current.endsWith(",")) {
                pending = current;
            }
            else {
                merged.add(current);
            }
        }
        if (pending != null) {
            merged.add(pending);
        }
        return merged;
    }

    /** Trimmed and lower-cased; never null. */
    public static String normalize(String token) {
        return token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
    }
}
