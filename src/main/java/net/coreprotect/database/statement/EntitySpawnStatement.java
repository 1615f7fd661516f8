/*
 * Looks up the entity_spawn row of one entity UUID through the shared batched IN-query helper,
 * with the table name taken from the current prefix.
 */
package net.coreprotect.database.statement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.TablePrefix;

public final class EntitySpawnStatement {

    private EntitySpawnStatement() {
        throw new IllegalStateException("Database class");
    }

    /** The entity_spawn row id of the tracked entity, or null when it has none. */
    public static Integer findRowIdByUuid(Connection connection, UUID uuid) throws SQLException {
        // A lambda cannot assign a local variable, so the result callback writes into this
        // one-slot array.
        Integer[] rowId = new Integer[1];
        // A null UUID skips the query, so null comes back.
        if (uuid != null) {
            StatementBatches.selectInUuids(connection, "SELECT rowid FROM " + TablePrefix.current().table("entity_spawn") + " WHERE uuid",
                    List.of(uuid), ConfigHandler.databaseType, results -> rowId[0] = results.getInt(1));
        }
        return rowId[0];
    }
}
