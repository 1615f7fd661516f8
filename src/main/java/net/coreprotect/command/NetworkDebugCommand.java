/*
 * Sends a test over the plugin channel listener, but only when the sender has permission and
 * NETWORK_DEBUG is enabled in the global config. An optional second argument names a target
 * server. Exceptions from the test are passed to ErrorReporter instead of propagating to the
 * command caller.
 */
package net.coreprotect.command;

import net.coreprotect.config.Config;
import net.coreprotect.language.Phrase;
import net.coreprotect.listener.channel.PluginChannelListener;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.command.CommandSender;

public class NetworkDebugCommand {

    protected static void runCommand(CommandSender player, boolean permission, String[] args) {
        // A disabled NETWORK_DEBUG produces the same no-permission reply as a missing permission.
        if (!permission || !Config.getGlobal().NETWORK_DEBUG) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }

        PluginChannelListener channelListener = PluginChannelListener.getInstance();
        if (channelListener == null) {
            if (player != null) {
                Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NETWORK_DEBUG_UNAVAILABLE));
            }
            return;
        }

        try {
            // A target is taken only when there are exactly two arguments; any other count sends
            // an empty target.
            String targetServer = args != null && args.length == 2 ? args[1] : "";
            channelListener.sendTest(player, targetServer);
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

}
