package net.coreprotect.utility;

/**
 * One chat line with the plugin prefix in front.
 */
public final class ChatMessage {

    private final String text;

    public ChatMessage(String text) {
        this.text = text;
    }

    public String build() {
        return Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + text;
    }
}
