package net.coreprotect.command.parser;

/**
 * Shared checks for command arguments.
 */
public final class ParserUtils {

    public static final int MAX_COMMAND_LENGTH = 512;

    private ParserUtils() {
        throw new IllegalStateException("Utility class");
    }

    /** True when the arguments joined by spaces are longer than 512 characters. */
    public static boolean isCommandLengthExceeded(String[] args) {
        if (args == null) {
            return false;
        }
        int length = 0;
        for (String arg : args) {
            length += (arg == null ? 0 : arg.length()) + 1;
        }
        return length - 1 > MAX_COMMAND_LENGTH;
    }

    /** The value after the first ':' of a token, trimmed. */
    public static String value(String token) {
        int colon = token.indexOf(':');
        return colon < 0 ? token.trim() : token.substring(colon + 1).trim();
    }
}
