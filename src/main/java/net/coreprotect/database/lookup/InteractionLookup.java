/*
 * Pages the click rows (action 2) of one block position through BlockLookup.runPage, the rows that
 * BlockLookup's own position lookup leaves out, and publishes an interaction session with no
 * entity id.
 */
package net.coreprotect.database.lookup;

import java.sql.Statement;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/**
 * Clicks (block rows with action 2) at one position for the inspector.
 */
public final class InteractionLookup {

    private InteractionLookup() {
        throw new IllegalStateException("Utility class");
    }

    public static String performLookup(String command, Statement statement, Block block, CommandSender sender, int offset, int page,
            int limit, long inspectGeneration) {
        // A null block returns the default no-data line without publishing a session.
        if (block == null) {
            return BlockLookup.noData();
        }
        return performCoordinateLookup(command, statement, BlockLookup.worldId(block.getWorld()), block.getX(), block.getY(), block.getZ(),
                sender, offset, page, limit, inspectGeneration);
    }

    public static String performCoordinateLookup(String command, Statement statement, int worldId, int x, int y, int z,
            CommandSender sender, int offset, int page, int limit, long inspectGeneration) {
        // The "interaction:" prefix keeps this target key apart from the "block:" key of the same
        // position. The lines are joined into one newline-separated string for the caller.
        String result = String.join("\n", BlockLookup.runPage(command, statement, sender, "block",
                BlockLookup.positionWhere(worldId, x, y, z).append(" AND action = 2").build(), page, limit,
                "interaction:" + worldId + ":" + x + ":" + y + ":" + z));
        // The session is published after the page is built, whether the page held rows, the
        // no-data line or the busy line.
        BlockLookup.publish(sender, inspectGeneration, BlockLookup.SESSION_INTERACTION, worldId, x, y, z, page, limit, null);
        return result;
    }
}
