package net.coreprotect.utility;

public final class StringUtils {

    private StringUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The hover text for a clickable command: the command in grey, with any section signs taken out
     * so the command's own text cannot restyle the hover.
     */
    public static String hoverCommandFilter(String command) {
        return Color.GREY + command.replace("\u00a7", "");
    }
}
