/*
 * Sends a header and then one "/label name" line for each subcommand of a newly built default
 * router that the sender is allowed to use.
 */
package net.coreprotect.command;

import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;

public final class HelpCommand {

    private HelpCommand() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Lists the subcommands the sender may use. The router's default passes no arguments; {@code help}
     * passes its own token at index 0.
     */
    protected static void runCommand(CommandSender sender, boolean permission, String label, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }

        // A new default router is built on every call; the listing follows the order of its
        // subcommandNames.
        CommandRouter router = CommandRouter.createDefault();
        Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.HELP_AVAILABLE_COMMANDS));
        for (String name : router.subcommandNames()) {
            if (router.find(name).canUse(sender)) {
                // The label is the one the sender typed, so an alias shows up in every listed
                // line.
                Chat.sendMessage(sender, Color.DARK_AQUA + "/" + label + " " + name);
            }
        }
    }
}
