// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {

    Block getBlock();
}
