/*
 * Handles the "migrate" subcommand, which drives a MySQL-to-PostgreSQL copy run by
 * MysqlToPostgresMigrator. runCommand checks permission, reads args[1] as the action and
 * dispatches it. "start" validates the configuration, parses options and launches the migrator
 * asynchronously. "status" renders a progress snapshot, "stop" asks a running migration to stop,
 * and "reset" deletes the checkpoint file, but only while no migration runs. The checkpoint path
 * is resolved in one method so that start and reset refer to the same file, and migrator messages
 * go to the console while replies go to the sender.
 */
package net.coreprotect.command;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import net.coreprotect.CoreProtect;
import net.coreprotect.command.parser.TimeParser;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;

import top.privilor.hyperprotect.database.postgres.MysqlToPostgresMigrator;

public final class MigrateCommand {

    /**
     * Checkpoint file name, resolved against the plugin data folder when that is available; start
     * hands this file to the migrator and reset deletes it.
     */
    private static final String CHECKPOINT_FILENAME = "migrate-checkpoint.properties";

    private MigrateCommand() {
    }

    public static void runCommand(CommandSender sender, String label, boolean permission, String[] args) {
        if (!permission) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }

        // Rebuilds the command root from the alias actually used, so usage hints echo what was
        // typed; for example, label "co" gives "/co", and a null or blank label falls back to
        // "/hp".
        String root = "/" + (label == null || label.isBlank() ? "hp" : label);
        // args[0] is the "migrate" word itself, so fewer than two entries means no action was
        // given and only usage is shown.
        if (args == null || args.length < 2) {
            sendUsage(sender, root);
            return;
        }

        // Lowercasing with Locale.ROOT makes "START" match "start" regardless of the server
        // locale.
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "start" -> handleStart(sender, root, args);
            case "status" -> sendStatus(sender);
            case "stop" -> {
                if (!MysqlToPostgresMigrator.isRunning()) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MIGRATE_NOT_RUNNING));
                }
                else {
                    // This only requests a stop; until the run ends, status reports it as
                    // stopping, because the snapshot is still running with the cancelled flag set.
                    MysqlToPostgresMigrator.requestStop();
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MIGRATE_STOP_REQUESTED));
                }
            }
            case "reset" -> {
                // Deleting the checkpoint is refused while a run is active, so the file a running
                // migration was given stays in place.
                if (MysqlToPostgresMigrator.isRunning()) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_RESET_RUNNING, root));
                    return;
                }
                File cp = checkpointFile();
                // Deletion is only attempted if the file exists, and a failed delete reports the
                // same "missing" message as an absent file.
                if (cp.exists() && cp.delete()) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MIGRATE_CHECKPOINT_CLEARED));
                }
                else {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.MIGRATE_CHECKPOINT_MISSING));
                }
            }
            default -> sendUsage(sender, root);
        }
    }

    /**
     * Checks preconditions in this order: PostgreSQL is the configured database, its connection
     * pool exists, no migration is running, and the MySQL host and database are set. It then
     * parses options, defaulting to prefix "co_", no time bound and the CLEAN filter. Any invalid
     * option aborts with a message before anything starts, and a repeated option overrides an
     * earlier one.
     */
    private static void handleStart(CommandSender sender, String root, String[] args) {
        if (ConfigHandler.databaseType == null || !ConfigHandler.databaseType.isPostgreSQL()) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_REQUIRE_POSTGRES));
            return;
        }
        if (ConfigHandler.hikariDataSource == null) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_POOL_NOT_READY));
            return;
        }
        if (MysqlToPostgresMigrator.isRunning()) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.YELLOW + "- " + Phrase.build(Phrase.MIGRATE_ALREADY_RUNNING_HINT, root));
            return;
        }
        String mysqlHost = Config.getGlobal().MYSQL_HOST;
        String mysqlDb = Config.getGlobal().MYSQL_DATABASE;
        if (mysqlHost == null || mysqlHost.isBlank() || mysqlDb == null || mysqlDb.isBlank()) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_MISSING_MYSQL_CONFIG));
            return;
        }

        String sourcePrefix = "co_";
        long minEpochSeconds = 0L;
        MysqlToPostgresMigrator.FilterMode filterMode = MysqlToPostgresMigrator.FilterMode.CLEAN;

        // Options start at index 2 because args[0] and args[1] hold "migrate" and "start"; null or
        // blank tokens are skipped.
        for (int i = 2; i < args.length; i++) {
            String raw = args[i];
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String lower = raw.toLowerCase(Locale.ROOT);
            if (lower.startsWith("prefix:") || lower.startsWith("p:")) {
                // The value is cut from the original-case token after its first colon, so the
                // prefix keeps its case. TablePrefix.of signals an invalid prefix with
                // IllegalArgumentException, which aborts the start.
                String val = raw.substring(raw.indexOf(':') + 1).trim();
                try {
                    sourcePrefix = TablePrefix.of(val).raw();
                } catch (IllegalArgumentException e) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_INVALID_PREFIX, val));
                    return;
                }
            } else if (lower.startsWith("t:") || lower.startsWith("time:")) {
                // TimeParser takes a command-style array, so "migrate" fills the first slot and
                // the raw token follows. A null or empty result, or a lower bound of zero or less,
                // counts as an invalid time.
                long[] range = TimeParser.parseTime(new String[] { "migrate", raw });
                if (range == null || range.length == 0 || range[0] <= 0) {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_INVALID_TIME, raw));
                    return;
                }
                minEpochSeconds = range[0];
            } else if (lower.startsWith("filter:") || lower.startsWith("f:")) {
                // The mode is read from the lowercased token, so "Filter:CLEAN" is accepted, and
                // "all" is treated the same as "none".
                String mode = lower.substring(lower.indexOf(':') + 1).trim();
                if ("none".equals(mode) || "all".equals(mode)) {
                    filterMode = MysqlToPostgresMigrator.FilterMode.NONE;
                } else if ("clean".equals(mode)) {
                    filterMode = MysqlToPostgresMigrator.FilterMode.CLEAN;
                } else {
                    Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_INVALID_FILTER));
                    return;
                }
            } else {
                // Any token without a recognised key prefix aborts the whole start and shows the
                // usage text.
                Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.RED + "- " + Phrase.build(Phrase.MIGRATE_UNKNOWN_PARAM, raw));
                sendUsage(sender, root);
                return;
            }
        }

        // The parsed values are bundled with the shared checkpoint file, so a later reset targets
        // the same file that is passed here.
        MysqlToPostgresMigrator.Options options = new MysqlToPostgresMigrator.Options(
            sourcePrefix,
            minEpochSeconds,
            filterMode,
            5000,
            checkpointFile()
        );

        // A false result is reported as an already-running migration, which covers a run that
        // started between the isRunning check above and this call.
        boolean started = MysqlToPostgresMigrator.startRelativeWindowAsync(options, msg -> Chat.console(msg));
        if (!started) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.YELLOW + "- " + Phrase.build(Phrase.MIGRATE_ALREADY_RUNNING));
            return;
        }

        // Shows how many seconds back the window reaches. For example, if now is 1,700,000,000 and
        // the bound is 1,692,224,000, it shows 7,776,000, which is 90 days. Math.max clamps a
        // future bound to 0.
        String rangeText = minEpochSeconds > 0
            ? Phrase.build(Phrase.MIGRATE_RANGE_SINCE, Long.toString(Math.max(0L, System.currentTimeMillis() / 1000L - minEpochSeconds)))
            : Phrase.build(Phrase.MIGRATE_RANGE_ALL);
        String filterText = filterMode == MysqlToPostgresMigrator.FilterMode.CLEAN
            ? Phrase.build(Phrase.MIGRATE_FILTER_CLEAN)
            : Phrase.build(Phrase.MIGRATE_FILTER_NONE);

        Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.GREEN + "- " + Phrase.build(Phrase.MIGRATE_STARTED));
        Chat.sendMessage(sender, Color.GREY + Phrase.build(Phrase.MIGRATE_STARTED_SOURCE,
            Color.WHITE + mysqlHost + "/" + mysqlDb + Color.GREY,
            Color.WHITE + sourcePrefix + Color.GREY,
            Color.WHITE + rangeText));
        Chat.sendMessage(sender, Color.GREY + Phrase.build(Phrase.MIGRATE_STARTED_FILTER,
            Color.WHITE + filterText + Color.GREY,
            Color.AQUA + root + " migrate status"));
    }

    /**
     * Takes one snapshot and picks a single state by priority: running (shown as stopping if
     * cancelled), then failed if an error is recorded, then completed, then paused (cancelled but
     * no longer running), and otherwise not started.
     */
    private static void sendStatus(CommandSender sender) {
        MysqlToPostgresMigrator.ProgressSnapshot snap = MysqlToPostgresMigrator.snapshot();
        // With Locale.ROOT, counters use comma grouping regardless of server locale, so 1234567
        // prints as "1,234,567".
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ROOT);

        String state;
        if (snap.running()) {
            state = snap.cancelled() ? (Color.YELLOW + Phrase.build(Phrase.MIGRATE_STATE_STOPPING)) : (Color.GREEN + Phrase.build(Phrase.MIGRATE_STATE_RUNNING));
        }
        else if (snap.lastError() != null) {
            state = Color.RED + Phrase.build(Phrase.MIGRATE_STATE_FAILED, snap.lastError());
        }
        else if (snap.completed()) {
            state = Color.GREEN + Phrase.build(Phrase.MIGRATE_STATE_COMPLETED);
        }
        else if (snap.cancelled()) {
            state = Color.YELLOW + Phrase.build(Phrase.MIGRATE_STATE_PAUSED);
        }
        else {
            state = Color.GREY + Phrase.build(Phrase.MIGRATE_STATE_NOT_STARTED);
        }

        // When there is no current table this part stays empty, so the status line is still built
        // with a blank second argument.
        String tablePart = snap.currentTable() != null && !snap.currentTable().isEmpty()
            ? Color.GREY + Phrase.build(Phrase.MIGRATE_STATUS_TABLE, Color.WHITE + snap.currentTable())
            : "";

        Chat.sendMessage(sender, Color.DARK_AQUA + Phrase.build(Phrase.MIGRATE_STATUS_LINE, state, tablePart));
        // The counters line appears only once rows have been migrated or skipped, or while a run
        // is active.
        if (snap.migratedRows() > 0 || snap.skippedRows() > 0 || snap.running()) {
            Chat.sendMessage(sender, Color.DARK_AQUA + Phrase.build(Phrase.MIGRATE_PROGRESS_LINE,
                Color.WHITE + nf.format(snap.migratedRows()) + Color.GREY,
                Color.WHITE + nf.format(snap.skippedRows()) + Color.GREY,
                Color.WHITE + nf.format(snap.rowsPerSecond())));
        }
    }

    private static void sendUsage(CommandSender sender, String root) {
        Chat.sendMessage(sender, Color.WHITE + "----- " + Color.DARK_AQUA + Phrase.build(Phrase.MIGRATE_USAGE_HEADER) + Color.WHITE + " -----");
        Chat.sendMessage(sender, Color.AQUA + root + " migrate start " + Color.GREY + "[prefix:co_] [t:90d] [filter:clean|none]");
        Chat.sendMessage(sender, Color.GREY + "  " + Phrase.build(Phrase.MIGRATE_USAGE_START_DESC));
        Chat.sendMessage(sender, Color.AQUA + root + " migrate status " + Color.GREY + "- " + Phrase.build(Phrase.MIGRATE_USAGE_STATUS_DESC));
        Chat.sendMessage(sender, Color.AQUA + root + " migrate stop   " + Color.GREY + "- " + Phrase.build(Phrase.MIGRATE_USAGE_STOP_DESC));
        Chat.sendMessage(sender, Color.AQUA + root + " migrate reset  " + Color.GREY + "- " + Phrase.build(Phrase.MIGRATE_USAGE_RESET_DESC));
    }

    /**
     * Falls back to a path relative to the working directory when the plugin instance or its data
     * folder is unavailable, so start and reset still agree on one file.
     */
    private static File checkpointFile() {
        CoreProtect instance = CoreProtect.getInstance();
        if (instance != null && instance.getDataFolder() != null) {
            return new File(instance.getDataFolder(), CHECKPOINT_FILENAME);
        }
        return new File(CHECKPOINT_FILENAME);
    }
}
