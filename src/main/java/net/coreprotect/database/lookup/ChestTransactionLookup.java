/*
 * Pages container transactions for the inspector through BlockLookup.runPage. With an entity spawn
 * row id it reads the entity_container table filtered by that id; otherwise it reads the container
 * table at the block position. Either way it publishes a container session carrying the position
 * and the spawn row id.
 */
package net.coreprotect.database.lookup;

import java.sql.Statement;
import java.util.List;

import net.coreprotect.database.LookupRaw;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Container transactions at one position, or of one entity container (by its spawn row), for
 * the inspector. Hanging containers (item frames) are logged at their block like any container.
 */
public final class ChestTransactionLookup {

    private ChestTransactionLookup() {
        throw new IllegalStateException("Utility class");
    }

    public static List<String> performLookup(String command, Statement statement, Location location, CommandSender sender, int page,
            int limit, boolean hanging, Integer entitySpawnRowId, long inspectGeneration) {
        // A position is required only when there is no spawn row id; with one, a null location or
        // world is allowed and the coordinates fall back to 0.
        if (entitySpawnRowId == null && (location == null || location.getWorld() == null)) {
            return List.of(BlockLookup.noData(2));
        }
        int worldId = location != null && location.getWorld() != null ? BlockLookup.worldId(location.getWorld()) : 0;
        int x = location != null ? location.getBlockX() : 0;
        int y = location != null ? location.getBlockY() : 0;
        int z = location != null ? location.getBlockZ() : 0;
        List<String> lines;
        if (entitySpawnRowId != null) {
            // The spawn row filter ignores the position, so the world id and coordinates matter
            // here only for the published session.
            lines = BlockLookup.runPage(command, statement, sender, "entity_container",
                    new LookupRaw.SqlBuilder().append("entity_spawn_rowid = ?").addInt(entitySpawnRowId).build(), page, limit,
                    "entity_container:" + entitySpawnRowId);
        }
        else {
            lines = BlockLookup.runPage(command, statement, sender, "container", BlockLookup.positionWhere(worldId, x, y, z).build(), page,
                    limit, "container:" + worldId + ":" + x + ":" + y + ":" + z);
        }
        // With a spawn row id, publish also stores it in the entity container map, because the
        // session type is 1.
        BlockLookup.publish(sender, inspectGeneration, BlockLookup.SESSION_CONTAINER, worldId, x, y, z, page, limit, entitySpawnRowId);
        return lines;
    }
}
