/*
 * Handles the inspect toggle: senders without permission or that are not players get a message and
 * stop, page-only arguments go to the lookup pager, and anything else is parsed as on, off or
 * toggle and applied to the sender's entry in the shared ConfigHandler.inspecting map. args[0] is
 * the subcommand itself, so parameters start at args[1].
 */
package net.coreprotect.command;

import java.util.Map;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.PageRequest;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class InspectCommand {

    /**
     * Overload with no Command object, so the label "hp" becomes the fallback label.
     */
    protected static void runCommand(final CommandSender player, final boolean permission, final String[] args) {
        runCommand(player, null, "hp", permission, args);
    }

    protected static void runCommand(final CommandSender player, final Command command, final String label, final boolean permission, final String[] args) {
        if (!permission) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }

        if (!(player instanceof Player)) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase
                    .COMMAND_PLAYERS));
            return;
        }

        // Label is picked in order: trimmed label, trimmed command name, then "hp"; e.g. a blank
        // label with a command named "co" gives "co".
        final String fallbackLabel = label != null && !label.trim().isEmpty() ? label.trim() : command != null && command.getName() != null && !command.getName().trim().isEmpty() ? command.getName().trim() : "hp";
        // Page-only arguments are forwarded to the lookup pager; a lone "1" still means "enable".
        if (args != null && args.length >= 2) {
            final String firstArg = args[1] == null ? "" : args[1].trim();
            // Exactly two args with "1" skip PageRequest so that "1" is not read as a page number.
            final boolean numericEnableAlias = args.length == 2 && firstArg.equals("1");
            if (!numericEnableAlias) {
                // subList drops args[0]; e.g. {"i", "2"} becomes ["2"].
                final java.util.List<String> subArgs = java.util.Arrays.asList(args).subList(1, args.length);
                final PageRequest pageRequest = PageRequest.fromArgs(subArgs);
                if (pageRequest.pageOnly) {
                    // runPage needs a Command, so when none was passed a placeholder is built
                    // whose execute always returns false.
                    final Command resolvedCommand = command != null ? command : new Command(fallbackLabel) {
                        @Override
                        public boolean execute(CommandSender sender, String commandLabel, String[] commandArgs) {
                            return false;
                        }
                    };
                    LookupCommand.runPage(player, resolvedCommand, fallbackLabel, false, subArgs.toArray(new String[0]));
                    return;
                }
            }
        }

        int commandValue = -1;
        String invalidParameter = null;
        // With more than two args the third is reported as invalid, whatever the second was, and
        // nothing is toggled.
        if (args != null && args.length > 2) {
            invalidParameter = args[2] == null ? "" : args[2];
        }

        // Only exactly two args are parsed; with one arg or null args commandValue stays -1 and
        // the state flips. Matching ignores case under the ROOT locale.
        if (args != null && args.length == 2) {
            final String rawArg = args[1] == null ? "" : args[1];
            switch (rawArg.toLowerCase(java.util.Locale.ROOT)) {
                case "on", "enable", "true", "1" -> commandValue = 1;
                case "off", "disable", "false", "0" -> commandValue = 0;
                case "toggle" -> commandValue = -1;
                default -> invalidParameter = rawArg;
            }
        }

        // Invalid parameters stop before the inspecting state is changed.
        if (invalidParameter != null) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.INVALID_PARAMETER, invalidParameter));
            return;
        }

        final Map<String, Boolean> inspecting = ConfigHandler.inspecting;
        final String playerName = player.getName();

        final boolean wasEnabled;
        final boolean enabled;
        // Read-modify-write of the toggle under the map's lock.
        synchronized (inspecting) {
            // A missing entry counts as disabled; e.g. no entry plus "toggle" gives enabled true.
            wasEnabled = Boolean.TRUE.equals(inspecting.get(playerName));
            enabled = commandValue < 0 ? !wasEnabled : commandValue == 1;
            inspecting.put(playerName, enabled);
        }

        // An unchanged state, such as "off" when already off, sends INSPECTOR_ERROR instead of
        // INSPECTOR_TOGGLED; the phrase argument follows the new state.
        final net.coreprotect.language.Phrase phrase = enabled == wasEnabled ? Phrase.INSPECTOR_ERROR : Phrase.INSPECTOR_TOGGLED;
        Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(phrase, enabled ? "\0{1}" : "\0{2}"));
    }

}
