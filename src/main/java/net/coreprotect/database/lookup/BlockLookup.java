/*
 * Answers the inspector's questions about one block position: a coordinate or entity lookup builds
 * a parameterised WHERE clause, runPage runs one page of it and formats the lines, and publish
 * stores the inspect session that paging later continues. The container, click, sign and entity
 * interaction lookups reuse runPage, positionWhere, worldId, noData and publish with their own
 * table and filter. Every lookup first builds its lines and then publishes, and the session is
 * kept only while the inspect generation passed in is still current.
 */
package net.coreprotect.database.lookup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.Lookup;
import net.coreprotect.database.LookupRaw;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.database.statement.EntitySpawnStatement;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.InspectSessionStore;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.LookupThrottle;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;

/**
 * Block history of one position for the inspector (breaks, places and kills; clicks are
 * InteractionLookup's). Also holds the page runner the other inspector lookups share.
 */
public final class BlockLookup {

    /**
     * Session type codes stored by publish; types 1 and 9 also decide which per-entity map
     * receives the spawn row id.
     */
    static final int SESSION_CONTAINER = 1;
    static final int SESSION_BLOCK = 2;
    static final int SESSION_INTERACTION = 7;
    static final int SESSION_SIGN = 8;
    static final int SESSION_ENTITY_INTERACTION = 9;

    private BlockLookup() {
        throw new IllegalStateException("Utility class");
    }

    public static String performLookup(String command, Statement statement, BlockState block, CommandSender sender, int offset,
            int page, int limit, Integer entitySpawnRowId, long inspectGeneration) {
        // A null block gives the default no-data line and publishes no session.
        if (block == null) {
            return noData();
        }
        return performCoordinateLookup(command, statement, worldId(block.getWorld()), block.getX(), block.getY(), block.getZ(), block,
                sender, offset, page, limit, entitySpawnRowId, inspectGeneration);
    }

    public static String performCoordinateLookup(String command, Statement statement, int worldId, int x, int y, int z,
            BlockState block, CommandSender sender, int offset, int page, int limit, Integer entitySpawnRowId, long inspectGeneration) {
        LookupRaw.SqlBuilder where = positionWhere(worldId, x, y, z);
        // With a spawn row id, the position filter is widened to the entity's linked rows: the
        // block row it spawned from and the row of its kill, both read from entity_spawn with the
        // same id bound twice. For example, id 42 gives (position OR rowid IN (... rowid = 42) OR
        // rowid IN (... rowid = 42)).
        if (entitySpawnRowId != null) {
            String spawn = TablePrefix.current().table("entity_spawn");
            where = new LookupRaw.SqlBuilder().append("(").append(where.build()).append(" OR rowid IN (SELECT block_rowid FROM ")
                    .append(spawn).append(" WHERE rowid = ?) OR rowid IN (SELECT kill_rowid FROM ").append(spawn).append(" WHERE rowid = ?))")
                    .addInt(entitySpawnRowId).addInt(entitySpawnRowId);
        }
        where.append(" AND action <> 2");
        // The action <> 2 clause is appended after the OR group, so clicks are dropped from every
        // branch. The target key ends with the spawn row id (or null), so the plain and entity
        // variants of one position get distinct keys for count resolution.
        List<String> lines = runPage(command, statement, sender, "block", where.build(), page, limit,
                "block:" + worldId + ":" + x + ":" + y + ":" + z + ":" + entitySpawnRowId);
        // Publishing follows the page even when the page held only the no-data or the busy line.
        publish(sender, inspectGeneration, SESSION_BLOCK, worldId, x, y, z, page, limit, entitySpawnRowId);
        return String.join("\n", lines);
    }

    public static String performEntityLookup(String command, Statement statement, BlockState block, CommandSender sender, int page,
            int limit, UUID entityUuid, long inspectGeneration) {
        Integer entityRowId = null;
        try {
            // A failed spawn-row query is reported, and the lookup goes on with a null id, which
            // is the plain position lookup.
            entityRowId = EntitySpawnStatement.findRowIdByUuid(statement.getConnection(), entityUuid);
        }
        catch (SQLException e) {
            Database.reportDatabaseFailure(e);
        }
        // Entity lookups always pass offset 0.
        return performLookup(command, statement, block, sender, 0, page, limit, entityRowId, inspectGeneration);
    }

    static int worldId(World world) {
        // A null world gives -1 instead of a resolved id.
        return world == null ? -1 : ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.WORLDS, world.getName(), false);
    }

    static LookupRaw.SqlBuilder positionWhere(int worldId, int x, int y, int z) {
        // Values are bound in placeholder order; callers append further clauses to the returned
        // builder before building it.
        return new LookupRaw.SqlBuilder().append("wid = ? AND x = ? AND y = ? AND z = ?").addInt(worldId).addInt(x).addInt(y).addInt(z);
    }

    static String noData() {
        return noData(1);
    }

    /** The no-data line: selector 1 "data", 2 "transactions". */
    static String noData(int selector) {
        return Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_DATA_LOCATION, "\0{" + selector + "}");
    }

    /** Stores the inspect session the paging commands continue. */
    static void publish(CommandSender sender, long inspectGeneration, int type, int worldId, int x, int y, int z, int page, int limit,
            Integer entitySpawnRowId) {
        String name = ConfigHandler.sessionIdentity(sender);
        // The session is built inside LookupThrottle.publish under the sender's session identity,
        // with the page clamped to at least 1, so a page of 0 or below is stored as 1.
        LookupThrottle.publish(name, () -> {
            InspectSessionStore.InspectSession session = new InspectSessionStore.InspectSession(type, x, y, z, worldId, x, y, z,
                    Math.max(1, page), limit, entitySpawnRowId, null, System.currentTimeMillis());
            // lookupType and the entity maps are written only when putIfCurrent accepts the
            // session, which keeps them in step with the stored session.
            if (ConfigHandler.inspectSessionStore().putIfCurrent(inspectGeneration, name, session)) {
                ConfigHandler.lookupType.put(name, type);
                // The spawn row id goes to the container map for type 1 and to the entity
                // interaction map for type 9; any other type stores no entity id, even when one is
                // given.
                if (entitySpawnRowId != null && type == SESSION_CONTAINER) {
                    ConfigHandler.lookupEntityContainer.put(name, entitySpawnRowId);
                }
                else if (entitySpawnRowId != null && type == SESSION_ENTITY_INTERACTION) {
                    ConfigHandler.lookupEntityInteraction.put(name, entitySpawnRowId);
                }
            }
        });
    }

    /** The inner SELECT columns of an inspector page over one table. */
    private static String columns(String table, DatabaseType type) {
        // Every table's projection is padded to one column set (id, time, user_id, wid, x, y, z,
        // type, data, action, rolled_back, amount), so readRow reads each table the same way;
        // missing columns become constants such as 0 AS data or 1 AS amount.
        String common = "rowid AS id, time, " + type.getUserColumn() + " AS user_id, wid, x, y, z, ";
        boolean pg = type.isPostgreSQL();
        return common + switch (table) {
            case "block" -> "type, data, action, rolled_back, 1 AS amount";
            // On PostgreSQL the meta tables also select meta_id, and their metadata comes out as
            // raw_metadata; runPage passes the matching flag to preparePage. On other databases
            // the metadata column is selected directly.
            case "container", "entity_container" -> "type, data, action, rolled_back, amount, "
                    + (pg ? "meta_id, metadata AS raw_metadata" : "metadata");
            case "item" -> "type, 0 AS data, action, rolled_back, amount, " + (pg ? "meta_id, data AS raw_metadata" : "data AS metadata");
            case "sign" -> "0 AS type, data, action, rolled_back, 0 AS amount, line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8";
            // Any other table name, for example entity_interaction, gets the block shape with data
            // 0.
            default -> "type, 0 AS data, action, rolled_back, 1 AS amount";
        };
    }

    private static boolean hasMeta(String table) {
        // The tables carrying item metadata also get the "transactions" no-data wording (selector
        // 2) in runPage.
        return table.equals("container") || table.equals("entity_container") || table.equals("item");
    }

    /**
     * Runs one page of an inspector lookup: header, result lines and page footer, or the no-data
     * line. Database failures are reported and answered with the busy line.
     */
    static List<String> runPage(String command, Statement statement, CommandSender sender, String table, LookupRaw.BoundSql where,
            int page, int limit, String targetKey) {
        String commandName = InspectorLookup.resolveCommand(command, sender);
        List<String> lines = new ArrayList<>();
        DatabaseType type = LookupRaw.currentType();
        TablePrefix prefix = TablePrefix.current();
        try {
            Connection connection = statement.getConnection();
            // The query uses descending event order, and preparePage returns its own page and
            // limit, which the code below uses in place of the arguments.
            InspectorLookup.PreparedPage pageQuery = InspectorLookup.preparePage(table, null, where, columns(table, type),
                    InspectorLookup.descendingEventOrder(type), true, hasMeta(table) && type.isPostgreSQL(), page, limit);
            List<Object[]> rows = new ArrayList<>();
            boolean hasMore = false;
            // The guard permit, statement and result set are all closed before the count is
            // resolved.
            try (QueryGuard.Permit ignored = QueryGuard.acquire();
                 PreparedStatement query = pageQuery.query.prepare(connection, QueryGuard.DEFAULT_QUERY_TIMEOUT_SECONDS);
                 ResultSet results = query.executeQuery()) {
                while (results.next()) {
                    // Reading one row past the limit only shows that another page exists, and that
                    // row is dropped. For example, limit 7 with 8 rows returned keeps 7 rows and
                    // sets hasMore.
                    if (rows.size() >= pageQuery.limit) {
                        hasMore = true;
                        break;
                    }
                    rows.add(readRow(results, table, pageQuery));
                }
            }
            // An empty first page is answered with the no-data line alone. An empty later page
            // still gets a header with no position, a no-data line and the footer.
            if (rows.isEmpty() && pageQuery.page == 1) {
                lines.add(noData(hasMeta(table) ? 2 : 1));
                return lines;
            }
            // The footer total comes from resolveTotalCount, keyed by session identity and
            // targetKey. When it needs a count query, the lambda builds one for a time slice: the
            // same WHERE plus time >= min, and time < max when max is set.
            InspectorLookup.CountResolution count = InspectorLookup.resolveTotalCount(statement, pageQuery, rows.size(), hasMore,
                    ConfigHandler.sessionIdentity(sender), targetKey, System.currentTimeMillis() / 1000L, 0L, true,
                    (minTime, maxTimeExclusive, capLimit) -> {
                        LookupRaw.SqlBuilder sliced = new LookupRaw.SqlBuilder().append(where).append(" AND time >= ?").addLong(minTime);
                        // An exclusive max of 0 or below means the slice has no upper bound.
                        if (maxTimeExclusive > 0L) {
                            sliced.append(" AND time < ?").addLong(maxTimeExclusive);
                        }
                        return InspectorLookup.buildCountSql(table, null, sliced.build(), capLimit, prefix, type);
                    });
            // The header position comes from the first row (world id at index 11, x/y/z at 3-5);
            // first is null only on an empty later page.
            Object[] first = rows.isEmpty() ? null : rows.get(0);
            String position = first == null ? "" : " " + Lookup.coordinates(commandName, (Integer) first[11], (Integer) first[3],
                    (Integer) first[4], (Integer) first[5]);
            lines.add(Lookup.header(ConfigHandler.EDITION_NAME) + position);
            for (Object[] row : rows) {
                // The user name of each row is looked up through the same open connection.
                lines.add(Lookup.formatRow(commandName, sender, table, row, Lookup.userName(connection, (Integer) row[2]), false));
            }
            if (rows.isEmpty()) {
                lines.add(Color.WHITE + Phrase.build(Phrase.NO_DATA));
            }
            lines.add(Lookup.footer(commandName, pageQuery.page, count.count(), count.lowerBound(), pageQuery.limit));
        }
        catch (QueryGuard.QueryBusyException busy) {
            // A busy guard, a failed query or a runtime error throws away any partial lines and
            // leaves only the busy line. Timeouts are not reported as database failures; other SQL
            // errors and runtime errors are.
            lines.clear();
            lines.add(Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
        }
        catch (SQLException e) {
            lines.clear();
            if (!QueryGuard.isTimeoutException(e)) {
                Database.reportDatabaseFailure(e);
            }
            lines.add(Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
        }
        catch (RuntimeException e) {
            lines.clear();
            ErrorReporter.report(e);
            lines.add(Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.DATABASE_BUSY));
        }
        return lines;
    }

    private static Object[] readRow(ResultSet results, String table, InspectorLookup.PreparedPage pageQuery) throws SQLException {
        // Row layout used by Lookup.formatRow: 0 id, 1 time, 2 user id, 3-5 x/y/z, 6 type, 7 data,
        // 8 metadata bytes (meta tables only), 9 action, 10 rolled back state, 11 world id, 12
        // amount, 13 sign lines; index 14 is left null.
        Object[] row = new Object[15];
        row[0] = results.getLong("id");
        row[1] = results.getLong("time");
        row[2] = results.getInt("user_id");
        row[3] = results.getInt("x");
        row[4] = results.getInt("y");
        row[5] = results.getInt("z");
        row[6] = results.getInt("type");
        row[7] = results.getInt("data");
        row[8] = hasMeta(table) ? results.getBytes("metadata") : null;
        row[9] = results.getInt("action");
        // The rolled back state is read through readRolledBack with the prepared page, not taken
        // straight from the column.
        row[10] = InspectorLookup.readRolledBack(results, pageQuery);
        row[11] = results.getInt("wid");
        row[12] = results.getInt("amount");
        if ("sign".equals(table)) {
            String[] lines = new String[8];
            // Sign rows keep their eight line columns in order, line_1 at index 0.
            for (int i = 0; i < 8; i++) {
                lines[i] = results.getString("line_" + (i + 1));
            }
            row[13] = lines;
        }
        return row;
    }
}
