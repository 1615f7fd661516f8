/*
 * Drops the sender's pending preview and, for a player, schedules a resend of the real block at
 * every previewed location so the client stops showing the preview.
 */
package net.coreprotect.command;

import java.util.List;

import net.coreprotect.CoreProtect;
import net.coreprotect.language.Phrase;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code cancel}: drops the sender's pending preview and sends the player the real blocks again.
 */
public final class CancelCommand {

    private CancelCommand() {
        throw new IllegalStateException("Utility class");
    }

    public static void runCommand(CommandSender sender, Command command, boolean permission, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, RollbackRestoreCommand.PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        // The same saved-entry lookup that apply uses; with no entry the command ends silently.
        List<Object> saved = RollbackRestoreCommand.takeSaved(sender, true, null);
        if (saved == null) {
            return;
        }
        // Block resends happen only for a player whose saved entry has a seventh element that is a
        // list of locations; other senders just get the message.
        if (sender instanceof Player player && saved.size() > 6 && saved.get(6) instanceof List<?> previewed) {
            for (Object value : previewed) {
                // Each element is cast to Location, so an element of any other type throws
                // ClassCastException.
                Location location = (Location) value;
                // One task per location, with the location also passed to the scheduler. The block
                // data is read inside the task, so the player receives the block as it is when the
                // task runs.
                Scheduler.runTask(CoreProtect.getInstance(), () -> player.sendBlockChange(location,
                        location.getWorld().getBlockAt(location).getBlockData()), location);
            }
        }
        // Sent at once, before the scheduled resends have run.
        Chat.sendMessage(sender, RollbackRestoreCommand.PREFIX + Phrase.build(Phrase.PREVIEW_CANCELLED));
    }
}
