package net.coreprotect.database;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;

/**
 * What a purge removes: rows with {@code startTime <= time < endTime} (epoch seconds; a start of 0
 * or less is no lower bound), in every world or only in the world {@code worldId} (0 = every
 * world). The conditions are WHERE fragments on the unaliased {@code <prefix><table>}.
 */
public record PurgeFilter(long startTime, long endTime, int worldId) {

    /**
     * Entity and skull rows carry no world, so only a purge of every world removes them by time;
     * only such a purge may drop whole partitions or chunks.
     */
    public boolean purgesEntitiesByTime() {
        return worldId <= 0;
    }

    /** Every purge removes the kill rows (block action 3) of its window. */
    public boolean removesKills() {
        return true;
    }

    /**
     * The WHERE fragment for {@code table}, or null when the purge leaves it alone. Rows that an
     * active entity_spawn still references (a block row of action 13 by block_rowid, a kill and its
     * entity row by kill_rowid) are kept, as the partition drop keeps their slice.
     */
    public String deleteCondition(String table, String prefix, DatabaseType type) {
        String time = "time < " + endTime + (startTime > 0 ? " AND time >= " + startTime : "");
        String active = "EXISTS (SELECT 1 FROM " + prefix + "entity_spawn es WHERE es.removed = 0 AND es.";
        if (table.equals("entity")) {
            return purgesEntitiesByTime() ? time + " AND NOT " + active + "kill_rowid = " + prefix + "entity.rowid)" : null;
        }
        if (table.equals("skull")) {
            return purgesEntitiesByTime() ? time : null;
        }
        if (!PostgresSchema.ALL_EVENT_TABLES.contains(table)) {
            return null;
        }
        String condition = time + (worldId > 0 ? " AND wid = " + worldId : "");
        if (table.equals("block")) {
            condition += " AND NOT (action = 13 AND " + active + "block_rowid = " + prefix + "block.rowid))"
                    + " AND NOT (action = 3 AND type <> 0 AND " + active + "kill_rowid = " + prefix + "block.data))";
        }
        return condition;
    }

    /** The WHERE fragment for the entity rows of the kills this purge removes. */
    public String purgedKillEntityWhereCondition(DatabaseType type, String prefix) {
        return "rowid IN (SELECT data FROM " + prefix + "block WHERE action = 3 AND type <> 0 AND "
                + deleteCondition("block", prefix, type) + ")";
    }
}
