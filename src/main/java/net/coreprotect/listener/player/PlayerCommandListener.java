package net.coreprotect.listener.player;

import java.util.Locale;
import java.util.Set;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Logs each player command to the queue when the world's PLAYER_COMMANDS option is on, with the
 * arguments of auth-bearing commands replaced first.
 */
public final class PlayerCommandListener implements Listener {

    // Commands whose arguments after the command name are treated as
    // credentials or 2FA factors and must never be persisted. Matched against
    // the bare command name (no leading '/', no namespace prefix),
    // case-insensitively.
    private static final Set<String> SENSITIVE_COMMANDS = Set.of(// Password-bearing auth commands
            "login", "l", "register", "reg", "changepassword", "changepass", "cp", "passwd", "password", "auth",
            // 2FA / TOTP setup
            "2fa", "totp", "email",
            // Account teardown and password changes
            "unregister", "setpassword",
            // Account recovery
            "recover",
            // PIN-bearing flows
            "pin");

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!Config.getConfig(player.getWorld()).PLAYER_COMMANDS) {
            return;
        }

        // Whole seconds, taken before sanitizing so the stored time is the moment the event fired.
        long timestamp = System.currentTimeMillis() / 1000;
        String safeMessage = sanitizeAndRedactCommand(event.getMessage());
        // A message that sanitizes to nothing is not stored at all.
        if (safeMessage == null || safeMessage.isBlank()) {
            return;
        }
        Queue.queuePlayerCommand(player, safeMessage, timestamp);
    }

    /**
     * Sanitizes the raw event message for storage, then redacts the arguments
     * of any auth-bearing command and sanitizes the result again. Returns null
     * when the input is null.
     *
     * @param rawMessage raw command string from the Player API
     * @return storage-ready command string, or null
     */
    public static String sanitizeAndRedactCommand(String rawMessage) {
        if (rawMessage == null) {
            return null;
        }
        String cleaned = Queue.sanitizeTextForStorage(rawMessage, 1024);
        // A null or empty first pass is returned unchanged, so redaction never sees it.
        if (cleaned == null || cleaned.isEmpty()) {
            return cleaned;
        }
        String redacted = redactSensitiveCommand(cleaned);
        // Redaction rebuilds the string, so the 1024 limit and sanitizing are applied again to the
        // exact text that gets stored.
        return Queue.sanitizeTextForStorage(redacted, 1024);
    }

    /**
     * Redact any credentials/2FA factors that follow an auth-bearing command.
     * Returns the trimmed string if the command isn't sensitive. The caller
     * is responsible for sanitizing the result before persisting.
     *
     * Matches both bare commands ({@code /login hunter2}) and namespaced
     * variants ({@code /authme:login hunter2}).
     *
     * @param commandLine full command including leading '/'
     * @return redacted command line
     */
    public static String redactSensitiveCommand(String commandLine) {
        if (commandLine == null || commandLine.isEmpty()) {
            return commandLine;
        }

        // Find end of the command name (first whitespace). If the line is just
        // "/cmd" with no args, there's nothing to redact.
        String trimmed = commandLine.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        int firstSpace = findFirstWhitespace(trimmed);
        // With no whitespace there are no arguments, so even a sensitive command name is returned
        // as is.
        if (firstSpace < 0) {
            return trimmed;
        }

        String commandToken = trimmed.substring(0, firstSpace);
        // Strip leading slashes; tolerate // too.
        int prefixEnd = 0;
        while (prefixEnd < commandToken.length() && commandToken.charAt(prefixEnd) == '/') {
            prefixEnd++;
        }
        String bare = commandToken.substring(prefixEnd);
        // Strip namespace prefix (e.g. authme:login -> login).
        int colon = bare.lastIndexOf(':');
        // lastIndexOf takes the part after the final colon: "a:b:login" gives "login". A trailing
        // colon such as "login:" keeps the whole token.
        if (colon >= 0 && colon + 1 < bare.length()) {
            bare = bare.substring(colon + 1);
        }

        if (SENSITIVE_COMMANDS.contains(bare.toLowerCase(Locale.ROOT))) {
            // The original token, slashes and namespace included, is kept, and all arguments
            // collapse into one marker: "/LOGIN abc def" becomes "/LOGIN <redacted>".
            return commandToken + " <redacted>";
        }
        return trimmed;
    }

    /**
     * Uses Character.isWhitespace, so tabs split the command name too. Returns -1 when there is
     * none.
     */
    private static int findFirstWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
