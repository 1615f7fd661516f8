package net.coreprotect.utility;

/**
 * Legacy section-sign colour codes. DARK_AQUA is not final: the Paper adapter swaps in a hex
 * shade when it starts.
 */
public final class Color {

    public static final String AQUA = "\u00A7b";
    public static String DARK_AQUA = "\u00A73";
    public static final String DARK_GREY = "\u00A78";
    public static final String GREEN = "\u00A7a";
    public static final String GREY = "\u00A77";
    public static final String RED = "\u00A7c";
    public static final String WHITE = "\u00A7f";
    public static final String YELLOW = "\u00A7e";

    private Color() {
        throw new IllegalStateException("Utility class");
    }
}
