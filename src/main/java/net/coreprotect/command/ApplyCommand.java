/*
 * Runs the sender's pending preview for real. It takes the saved entry from
 * RollbackRestoreCommand, removes the #preview flag from its saved arguments and calls execute
 * again with the saved centre and the two saved time values.
 */
package net.coreprotect.command;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * {@code apply}: runs the sender's pending preview for real, with its saved arguments, centre
 * and time range.
 */
public final class ApplyCommand {

    private ApplyCommand() {
        throw new IllegalStateException("Utility class");
    }

    public static void runCommand(CommandSender sender, Command command, boolean permission, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, RollbackRestoreCommand.PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        // Nothing runs when no saved entry comes back for this sender.
        List<Object> saved = RollbackRestoreCommand.takeSaved(sender, true, null);
        if (saved == null) {
            return;
        }
        List<String> replay = new ArrayList<>();
        // Index 2 holds the saved argument array, 0 and 1 the two time values, and 3 the centre.
        // For example, saved arguments {"u:builder", "t:1h", "#preview"} replay as {"u:builder",
        // "t:1h"}.
        for (String arg : (String[]) saved.get(2)) {
            // The match ignores case and surrounding spaces, and a null argument is compared as
            // empty, so it is kept in the replay.
            if (!"#preview".equalsIgnoreCase(arg == null ? "" : arg.trim())) {
                replay.add(arg);
            }
        }
        RollbackRestoreCommand.execute(sender, command, true, replay.toArray(new String[0]), (Location) saved.get(3), (Long) saved.get(0),
                (Long) saved.get(1), null);
    }
}
