// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
