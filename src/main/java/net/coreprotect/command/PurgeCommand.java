/*
 * Checks a purge request, then deletes stored history rows older than a cutoff. The deletes run
 * either from a sender's command on an asynchronous task, or on the caller's thread through purge.
 * Both paths set the shared ConfigHandler.purgeRunning flag through the synchronized claim and
 * clear it in a finally block, so only one purge holds the flag at a time. While the flag is set,
 * rollback and restore commands also refuse to start. run opens one connection and branches on the
 * database type: PostgreSQL work goes through PostgresPurgeExecutor, and every other type gets
 * batched LIMIT deletes built from the filter.
 */
package net.coreprotect.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.coreprotect.CoreProtect;
import net.coreprotect.command.parser.ParserUtils;
import net.coreprotect.command.parser.TimeParser;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.PurgeFilter;
import net.coreprotect.language.Phrase;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.command.CommandSender;

import top.privilor.hyperprotect.database.postgres.PostgresPurgeExecutor;
import top.privilor.hyperprotect.database.postgres.PostgresSchema;

/**
 * Handles {@code purge t:<time> [r:#<world>]}: removes the rows older than the time (or inside a
 * range {@code t:<older>-<newer>}), in every world or in one. The auto-purge runs the same
 * {@link #purge(PurgeFilter)}.
 */
public final class PurgeCommand {

    /** The newest data a purge may remove is one day old, as for the auto-purge. */
    public static final long MINIMUM_AGE_SECONDS = 86400L;
    private static final String PREFIX = Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- ";
    /**
     * deleteMysql runs each statement again for as long as a run removes exactly this many rows.
     */
    private static final int MYSQL_BATCH_SIZE = PostgresPurgeExecutor.DEFAULT_DELETE_BATCH_SIZE;

    /** Rows deleted one by one, and whole partitions or chunks dropped. */
    public record Result(long rows, long dropped) {
    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private PurgeCommand() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The checks run in this order: permission, upgrade or migration, a running purge, then
     * readiness. Each failure answers the sender and returns before any argument is read.
     */
    public static void runCommand(CommandSender sender, String label, boolean permission, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        if (ConfigHandler.converterRunning || ConfigHandler.migrationRunning) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.UPGRADE_IN_PROGRESS));
            return;
        }
        if (ConfigHandler.purgeRunning) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_IN_PROGRESS));
            return;
        }
        if (!CoreProtectRuntime.checkCommandReadiness(sender, true)) {
            return;
        }
        // Zero stands for every world. purgeMysql adds a wid condition only when the id is above
        // zero.
        int worldId = 0;
        String timeToken = null;
        // args[0] is the subcommand itself, so scanning starts at index 1.
        for (int i = 1; i < args.length; i++) {
            String lower = args[i].trim().toLowerCase(Locale.ROOT);
            Integer world = null;
            // A radius token counts as a world only when its value starts with "#". The name after
            // "#" is looked up from the untrimmed-case argument, not the lowercased one. An
            // unknown world name leaves world null, so the token falls through to the time test,
            // fails it, and is reported as invalid.
            if ((lower.startsWith("r:") || lower.startsWith("radius:")) && ParserUtils.value(lower).startsWith("#")) {
                world = ConfigHandler.worlds.get(ParserUtils.value(args[i].trim()).substring(1));
            }
            if (world != null) {
                worldId = world;
            }
            else if (lower.startsWith("t:") || lower.startsWith("time:")) {
                // Kept only for the error message. parseTime reads the whole args array again, and
                // if several t: tokens are given, the message shows the last one.
                timeToken = args[i];
            }
            else {
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, args[i]));
                return;
            }
        }
        long[] time = TimeParser.parseTime(args);
        if (time == null) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.INVALID_PARAMETER, timeToken));
            return;
        }
        // A non-positive first value means no time was given. The usage line then falls back to
        // "hp" when the label is null or blank.
        if (time[0] <= 0L) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.MISSING_PARAMETERS, Color.WHITE,
                    "/" + (label == null || label.isBlank() ? "hp" : label) + " purge t:<time>"));
            return;
        }
        // t:30d gives {now - 30d, 0}: everything before it goes. A range keeps its older end as the start.
        long start = time[1] > 0L ? time[0] : 0L;
        long end = time[1] > 0L ? time[1] : time[0];
        // Times are in seconds. If now is 1,000,000, end may be at most 913,600; t:12h gives an
        // end of 956,800, which is refused.
        if (end > System.currentTimeMillis() / 1000L - MINIMUM_AGE_SECONDS) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_MINIMUM_TIME, "1d"));
            return;
        }
        // The earlier purgeRunning check is not atomic, so two senders can both pass it. claim
        // checks and sets the flag in one synchronized step, so only one of them continues.
        if (!claim()) {
            Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_IN_PROGRESS));
            return;
        }
        PurgeFilter filter = new PurgeFilter(start, end, worldId);
        Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_STARTED));
        // The database work runs off the calling thread. Whatever happens, the finally clears the
        // flag that claim set; any exception is reported and shown to the sender as DATABASE_BUSY.
        Scheduler.runTaskAsynchronously(CoreProtect.getInstance(), () -> {
            try {
                Result result = run(filter);
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.PURGE_SUCCESS));
                Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.PURGE_ROWS, Long.toString(result.rows())));
                if (result.dropped() > 0L) {
                    Chat.sendMessage(sender, Color.WHITE + Phrase.build(Phrase.PURGE_PARTITIONS, Long.toString(result.dropped())));
                }
            }
            catch (Exception e) {
                ErrorReporter.report(e);
                Chat.sendMessage(sender, PREFIX + Phrase.build(Phrase.DATABASE_BUSY));
            }
            finally {
                ConfigHandler.purgeRunning = false;
            }
        });
    }

    /**
     * Runs one purge on the calling thread with {@link ConfigHandler#purgeRunning} set; null when
     * another purge is running.
     */
    public static Result purge(PurgeFilter filter) throws SQLException, InterruptedException {
        // When another purge holds the flag, this returns null without touching the flag, so the
        // running purge keeps it.
        if (!claim()) {
            return null;
        }
        try {
            return run(filter);
        }
        finally {
            ConfigHandler.purgeRunning = false;
        }
    }

    /**
     * Synchronized on the class, so the check and the set cannot interleave between runCommand and
     * purge callers.
     */
    private static synchronized boolean claim() {
        if (ConfigHandler.purgeRunning) {
            return false;
        }
        ConfigHandler.purgeRunning = true;
        return true;
    }

    /**
     * PostgreSQL: drops the partitions or chunks wholly before the cutoff (a purge of every world
     * from the beginning), deletes the rest in batches, sweeps orphaned entity rows, collects the
     * unreferenced dictionary rows while the consumer is paused, then vacuums. MySQL: batched
     * deletes.
     */
    private static Result run(PurgeFilter filter) throws SQLException, InterruptedException {
        // The try-with-resources closes the connection on every path, including the early MySQL
        // return.
        try (Connection connection = Database.getConnection()) {
            if (connection == null) {
                // SQLState 08003 marks a missing connection. runCommand turns this exception into
                // DATABASE_BUSY.
                throw new SQLException("HyperProtect persistence is unavailable", "08003");
            }
            DatabaseType type = ConfigHandler.databaseType;
            String prefix = ConfigHandler.prefix;
            if (!type.isPostgreSQL()) {
                // Batched row deletes never drop partitions, so dropped is always 0 here.
                return new Result(purgeMysql(connection, prefix, filter), 0L);
            }
            long rows;
            long dropped = 0L;
            if (PostgresPurgeExecutor.canRunOnline(filter)) {
                PostgresPurgeExecutor.PurgeSummary summary = PostgresPurgeExecutor.executeOnlinePurge(connection, type, prefix, filter, null);
                // On the online path, rows removed from the rollback-state tables are counted with
                // the event rows.
                rows = summary.rowsDeleted() + summary.rollbackStateRowsDeleted();
                dropped = summary.chunksOrPartitionsDropped();
            }
            else {
                // The scoped path also covers the entity and skull tables alongside every event
                // table.
                List<String> tables = new ArrayList<>(PostgresSchema.ALL_EVENT_TABLES);
                tables.add("entity");
                tables.add("skull");
                rows = PostgresPurgeExecutor.executeScopedPurge(connection, type, prefix, filter, tables, null);
            }
            // The orphaned-entity sweep runs after either path, and its rows are added to the
            // total.
            rows += PostgresPurgeExecutor.sweepOrphanedEntities(connection, prefix, filter, null);
            // The previous pause value is saved and restored in the finally. A consumer that was
            // already paused before the purge therefore stays paused afterwards.
            boolean paused = ConfigHandler.pauseConsumer;
            ConfigHandler.pauseConsumer = true;
            try {
                PostgresPurgeExecutor.gcOrphanedDedupMaps(connection, type, prefix, null);
            }
            finally {
                ConfigHandler.pauseConsumer = paused;
            }
            // Runs only after every delete and the dictionary collection have finished.
            PostgresPurgeExecutor.vacuumAnalyzeMutableTables(connection, prefix, true, null, null);
            return new Result(rows, dropped);
        }
    }

    private static long purgeMysql(Connection connection, String prefix, PurgeFilter filter) throws SQLException {
        // The order of the placeholders must match the order in which deleteMysql binds them: end,
        // then start, then world. For example, startTime 0 with world 3 gives "time < ? AND wid =
        // ?", with the world bound at index 2.
        String where = "time < ?" + (filter.startTime() > 0L ? " AND time >= ?" : "") + (filter.worldId() > 0 ? " AND wid = ?" : "");
        long rows = 0L;
        // Entity rows referenced by matching block rows (action 3, type not 0) are deleted before
        // the block table is purged. Once those block rows are gone, this subquery would find
        // nothing.
        if (!filter.purgesEntitiesByTime()) {
            rows += deleteMysql(connection, "DELETE FROM " + prefix + "entity WHERE rowid IN (SELECT data FROM " + prefix
                    + "block WHERE action = 3 AND type <> 0 AND " + where + ")", filter);
        }
        // The entity and skull tables are purged by time only in this case; otherwise the
        // reference-based delete above handles entities.
        List<String> tables = new ArrayList<>(PostgresSchema.ALL_EVENT_TABLES);
        if (filter.purgesEntitiesByTime()) {
            tables.add("entity");
            tables.add("skull");
        }
        for (String table : tables) {
            rows += deleteMysql(connection, "DELETE FROM " + prefix + table + " WHERE " + where, filter);
        }
        return rows;
    }

    /**
     * The same prepared statement, with LIMIT appended, is run repeatedly, and the affected counts
     * are summed. With batch size B and 2.5B matching rows, the runs remove B, B and 0.5B, and the
     * loop stops after the third.
     */
    private static long deleteMysql(Connection connection, String sql, PurgeFilter filter) throws SQLException {
        long total = 0L;
        try (PreparedStatement statement = connection.prepareStatement(sql + " LIMIT " + MYSQL_BATCH_SIZE)) {
            int index = 1;
            statement.setLong(index++, filter.endTime());
            if (filter.startTime() > 0L) {
                statement.setLong(index++, filter.startTime());
            }
            if (filter.worldId() > 0) {
                // The world id is always the last placeholder, so the index is not advanced.
                statement.setInt(index, filter.worldId());
            }
            int affected;
            do {
                affected = statement.executeUpdate();
                total += affected;
            } while (affected == MYSQL_BATCH_SIZE);
        }
        return total;
    }
}
