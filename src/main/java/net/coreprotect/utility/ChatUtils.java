package net.coreprotect.utility;

public final class ChatUtils {

    private ChatUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Removes every section-sign code (colours, formats, and the pairs of a "§x" hex colour), and
     * a trailing lone section sign.
     */
    public static String stripFormatting(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == ChatComponentParser.COLOR_CHAR) {
                i++;
                continue;
            }
            result.append(character);
        }
        return result.toString();
    }
}
