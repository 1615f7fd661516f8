/*
 * Pages the entity_interaction rows of one entity spawn row through BlockLookup.runPage, then
 * publishes an entity interaction session that also records the spawn row id for later pages.
 */
package net.coreprotect.database.lookup;

import java.sql.Statement;
import java.util.List;

import net.coreprotect.database.LookupRaw;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Interactions with one entity (by its spawn row) for the inspector.
 */
public final class EntityInteractionLookup {

    private EntityInteractionLookup() {
        throw new IllegalStateException("Utility class");
    }

    public static List<String> performLookup(String command, Statement statement, CommandSender sender, int page, int limit,
            Integer entitySpawnRowId, Location location, long inspectGeneration) {
        // Without a spawn row id there is nothing to filter on, so the default no-data line is
        // returned and no session is published.
        if (entitySpawnRowId == null) {
            return List.of(BlockLookup.noData());
        }
        List<String> lines = BlockLookup.runPage(command, statement, sender, "entity_interaction",
                new LookupRaw.SqlBuilder().append("entity_spawn_rowid = ?").addInt(entitySpawnRowId).build(), page, limit,
                "entity_interaction:" + entitySpawnRowId);
        // The location only feeds the published session; a missing location or world stores world
        // 0 and coordinates 0, 0, 0.
        int worldId = location != null && location.getWorld() != null ? BlockLookup.worldId(location.getWorld()) : 0;
        int x = location != null ? location.getBlockX() : 0;
        int y = location != null ? location.getBlockY() : 0;
        int z = location != null ? location.getBlockZ() : 0;
        BlockLookup.publish(sender, inspectGeneration, BlockLookup.SESSION_ENTITY_INTERACTION, worldId, x, y, z, page, limit,
                entitySpawnRowId);
        return lines;
    }
}
