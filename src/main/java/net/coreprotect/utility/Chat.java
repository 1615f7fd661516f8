package net.coreprotect.utility;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.paper.PaperComponentChat;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Sends legacy section-sign text and {@code <COMPONENT>} markup to senders, and escapes text for
 * that markup. Escapes use a backslash: {@code \\} for a backslash, {@code \l} for '<' and
 * {@code \p} for '|'.
 */
public final class Chat {

    private static final String LEGACY_DARK_AQUA = "\u00A73";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character(ChatComponentParser.COLOR_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private Chat() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The Paper adapter sends players a component with clickable links; any other sender, or no
     * adapter yet, gets the legacy text deserialised into a component.
     */
    public static void sendMessage(CommandSender sender, String message) {
        PaperAdapter adapter = PaperAdapter.ADAPTER;
        if (adapter != null && adapter.sendMessage(sender, message)) {
            return;
        }

        String text = sender instanceof ConsoleCommandSender ? downsampleDarkAqua(message) : message;
        sender.sendMessage(LEGACY.deserialize(text));
    }

    /**
     * Sends text that may hold {@code <COMPONENT>} tags (commands, popups, translations,
     * suggestions).
     */
    public static void sendComponent(CommandSender sender, String message) {
        PaperAdapter adapter = PaperAdapter.ADAPTER;
        if (adapter != null && adapter.sendComponent(sender, message, null)) {
            return;
        }

        sender.sendMessage(PaperComponentChat.buildComponent(message, null, sender instanceof ConsoleCommandSender, sender instanceof Player));
    }

    /**
     * Sends lookup result lines (newline-separated), each of which may hold component tags; null
     * sends nothing.
     */
    public static void sendLookupComponents(CommandSender sender, String result) {
        if (result != null && !result.isEmpty()) {
            sendLookupComponents(sender, Arrays.asList(result.split("\n")));
        }
    }

    public static void sendLookupComponents(CommandSender sender, List<String> lines) {
        if (sender == null || lines == null) {
            return;
        }
        for (String line : lines) {
            if (line != null) {
                sendComponent(sender, line);
            }
        }
    }

    /** Sign lookup lines: a result line and the sign text it carries go out as one message each. */
    public static void sendSignLookupComponents(CommandSender sender, List<String> lines) {
        sendLookupComponents(sender, lines);
    }

    /**
     * Raw console line; callers add their own prefix. Without a server it goes to a JDK logger.
     */
    public static void sendConsoleMessage(String message) {
        if (Bukkit.getServer() == null) {
            Logger.getLogger("HyperProtect").info(ChatUtils.stripFormatting(message));
            return;
        }

        sendMessage(Bukkit.getConsoleSender(), message);
    }

    public static void console(String message) {
        sendConsoleMessage("[HyperProtect] " + message);
    }

    /**
     * Replaces the hex shade the Paper adapter gives Color.DARK_AQUA by the legacy code, for the
     * console.
     */
    public static String downsampleDarkAqua(String text) {
        String darkAqua = Color.DARK_AQUA;
        if (text == null || darkAqua.equals(LEGACY_DARK_AQUA)) {
            return text;
        }
        return text.replace(darkAqua, LEGACY_DARK_AQUA);
    }

    /**
     * Escapes a value for a '|'-separated field inside a tag.
     */
    public static String escapeComponent(String text) {
        return escapeComponentTags(text).replace("|", "\\p");
    }

    /**
     * Escapes text so that it cannot open or close a tag.
     */
    public static String escapeComponentTags(String text) {
        return text.replace("\\", "\\\\").replace("<", "\\l");
    }

    public static String unescapeComponent(String text) {
        return unescape(text, true);
    }

    public static String unescapeComponentTags(String text) {
        return unescape(text, false);
    }

    private static String unescape(String text, boolean pipes) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }

        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (character == '\\' && (next == '\\' || next == 'l' || (pipes && next == 'p'))) {
                result.append(next == '\\' ? '\\' : next == 'l' ? '<' : '|');
                i++;
                continue;
            }
            result.append(character);
        }
        return result.toString();
    }
}
