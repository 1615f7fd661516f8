package net.coreprotect.command.parser;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the give token of {@code give #<token>}.
 */
public final class GivableItemIdParser {

    /** Ten characters of the token alphabet (digits and lower-case letters without i, l, o, u). */
    private static final Pattern TOKEN = Pattern.compile("^[0-9a-hjkmnp-tv-z]{10}$");

    private GivableItemIdParser() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Exactly {@code ["give", "#<token>"]}; returns the token without '#', lower-cased, or null.
     */
    public static String parseStrictGivableToken(String[] args) {
        if (args == null || args.length != 2 || args[1] == null) {
            return null;
        }
        String arg = args[1].trim();
        if (!arg.startsWith("#")) {
            return null;
        }
        String token = arg.substring(1).toLowerCase(Locale.ROOT);
        return TOKEN.matcher(token).matches() ? token : null;
    }
}
