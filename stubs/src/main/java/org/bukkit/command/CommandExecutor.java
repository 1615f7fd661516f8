// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
