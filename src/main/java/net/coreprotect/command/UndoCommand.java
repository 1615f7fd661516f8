package net.coreprotect.command;

import java.util.List;

import net.coreprotect.language.Phrase;
import net.coreprotect.model.rollback.RollbackRowSnapshot;
import net.coreprotect.utility.Chat;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * {@code undo}: reverses the sender's last rollback (as a restore) or restore (as a rollback),
 * limited to the rows that run changed when they were saved.
 */
public final class UndoCommand {

    private UndoCommand() {
        throw new IllegalStateException("Utility class");
    }

    public static void runCommand(CommandSender sender, Command command, boolean permission, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, RollbackRestoreCommand.PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        RollbackRowSnapshot[] snapshot = new RollbackRowSnapshot[1];
        List<Object> saved = RollbackRestoreCommand.takeSaved(sender, false, snapshot);
        if (saved == null) {
            return;
        }
        String[] reversed = ((String[]) saved.get(2)).clone();
        reversed[0] = (Integer) saved.get(4) == 0 ? "restore" : "rollback";
        RollbackRestoreCommand.execute(sender, command, true, reversed, (Location) saved.get(3), (Long) saved.get(0), (Long) saved.get(1),
                snapshot[0]);
    }
}
