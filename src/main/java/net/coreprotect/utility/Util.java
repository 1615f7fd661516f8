package net.coreprotect.utility;

import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Util {

    /**
     * Group 1 is the content of a {@code <COMPONENT>...</COMPONENT>} tag; otherwise group 2 is the
     * plain text up to the next tag (an unclosed opening tag is plain text).
     */
    public static final Pattern tagParser = Pattern.compile("<COMPONENT>(.*?)</COMPONENT>|((?:(?!<COMPONENT>).)+|<COMPONENT>)", Pattern.DOTALL);

    private Util() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Captures the sender's current connection. Never null; a null or non-player sender is always
     * connected.
     */
    public static SenderConnection captureSenderConnection(CommandSender sender) {
        return new SenderConnection(sender instanceof Player ? (Player) sender : null);
    }

    public static final class SenderConnection {

        private final Player player;

        private SenderConnection(Player player) {
            this.player = player;
        }

        /**
         * True while the captured player object is still the online player of that UUID, so a
         * rejoin (a new player object) counts as a lost connection.
         */
        public boolean isConnected() {
            return player == null || (player.isOnline() && Bukkit.getPlayer(player.getUniqueId()) == player);
        }
    }
}
