// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

public interface CommandBlock extends TileState {

    String getCommand();

    void setCommand(String command);
}
