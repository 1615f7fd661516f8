package net.coreprotect.language;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every message text, in English. In a text, "{0}", "{1}"... stand for the build parameters by
 * position, and a choice group such as "{enabled|disabled}" shows one of its alternatives: the
 * one a selector parameter "\0{N}" picks (N counts from 1), or the first when none is given.
 */
public enum Phrase {

    ACTION_NOT_SUPPORTED("That action is not supported."),
    COMMAND_CONSOLE("Please run this command from the console."),
    COMMAND_NOT_FOUND("Command \"{0}{1}\" not found."),
    COMMAND_PLAYERS("Only players can use this command."),
    COMMAND_THROTTLED("You are sending commands too quickly. Please wait a moment."),
    COMMAND_TOO_LONG("That command is too long (maximum {0} characters)."),
    CONSUMER_ERROR("The consumer is already {paused|resumed}."),
    CONSUMER_TOGGLED("The consumer has been {paused|resumed}."),
    CORE_NOT_READY("The plugin is still starting. Please try again shortly."),
    DATABASE_BUSY("The database is busy. Please try again later."),
    DATABASE_LOCKED_1("The database is locked by another server. Waiting for the lock to be released..."),
    DATABASE_LOCKED_2("Unable to claim the database lock: another server is using this database."),
    DATABASE_LOCKED_3("Only one server at a time can use a HyperProtect database."),
    DATABASE_LOCKED_4("Stop the other server, or give this server its own database or table prefix."),
    GIVE_SUCCESS("You received {1} x {0}."),
    HELP_AVAILABLE_COMMANDS("Available commands:"),
    HELP_TIP("Use {0} for more details."),
    INSPECTOR_ERROR("The inspector is already {enabled|disabled}."),
    INSPECTOR_TOGGLED("The inspector is now {enabled|disabled}."),
    INTEGRATION_ERROR("Unable to {enable|disable} the {0} integration."),
    INTEGRATION_SUCCESS("{0} integration {enabled|disabled} successfully."),
    INVALID_BRANCH_1("Invalid plugin build: no branch has been set."),
    INVALID_BRANCH_2("Please use an official release, or a build from the dev branch."),
    INVALID_BRANCH_3("When building from source, set coreprotect.branch."),
    INVALID_ITEM_ID("That item ID is invalid or has expired."),
    INVALID_PARAMETER("Invalid parameter: \"{0}\"."),
    INVENTORY_FULL("Your inventory is full."),
    LOOKUP_ACTION("{broke|placed|clicked|killed|removed|added|dropped|picked up|threw|shot|edited|interacted with|used|spawned}"),
    LOOKUP_HEADER("{0} Lookup Results"),
    LOOKUP_NO_SESSION("No lookup to page. Run a lookup first."),
    LOOKUP_PAGE("Page {0}/{1} ({2} rows)"),
    LOOKUP_TIME("{0} ago"),
    MIGRATE_ALREADY_RUNNING("A migration is already running."),
    MIGRATE_ALREADY_RUNNING_HINT("A migration is already running. Use {0} migrate status to check its progress."),
    MIGRATE_CHECKPOINT_CLEARED("Migration checkpoint cleared. The next migration starts from the beginning."),
    MIGRATE_CHECKPOINT_MISSING("There is no migration checkpoint to clear."),
    MIGRATE_FILTER_CLEAN("clean (invalid rows are skipped)"),
    MIGRATE_FILTER_NONE("none (every row is copied)"),
    MIGRATE_INVALID_FILTER("Invalid filter. Use filter:clean or filter:none."),
    MIGRATE_INVALID_PREFIX("Invalid table prefix: \"{0}\"."),
    MIGRATE_INVALID_TIME("Invalid time: \"{0}\". Use a duration such as t:90d."),
    MIGRATE_MISSING_MYSQL_CONFIG("The MySQL source is not configured. Set the MySQL host and database in config.yml first."),
    MIGRATE_NOT_RUNNING("No migration is running."),
    MIGRATE_POOL_NOT_READY("The PostgreSQL connection pool is not ready yet. Please try again shortly."),
    MIGRATE_PROGRESS_LINE("Progress: {0} rows migrated, {1} skipped, {2} rows/s"),
    MIGRATE_RANGE_ALL("all rows"),
    MIGRATE_RANGE_SINCE("rows from the last {0} seconds"),
    MIGRATE_REQUIRE_POSTGRES("Migration needs PostgreSQL as the database type."),
    MIGRATE_RESET_RUNNING("A migration is running. Stop it with {0} migrate stop before resetting."),
    MIGRATE_STARTED("Migration from MySQL to PostgreSQL started."),
    MIGRATE_STARTED_FILTER("Filter: {0}. Check progress with {1}"),
    MIGRATE_STARTED_SOURCE("Source: {0}  Prefix: {1}  Range: {2}"),
    MIGRATE_STATE_COMPLETED("completed"),
    MIGRATE_STATE_FAILED("failed: {0}"),
    MIGRATE_STATE_NOT_STARTED("not started"),
    MIGRATE_STATE_PAUSED("paused"),
    MIGRATE_STATE_RUNNING("running"),
    MIGRATE_STATE_STOPPING("stopping"),
    MIGRATE_STATUS_LINE("Migration status: {0}  {1}"),
    MIGRATE_STATUS_TABLE("Table: {0}"),
    MIGRATE_STOP_REQUESTED("Stop requested. The migration will pause after the current batch."),
    MIGRATE_UNKNOWN_PARAM("Unknown parameter: \"{0}\"."),
    MIGRATE_USAGE_HEADER("MySQL to PostgreSQL Migration"),
    MIGRATE_USAGE_RESET_DESC("Clear the checkpoint so the next run starts over"),
    MIGRATE_USAGE_START_DESC("Copy data from the configured MySQL database into PostgreSQL, resuming from the last checkpoint."),
    MIGRATE_USAGE_STATUS_DESC("Show the migration progress"),
    MIGRATE_USAGE_STOP_DESC("Pause the running migration"),
    MISSING_PARAMETERS("Missing parameters. Usage: {0}{1}"),
    NETWORK_DEBUG_UNAVAILABLE("Network debugging is not available on this server."),
    NETWORK_TEST_RECEIVED("Network test message received on channel {0} from {1}."),
    NETWORK_TEST_SENT("Network test message sent on channel {0}."),
    NO_DATA("No data found."),
    NO_DATA_LOCATION("No {data|transactions} found at this location."),
    NO_PERMISSION("You do not have permission to do that."),
    NO_ROLLBACK("No pending {rollback or restore|preview} found."),
    POOL_BUSY("The server is busy with other commands. Please try again shortly."),
    PREVIEW_CANCELLED("The preview has been cancelled."),
    PURGE_IN_PROGRESS("A purge is in progress. Please try again later."),
    PURGE_MINIMUM_TIME("Only data older than {0} can be purged."),
    PURGE_PARTITIONS("~ Partitions or chunks dropped: {0}"),
    PURGE_ROWS("~ Rows removed: {0}"),
    PURGE_STARTED("Purge started. This may take a while."),
    PURGE_SUCCESS("Purge completed."),
    RELOAD_IN_PROGRESS("A reload is already in progress."),
    RELOAD_SUCCESS("Configuration reloaded."),
    ROLLBACK_ABORTED("The {rollback|restore|preview} was stopped: {0}"),
    ROLLBACK_BLOCKS("~ Blocks changed: {0}"),
    ROLLBACK_COMPLETED("{Rollback|Restore|Preview} completed."),
    ROLLBACK_ENTITIES("~ Entities changed: {0}"),
    ROLLBACK_ITEMS("~ Items changed: {0}"),
    ROLLBACK_LENGTH("~ Time taken: {0} seconds"),
    SERVER_NOT_READY("The server is not ready yet. Please try again shortly."),
    STATUS_DB_NATIVE_TAG("native partitions"),
    STATUS_HEALTH_HALTED("HALTED"),
    STATUS_HEALTH_OK("OK"),
    STATUS_HEALTH_UNREACHABLE("UNREACHABLE"),
    STATUS_HOOK_DISABLED("disabled"),
    STATUS_HOOK_NOT_INSTALLED("not installed"),
    STATUS_INITIALIZED("Initialized"),
    STATUS_LABEL_DB("DB"),
    STATUS_LABEL_HEAP("Heap"),
    STATUS_LABEL_HOOKS("Hooks"),
    STATUS_LABEL_MEMORY("Memory"),
    STATUS_LABEL_POOLS("Pools"),
    STATUS_LABEL_QUEUE("Queue"),
    STATUS_MEMORY_CACHE("cache"),
    STATUS_MEMORY_QUEUE("queue"),
    STATUS_MEMORY_SPILL("spill"),
    STATUS_NOT_INITIALIZED("Not initialized"),
    STATUS_NOT_RUNNING("consumer not running"),
    STATUS_PG_FALLBACK_MISSING_TS_WARNING("The TimescaleDB extension is not available, so plain PostgreSQL is used instead."),
    STATUS_PG_FALLBACK_WARNING("The tables already use native PostgreSQL partitions, so TimescaleDB is not used. Migrate them to switch."),
    STATUS_PG_TRGM_MISSING_HINT("The pg_trgm extension is not installed. Run CREATE EXTENSION IF NOT EXISTS pg_trgm; to add it."),
    STATUS_POOL_READ("read"),
    STATUS_POOL_WRITE("write"),
    STATUS_QUEUE_DROPPED("{0} dropped"),
    STATUS_QUEUE_NO_SPILL("no spill"),
    STATUS_QUEUE_PENDING("{0} pending"),
    STATUS_QUEUE_SPILLED("{0} spilled to disk"),
    STATUS_QUEUE_WATERMARK("memory {0}"),
    STATUS_VALUE_OFF("off"),
    TELEPORTED("Teleported to {0}."),
    UPDATE_HEADER("{0} Update"),
    UPDATE_NOTICE("A new version is available: {0}"),
    UPGRADE_IN_PROGRESS("An upgrade is in progress. Please try again later."),
    USAGE_GIVE("{0} give #<id>"),
    VERSION_INCOMPATIBLE("{0} {1} is not supported."),
    VERSION_NOTICE("Version {0} is now available."),
    VERSION_REQUIRED("{0} {1} or higher is required.");

    private static final Pattern SELECTOR = Pattern.compile("\u0000\\{(\\d{1,3})}");

    private final String text;

    Phrase(String text) {
        this.text = text;
    }

    String defaultText() {
        return text;
    }

    /**
     * The text shown now (user phrase or translation).
     */
    public String getPhrase() {
        return Language.getPhrase(this);
    }

    /**
     * The text from language.yml, or the English default; this is what gets translated.
     */
    public String getUserPhrase() {
        return Language.getUserPhrase(this);
    }

    public static String build(Phrase phrase, String... params) {
        String text = phrase.getPhrase();
        int choice = 0;
        for (String param : params) {
            Matcher selector = param == null ? null : SELECTOR.matcher(param);
            if (selector != null && selector.matches()) {
                choice = Integer.parseInt(selector.group(1)) - 1;
            }
        }

        StringBuilder result = new StringBuilder(text.length() + 32);
        int index = 0;
        while (index < text.length()) {
            int open = text.indexOf('{', index);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                result.append(text, index, text.length());
                break;
            }
            // The innermost group wins, so a stray '{' before it stays plain text.
            open = text.lastIndexOf('{', close);

            result.append(text, index, open);
            result.append(resolve(text.substring(open + 1, close), choice, params));
            index = close + 1;
        }
        return result.toString();
    }

    private static String resolve(String token, int choice, String[] params) {
        if (token.indexOf('|') >= 0) {
            String[] alternatives = token.split("\\|", -1);
            return alternatives[choice >= 0 && choice < alternatives.length ? choice : 0];
        }
        if (!token.isEmpty() && token.length() <= 3 && token.chars().allMatch(Character::isDigit)) {
            int position = Integer.parseInt(token);
            if (position < params.length && (params[position] == null || !SELECTOR.matcher(params[position]).matches())) {
                return String.valueOf(params[position]);
            }
        }
        // Anything else (a missing parameter, plain braces) stays as written.
        return "{" + token + "}";
    }
}
