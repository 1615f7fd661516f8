/*
 * Pages the sign rows at one position through BlockLookup.runPage, so each page shows the logged
 * text of that sign, and publishes a sign session for later pages.
 */
package net.coreprotect.database.lookup;

import java.sql.Statement;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Sign text history of one position for the inspector.
 */
public final class SignMessageLookup {

    private SignMessageLookup() {
        throw new IllegalStateException("Utility class");
    }

    public static List<String> performLookup(String command, Statement statement, Location location, CommandSender sender, int page,
            int limit, long inspectGeneration) {
        // A null location or world returns the default no-data line and publishes no session;
        // unlike the container lookup, there is no entity fallback.
        if (location == null || location.getWorld() == null) {
            return List.of(BlockLookup.noData());
        }
        int worldId = BlockLookup.worldId(location.getWorld());
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // For the sign table, runPage reads all eight line columns of each row.
        List<String> lines = BlockLookup.runPage(command, statement, sender, "sign", BlockLookup.positionWhere(worldId, x, y, z).build(),
                page, limit, "sign:" + worldId + ":" + x + ":" + y + ":" + z);
        BlockLookup.publish(sender, inspectGeneration, BlockLookup.SESSION_SIGN, worldId, x, y, z, page, limit, null);
        return lines;
    }
}
