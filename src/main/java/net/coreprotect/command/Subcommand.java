package net.coreprotect.command;

import java.util.Collections;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * One subcommand of the {@code hp} command, found by {@link CommandRouter} under its name and aliases.
 */
public interface Subcommand {

    String name();

    default Set<String> aliases() {
        return Collections.emptySet();
    }

    /**
     * The permission that {@link #canUse(CommandSender)} checks, or {@code null} when anyone may use it.
     */
    default String permission() {
        return null;
    }

    default boolean canUse(CommandSender sender) {
        return permission() == null || sender.hasPermission(permission());
    }

    void execute(CommandSender sender, Command command, String label, String[] fullArgs);
}
