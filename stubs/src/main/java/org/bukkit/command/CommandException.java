// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String msg) {
        super(msg);
    }
}
