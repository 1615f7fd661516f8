package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.coreprotect.command.GiveCommand;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.model.lookup.LookupRollbackState;
import net.coreprotect.model.lookup.StandardLookupRequest;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.MaterialUtils;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * Time slicing for counts, filter SQL of the standard lookups, and the rows they read.
 */
public final class Lookup {

    /** Slice starts walked back from the anchor, newest first: 1 hour, 1 day, 1 week, 30 days, 1 year. */
    private static final long[] STEPS = { 3600L, 86400L, 604800L, 2592000L, 31536000L };
    private static final String[] ROW_TABLES = { "block", "container", "item", "entity_container", "sign" };

    private Lookup() {
        throw new IllegalStateException("Utility class");
    }

    /** Rows with {@code startTime <= time < endTime}; an endTime of 0 leaves the slice open (newest). */
    public record TimeSlice(long startTime, long endTime) {
    }

    /** A row count; lowerBound means the real count is at least rows. */
    public record CountResult(long rows, boolean lowerBound) {
    }

    @FunctionalInterface
    public interface SliceCountExecutor {
        long countSlice(TimeSlice slice, int remainingCap, int timeoutSeconds) throws SQLException;
    }

    /**
     * Slice starts stepping back from the anchor (anchor - 1 h, - 1 d, ...), newest first (or
     * oldest first), keeping only those after minTimeFloor.
     */
    public static long[] steppedProbeStarts(long anchorTime, long minTimeFloor, boolean oldestFirst) {
        long floor = Math.max(0L, minTimeFloor);
        List<Long> starts = new ArrayList<>(STEPS.length);
        for (long step : STEPS) {
            long start = anchorTime - step;
            if (start > floor) {
                starts.add(start);
            }
        }
        long[] result = new long[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(oldestFirst ? result.length - 1 - i : i);
        }
        return result;
    }

    /**
     * Disjoint slices covering [minTime, maxTime) (maxTime 0 = open), cut at the stepped starts;
     * the last slice reaches down to minTime.
     */
    public static List<TimeSlice> steppedCountSlices(long minTime, long maxTime, long anchorSeconds, boolean oldestFirst) {
        List<TimeSlice> slices = new ArrayList<>();
        long upper = maxTime;
        for (long start : steppedProbeStarts(anchorSeconds, minTime, false)) {
            if (upper > 0L && start >= upper) {
                continue;
            }
            slices.add(new TimeSlice(start, upper));
            upper = start;
        }
        slices.add(new TimeSlice(Math.max(0L, minTime), upper));
        if (oldestFirst) {
            Collections.reverse(slices);
        }
        return slices;
    }

    /**
     * Counts slice by slice until cap rows are exceeded or the deadline (0 = none) passes. Each
     * slice is asked for one row more than the rows still allowed, so a total above cap is seen.
     * With bestEffort a busy guard or failed query ends the count as a lower bound.
     */
    public static CountResult executeSteppedCount(List<TimeSlice> slices, int cap, long deadlineMillis,
            SliceCountExecutor executor, boolean bestEffort) throws SQLException {
        long deadlineNanos = deadlineMillis > 0L ? System.nanoTime() + deadlineMillis * 1_000_000L : 0L;
        long total = 0L;
        for (TimeSlice slice : slices) {
            int timeoutSeconds = -1;
            if (deadlineNanos > 0L) {
                long remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000L;
                if (remainingMs <= 0L) {
                    return new CountResult(total, true);
                }
                timeoutSeconds = (int) Math.max(1L, (remainingMs + 999L) / 1000L);
            }
            try {
                total += executor.countSlice(slice, (int) Math.max(1L, cap - total + 1L), timeoutSeconds);
            }
            catch (QueryGuard.QueryBusyException busy) {
                if (bestEffort) {
                    return new CountResult(total, true);
                }
                throw busy;
            }
            catch (SQLException e) {
                if (!bestEffort) {
                    throw e;
                }
                if (!QueryGuard.isTimeoutException(e)) {
                    Database.reportDatabaseFailure(e);
                }
                return new CountResult(total, true);
            }
            if (total > cap) {
                return new CountResult(total, true);
            }
        }
        return new CountResult(total, false);
    }

    /**
     * The rows of one event table matching the request, newest first (or oldest first); with
     * rowIds (sorted) only those rows. Row: [0] rowid, [1] time, [2] user id, [3] x, [4] y, [5] z,
     * [6] type, [7] data, [8] meta, [9] action, [10] rolled_back, [11] wid, [12] amount, [13]
     * blockdata (block) or the eight lines (sign), [14] entity_spawn_rowid (entity_container),
     * {face, color, color_secondary, waxed} (sign) or null.
     */
    public static List<Object[]> queryRows(Connection connection, String table, StandardLookupRequest request, boolean oldestFirst,
            long[] rowIds, int timeoutSeconds) throws SQLException {
        List<Integer> actions = tableActions(table, request.filters.actions);
        if (actions == null || rowIds != null && rowIds.length == 0) {
            return new ArrayList<>();
        }
        DatabaseType type = LookupRaw.currentType();
        TablePrefix prefix = TablePrefix.current();
        LookupRaw.SqlBuilder sql = new LookupRaw.SqlBuilder();
        sql.append("SELECT ").append(rowColumns(table, type)).append(" FROM ").append(prefix.readTable(table, type))
                .append(" WHERE ").append(where(connection, table, request, actions, type));
        if (rowIds != null) {
            sql.append(" AND rowid >= ? AND rowid <= ?").addLong(rowIds[0]).addLong(rowIds[rowIds.length - 1]);
        }
        sql.append(oldestFirst ? " ORDER BY time ASC, rowid ASC" : " ORDER BY time DESC, rowid DESC");
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement statement = sql.build().prepare(connection, timeoutSeconds); ResultSet results = statement.executeQuery()) {
            while (results.next()) {
                if (rowIds == null || Arrays.binarySearch(rowIds, results.getLong(1)) >= 0) {
                    rows.add(readRow(results, table));
                }
            }
        }
        return rows;
    }

    /**
     * The action codes of one table in a request's action list (codes tableIndex * 10 + action,
     * tableIndex * 10 + 9 for every action): an empty list for every action, null when the table
     * is not asked for.
     */
    public static List<Integer> tableActions(String table, List<Integer> codes) {
        if (codes.isEmpty()) {
            return List.of();
        }
        int index = List.of(ROW_TABLES).indexOf(table);
        List<Integer> actions = new ArrayList<>();
        for (Integer code : codes) {
            if (code / 10 == index) {
                if (code % 10 == 9) {
                    return List.of();
                }
                actions.add(code % 10);
            }
        }
        return actions.isEmpty() ? null : actions;
    }

    public static String rowColumns(String table, DatabaseType type) {
        String user = type.getUserColumn();
        return switch (table) {
            case "block" -> "rowid, time, " + user + ", x, y, z, type, data, meta, action, rolled_back, wid, 1 AS amount, blockdata, NULL AS extra";
            case "container" -> "rowid, time, " + user + ", x, y, z, type, data, metadata AS meta, action, rolled_back, wid, amount, NULL AS blockdata, NULL AS extra";
            case "item" -> "rowid, time, " + user + ", x, y, z, type, 0 AS data, data AS meta, action, rolled_back, wid, amount, NULL AS blockdata, NULL AS extra";
            case "entity_container" -> "rowid, time, " + user + ", x, y, z, type, data, metadata AS meta, action, rolled_back, wid, amount, NULL AS blockdata, entity_spawn_rowid AS extra";
            case "sign" -> "rowid, time, " + user + ", x, y, z, 0 AS type, data, NULL AS meta, action, rolled_back, wid, 0 AS amount, "
                    + "line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8, face, color, color_secondary, waxed";
            default -> throw new IllegalArgumentException("No rows for table " + table);
        };
    }

    public static Object[] readRow(ResultSet results, String table) throws SQLException {
        Object[] row = new Object[15];
        row[0] = results.getLong(1);
        row[1] = results.getLong(2);
        row[2] = results.getInt(3);
        row[3] = results.getInt(4);
        row[4] = results.getInt(5);
        row[5] = results.getInt(6);
        row[6] = results.getInt(7);
        row[7] = results.getInt(8);
        row[8] = results.getBytes(9);
        row[9] = results.getInt(10);
        row[10] = results.getInt(11);
        row[11] = results.getInt(12);
        row[12] = results.getInt(13);
        if ("sign".equals(table)) {
            String[] lines = new String[8];
            for (int i = 0; i < 8; i++) {
                lines[i] = results.getString(14 + i);
            }
            row[13] = lines;
            row[14] = new int[] { results.getInt(22), results.getInt(23), results.getInt(24), results.getInt(25) };
        }
        else {
            row[13] = results.getBytes(14);
            int extra = results.getInt(15);
            row[14] = results.wasNull() ? null : extra;
        }
        return row;
    }

    /**
     * The WHERE clause (without "WHERE") of a request on one table: time, world, radius, users,
     * excluded users, the given actions, materials and rollback state.
     */
    public static LookupRaw.BoundSql where(Connection connection, String table, StandardLookupRequest request,
            Collection<Integer> actions, DatabaseType type) throws SQLException {
        LookupRaw.SqlBuilder sql = new LookupRaw.SqlBuilder();
        sql.append("1 = 1");
        StandardLookupRequest.Scope scope = request.scope;
        if (scope.startTime > 0L) {
            sql.append(" AND time >= ?").addLong(scope.startTime);
        }
        if (scope.endTime > 0L) {
            sql.append(" AND time <= ?").addLong(scope.endTime);
        }
        int worldId = scope.explicitWorldId > 0 ? scope.explicitWorldId : scope.worldId;
        if (worldId > 0) {
            sql.append(" AND wid = ?").addInt(worldId);
        }
        Integer[] radius = scope.radius();
        if (radius != null) {
            sql.append(" AND x >= ? AND x <= ?").addInt(scope.x - radius[0]).addInt(scope.x + radius[0]);
            sql.append(" AND z >= ? AND z <= ?").addInt(scope.z - radius[2]).addInt(scope.z + radius[2]);
            if (radius[1] != null) {
                sql.append(" AND y >= ? AND y <= ?").addInt(scope.y - radius[1]).addInt(scope.y + radius[1]);
            }
        }
        String user = type.getUserColumn();
        List<String> users = new ArrayList<>();
        for (String name : request.filters.users) {
            if (!name.startsWith("#container")) {
                users.add(name);
            }
        }
        if (!users.isEmpty()) {
            appendIn(sql, user, userIds(connection, users), false);
        }
        if (!request.filters.excludedUsers.isEmpty()) {
            appendIn(sql, user, userIds(connection, request.filters.excludedUsers), true);
        }
        if (actions != null && !actions.isEmpty()) {
            appendIn(sql, "action", actions, false);
        }
        if (!"sign".equals(table)) {
            if (!request.filters.includedBlocks.isEmpty()) {
                appendIn(sql, "type", materialIds(request.filters.includedBlocks), false);
            }
            if (!request.filters.excludedBlocks.isEmpty()) {
                appendIn(sql, "type", materialIds(request.filters.excludedBlocks.keySet()), true);
            }
        }
        if (request.rollbackState == LookupRollbackState.ROLLED_BACK) {
            sql.append(" AND rolled_back <> 0");
        }
        else if (request.rollbackState == LookupRollbackState.NOT_ROLLED_BACK) {
            sql.append(" AND rolled_back = 0");
        }
        return sql.build();
    }

    private static void appendIn(LookupRaw.SqlBuilder sql, String column, Collection<Integer> values, boolean exclude) {
        if (values.isEmpty()) {
            // Nothing can match an empty list; nothing is excluded by one.
            sql.append(exclude ? "" : " AND 1 = 0");
            return;
        }
        sql.append(" AND ").append(column).append(exclude ? " NOT IN (" : " IN (");
        int index = 0;
        for (Integer value : values) {
            sql.append(index++ == 0 ? "?" : ", ?").addInt(value);
        }
        sql.append(')');
    }

    /** Material ids of Material or name keys ("stone", "minecraft:stone"); unknown names are left out. */
    public static List<Integer> materialIds(Collection<?> keys) {
        List<Integer> ids = new ArrayList<>();
        for (Object key : keys) {
            String name = key instanceof Material material ? material.name() : String.valueOf(key);
            int id = MaterialUtils.getBlockId(name, false);
            if (id > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The material name of an id without the default namespace ("stone"), or "#id" when unknown. */
    public static String materialName(int id) {
        String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.MATERIALS, id);
        if (name == null) {
            return "#" + id;
        }
        return name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
    }

    /** Row ids of the user table matching the names (case-insensitive). */
    public static List<Integer> userIds(Connection connection, Collection<String> names) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        for (String name : names) {
            int id = userId(connection, name);
            if (id > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The user row id of a name (case-insensitive), or -1 when unknown. */
    public static int userId(Connection connection, String name) throws SQLException {
        String key = name.toLowerCase(Locale.ROOT);
        Integer cached = ConfigHandler.users.get(key);
        if (cached != null) {
            return cached;
        }
        DatabaseType type = LookupRaw.currentType();
        String user = type.getUserColumn();
        String sql = "SELECT rowid FROM " + TablePrefix.current().table("user") + " WHERE LOWER(" + user + ") = ? ORDER BY rowid DESC LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet results = statement.executeQuery()) {
                if (!results.next()) {
                    return -1;
                }
                int id = results.getInt(1);
                ConfigHandler.users.put(key, id);
                return id;
            }
        }
    }

    /** The name of a user row id (cached), or "#id" when unknown. */
    public static String userName(Connection connection, int userId) throws SQLException {
        String cached = ConfigHandler.usersReversed.get(userId);
        if (cached != null) {
            return cached;
        }
        DatabaseType type = LookupRaw.currentType();
        String sql = "SELECT " + type.getUserColumn() + " FROM " + TablePrefix.current().table("user") + " WHERE rowid = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, userId);
            try (ResultSet results = statement.executeQuery()) {
                if (!results.next()) {
                    return "#" + userId;
                }
                String name = results.getString(1);
                ConfigHandler.usersReversed.put(userId, name);
                return name;
            }
        }
    }

    // ----------------------------------------------------------------
    // Result lines
    // ----------------------------------------------------------------

    /** "2.50h ago" style age of an epoch-seconds time. */
    public static String timeAgo(long time) {
        long seconds = Math.max(0L, System.currentTimeMillis() / 1000L - time);
        String value;
        if (seconds < 60L) {
            value = seconds + "s";
        }
        else if (seconds < 3600L) {
            value = String.format(Locale.ROOT, "%.2fm", seconds / 60.0);
        }
        else if (seconds < 86400L) {
            value = String.format(Locale.ROOT, "%.2fh", seconds / 3600.0);
        }
        else {
            value = String.format(Locale.ROOT, "%.2fd", seconds / 86400.0);
        }
        return Phrase.build(Phrase.LOOKUP_TIME, value);
    }

    /** The header line of a result list. */
    public static String header(String title) {
        return Color.WHITE + "----- " + Color.DARK_AQUA + Phrase.build(Phrase.LOOKUP_HEADER, title) + Color.WHITE + " -----";
    }

    /** The word of a row's action: selector of Phrase.LOOKUP_ACTION. */
    static String actionWord(String table, int action) {
        int choice = switch (table) {
            case "block" -> action >= 0 && action <= 3 ? action + 1 : action == 13 ? 14 : 13;
            case "container", "entity_container" -> action == 0 ? 5 : 6;
            case "item" -> action == 6 ? 9 : action == 7 ? 10 : action == 0 ? 7 : action == 1 ? 8 : 13;
            case "sign" -> 11;
            case "entity_interaction" -> 12;
            default -> 13;
        };
        return Phrase.build(Phrase.LOOKUP_ACTION, "\u0000{" + choice + "}");
    }

    /** A teleport link showing "(x/y/z/world)". */
    public static String coordinates(String command, int worldId, int x, int y, int z) {
        String world = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.WORLDS, worldId);
        String shown = "(x" + x + "/y" + y + "/z" + z + (world != null ? "/" + world : "") + ")";
        if (world == null) {
            return Color.GREY + shown;
        }
        return Color.GREY + "<COMPONENT>COMMAND|" + Chat.escapeComponent("/" + command + " teleport " + world + " " + x + " " + y + " " + z)
                + "|" + Chat.escapeComponentTags(shown) + "</COMPONENT>";
    }

    /**
     * One result line (two with coordinates): time ago, user, action, amount and target; rolled
     * back rows are struck through. Item rows seen by a player carry a give link.
     */
    public static String formatRow(String command, CommandSender viewer, String table, Object[] row, String userName,
            boolean showCoordinates) {
        int type = (Integer) row[6];
        int action = (Integer) row[9];
        int amount = (Integer) row[12];
        boolean item = "container".equals(table) || "entity_container".equals(table) || "item".equals(table);
        // A kill or spawn row (block action 3 or 13) holds an entity id in its type, not a material id.
        String entity = "block".equals(table) && (action == 3 || action == 13) ? ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.ENTITIES, type) : null;
        String target = "sign".equals(table) ? "sign" : entity != null ? entity.replace("minecraft:", "") : materialName(type);
        String strike = (Integer) row[10] != 0 ? "\u00A7m" : "";
        StringBuilder line = new StringBuilder();
        line.append(Color.GREY).append(timeAgo((Long) row[1])).append(Color.WHITE).append(" - ")
                .append(Color.DARK_AQUA).append(strike).append(Chat.escapeComponentTags(userName)).append(Color.WHITE).append(strike)
                .append(' ').append(actionWord(table, action)).append(' ');
        if (item) {
            line.append(amount).append(' ');
        }
        line.append(Color.DARK_AQUA).append(strike).append(target).append(Color.WHITE).append('.');
        if ("sign".equals(table)) {
            String[] lines = (String[]) row[13];
            StringBuilder text = new StringBuilder();
            for (String part : lines) {
                if (part != null && !part.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
            if (text.length() > 0) {
                line.append(Color.GREY).append(" \"").append(Chat.escapeComponentTags(text.toString())).append('"');
            }
        }
        if (item) {
            String token = GiveCommand.registerGivableItem(viewer, itemOf(type, amount, (byte[]) row[8]), table + ":" + row[0]);
            if (token != null) {
                line.append(' ').append(Color.GREY).append(GiveCommand.createGiveTokenComponent("[give]", command, token));
            }
        }
        if (showCoordinates) {
            line.append('\n').append(Color.GREY).append("                 ^ ")
                    .append(coordinates(command, (Integer) row[11], (Integer) row[3], (Integer) row[4], (Integer) row[5]));
        }
        return line.toString();
    }

    /** The stack a container or item row stands for, or null when its material is unknown. */
    static ItemStack itemOf(int type, int amount, byte[] meta) {
        if (meta != null && meta.length > 0) {
            try {
                return ItemStack.deserializeBytes(meta);
            }
            catch (RuntimeException ignored) {
                // Falls back to the bare material.
            }
        }
        String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.MATERIALS, type);
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? null : new ItemStack(material, Math.max(1, amount));
    }

    /**
     * The page footer: "Page n/m (rows)" between links to the previous and next page; rows shown
     * as "N+" for a lower bound.
     */
    public static String footer(String command, int page, long count, boolean lowerBound, int limit) {
        int pages = (int) Math.max(1L, (count + Math.max(1, limit) - 1L) / Math.max(1, limit));
        StringBuilder line = new StringBuilder(Color.WHITE);
        if (page > 1) {
            line.append(pageLink(command, page - 1, "\u25C0 ")).append(Color.WHITE);
        }
        line.append(Phrase.build(Phrase.LOOKUP_PAGE, String.valueOf(page), pages + (lowerBound ? "+" : ""),
                count + (lowerBound ? "+" : "")));
        if (page < pages || lowerBound) {
            line.append(Color.WHITE).append(pageLink(command, page + 1, " \u25B6"));
        }
        return line.toString();
    }

    private static String pageLink(String command, int page, String text) {
        return "<COMPONENT>COMMAND|" + Chat.escapeComponent("/" + command + " page " + page) + "|" + text + "</COMPONENT>";
    }
}
