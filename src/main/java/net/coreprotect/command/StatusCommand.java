/*
 * Builds a diagnostic status panel and sends it to a command sender as colored chat lines.
 * runCommand checks, on the calling thread, permission, argument count, a per-sender throttle
 * claim and plugin and server readiness, and captures the plugin description, WorldEdit state and
 * the sender world's PLAYER_COMMANDS setting. It then submits a task to CommandExecutorPool that
 * calls captureLiveSnapshot, which reads global config, consumer queues, both Hikari pools,
 * CraftEngine, farm control and JVM heap into an immutable StatusSnapshot. renderStatusLines turns
 * that snapshot, plus the active MemoryConfig, into the lines. Once acquired, the throttle claim
 * is cancelled on every exit where no task runs, and closed in the task's finally block.
 */
package net.coreprotect.command;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;
import net.coreprotect.consumer.BoundedDiskSpillQueue;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.language.Phrase;
import net.coreprotect.patch.Patch;
import net.coreprotect.services.BuildMetadata;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;
import top.privilor.hyperprotect.farm.FarmControlConfig;
import top.privilor.hyperprotect.farm.FarmControlEngine;
import top.privilor.hyperprotect.integration.craftengine.CraftEngineBridge;
import top.privilor.hyperprotect.integration.craftengine.CraftEngineProvider;
import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;
import top.privilor.hyperprotect.shaded.hikari.hikari.HikariPoolMXBean;

/**
 * /hp status - diagnostic panel for HyperProtect.
 *
 * <p>
 * Cooldown: 3 seconds per sender.
 */
public class StatusCommand {

    /**
     * Per-sender cooldown.
     */
    public static final long STATUS_COOLDOWN_MILLIS = 3_000L;

    /**
     * Connection pool usage sample.
     */
    public record PoolMetrics(
            boolean initialized,
            int active,
            int idle,
            int total,
            int max) {
        /**
         * Sentinel returned by readPoolMetrics when a data source is null, closed or throws while
         * being read. Because initialized is false, formatPoolMetrics renders it as a grey dash.
         */
        public static final PoolMetrics UNINITIALIZED = new PoolMetrics(false, 0, 0, 0, 0);
    }

    /**
     * Live status sample consumed by {@link #renderStatusLines(StatusSnapshot)}.
     */
    public record StatusSnapshot(
            String commandLabel,
            String editionName,
            String version,
            String initialDbVersion,
            DatabaseType databaseType,
            String tablePrefix,
            boolean databaseOpen,
            boolean persistenceHalted,
            boolean databaseReachable,
            boolean consumerRunning,
            long pendingQueueCount,
            int inMemoryQueueSize,
            int maxInMemoryCapacity,
            long spilledQueueSize,
            long droppedMachineCount,
            PoolMetrics writePool,
            PoolMetrics readPool,
            boolean craftEngineAvailable,
            int ceItemCount,
            int ceBlockCount,
            int ceFurnitureCount,
            int ceTotalIds,
            boolean worldEditInstalled,
            boolean worldEditEnabled,
            boolean farmControlEnabled,
            FarmControlConfig.Mode farmControlMode,
            int farmHotspotCount,
            long farmEventCount,
            long autoPurgeRows,
            int cpuCores,
            long usedHeapBytes,
            long maxHeapBytes,
            PostgresSchema.InitializationResult postgresInit) {
    }

    /**
     * Delegates with the default label "hp".
     */
    protected static void runCommand(final CommandSender player, boolean permission, String[] args) {
        runCommand(player, "hp", permission, args);
    }

    protected static void runCommand(
            final CommandSender player,
            String label,
            boolean permission,
            String[] args) {
        // A null or blank label falls back to "hp", and any other label is used trimmed.
        final String safeLabel = (label == null || label.trim().isEmpty()) ? "hp" : label.trim();
        // Permission and argument checks run before the throttle, so a rejected call never takes a
        // claim and starts no cooldown.
        if (!permission) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.NO_PERMISSION));
            return;
        }
        // A null or single-element args array passes. Any second element is rejected and named in
        // the message.
        if (args != null && args.length > 1) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.INVALID_PARAMETER, args[1]));
            return;
        }

        // tryAcquire returns null when no claim is granted, and the sender then gets the throttled
        // message. From here on, every early return must cancel the claim.
        CommandThrottle.Claim claim = CommandThrottle.tryAcquire(player, STATUS_COOLDOWN_MILLIS);
        if (claim == null) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.COMMAND_THROTTLED));
            return;
        }

        final CoreProtect instance = CoreProtect.getInstance();
        if (instance == null) {
            // Cancelled before messaging because no task will run to close it.
            claim.cancel();
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.CORE_NOT_READY));
            return;
        }
        // On failure this method sends no message of its own and only releases the claim.
        if (!CoreProtectRuntime.checkCommandReadiness(player, false)) {
            claim.cancel();
            return;
        }
        if (instance.getServer() == null) {
            claim.cancel();
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- "
                    + Phrase.build(Phrase.SERVER_NOT_READY));
            return;
        }

        // These values are read before submission and passed as finals into the task. Inside the
        // task, only captureLiveSnapshot's own reads happen later.
        final PluginDescriptionFile description = instance.getDescription();
        final boolean worldEditEnabled = ConfigHandler.worldeditEnabled;
        // Counts as installed when a plugin named WorldEdit is found, whether or not the hook is
        // enabled. A null plugin manager reads as not installed.
        final boolean worldEditInstalled = instance.getServer().getPluginManager() != null
                && instance.getServer().getPluginManager().getPlugin("WorldEdit") != null;
        // Console and other non-player senders have no world, so includesSenderCommand is false
        // and no pending entry is subtracted later.
        final World world = (player instanceof Player user) ? user.getWorld() : null;
        final boolean includesSenderCommand = world != null && Config.getConfig(world).PLAYER_COMMANDS;

        // submitStatus returns false when the task is not accepted. In that case the claim is
        // cancelled below, since the finally block will never run.
        boolean submitted = CommandExecutorPool.submitStatus(
                player,
                () -> {
                    try {
                        // renderStatusLines builds the full list before any line is sent, so an
                        // exception while capturing or rendering sends nothing. It is passed to
                        // ErrorReporter.
                        StatusSnapshot snapshot = captureLiveSnapshot(
                                safeLabel, description, worldEditEnabled, worldEditInstalled, includesSenderCommand);
                        for (String line : renderStatusLines(snapshot)) {
                            Chat.sendComponent(player, line);
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    } finally {
                        // Runs after success or failure, so each submitted task closes its claim
                        // exactly once.
                        claim.close();
                    }
                });
        if (!submitted) {
            claim.cancel();
        }
    }

    /**
     * Gathers every live value into one StatusSnapshot so rendering works from a single sample.
     * Null config strings become empty strings, and queue figures stay zero when the consumer is
     * not running.
     */
    static StatusSnapshot captureLiveSnapshot(
            String commandLabel,
            PluginDescriptionFile description,
            boolean worldEditEnabled,
            boolean worldEditInstalled,
            boolean includesSenderCommand) {
        // A null description or null description version falls back to
        // BuildMetadata.pluginVersion(). A null result from that becomes "".
        String version = (description == null || description.getVersion() == null)
                ? BuildMetadata.pluginVersion()
                : description.getVersion();
        version = version == null ? "" : version;

        DatabaseType cfgType = ConfigHandler.databaseType;
        // Patch.getFirstVersion() is only asked when a database type is configured. Otherwise the
        // initial DB version is "".
        String firstPatchVersion = cfgType == null ? "" : Patch.getFirstVersion();
        String prefix = ConfigHandler.prefix == null ? "" : ConfigHandler.prefix;

        boolean running = Consumer.isRunning();
        long pendingDepth = 0L;
        int inMemSize = 0;
        int inMemCapacity = 0;
        long spilled = 0L;
        long droppedMachine = 0L;
        // With the consumer stopped, pending, in-memory, capacity, spilled and dropped all stay 0.
        if (running) {
            BoundedDiskSpillQueue ingest = Consumer.getIngestQueue();
            // A null ingest queue leaves its four figures at zero, but the consumer buffers are
            // still added below.
            if (ingest != null) {
                inMemSize = ingest.inMemorySize();
                inMemCapacity = ingest.maxInMemoryCapacity();
                spilled = ingest.spilledSize();
                droppedMachine = ingest.droppedMachineCount();
            }
            int processingSize = net.coreprotect.consumer.process.Process.getCurrentConsumerSize();
            long consumerSize;
            // When processingSize is zero, both consumer buffers are summed. Otherwise processingSize is
            // added to the buffer at index currentConsumer, with any value other than 1 mapped to 0.
            // For example, currentConsumer 1, buffer 1 holding 5 and processingSize 3 gives 8.
            if (processingSize == 0) {
                consumerSize = (long) net.coreprotect.consumer.Consumer.getConsumerSize(0)
                        + (long) net.coreprotect.consumer.Consumer.getConsumerSize(1);
            } else {
                int otherConsumer = net.coreprotect.consumer.Consumer.currentConsumer == 1 ? 1 : 0;
                consumerSize = (long) net.coreprotect.consumer.Consumer.getConsumerSize(otherConsumer) + processingSize;
            }
            // The int, long and long terms are summed as long. For example, 10 in memory, 4
            // spilled and a consumerSize of 8 give 22, which becomes 21 when includesSenderCommand
            // is true.
            pendingDepth = inMemSize + spilled + consumerSize;
            // The sender's own command may already be queued; don't count it.
            if (pendingDepth >= 1 && includesSenderCommand) {
                // Only reached when the depth is at least 1, so the count never goes below zero.
                pendingDepth -= 1;
            }
        }

        // The write pool comes from hikariDataSource and the read pool from
        // readOnlyHikariDataSource. Each falls back to the sentinel on its own.
        PoolMetrics write = readPoolMetrics(ConfigHandler.hikariDataSource);
        PoolMetrics read = readPoolMetrics(ConfigHandler.readOnlyHikariDataSource);

        // CraftEngine
        boolean ceAvailable = CraftEngineBridge.isAvailable();
        // Counts are read even when CraftEngine is unavailable. The total ID count is only taken
        // when it is available, and is 0 otherwise.
        CraftEngineProvider.LoadedCounts ceCounts = CraftEngineBridge.loadedCounts();
        int ceTotalIds = ceAvailable ? CraftEngineBridge.loadedIds().size() : 0;

        // Farm control
        FarmControlEngine farmEngine = FarmControlEngine.active();
        // The farm engine supplies the tracked hotspot and suppressed-event totals, and its config
        // supplies the enabled flag and mode.
        FarmControlConfig farmConfig = farmEngine.config();

        // Used heap is totalMemory minus freeMemory. The maximum is maxMemory.
        Runtime runtime = Runtime.getRuntime();

        // Reachability is true only when the reachable flag is set and the runtime does not
        // require a database reopen.
        return new StatusSnapshot(
                commandLabel,
                ConfigHandler.EDITION_NAME,
                version,
                firstPatchVersion,
                cfgType,
                prefix,
                CoreProtectRuntime.active().hasOpenDatabase(),
                Consumer.isPersistenceHalted(),
                ConfigHandler.databaseReachable && !CoreProtectRuntime.active().isDatabaseReopenRequired(),
                running,
                pendingDepth,
                inMemSize,
                inMemCapacity,
                spilled,
                droppedMachine,
                write,
                read,
                ceAvailable,
                ceCounts.items(),
                ceCounts.blocks(),
                ceCounts.furniture(),
                ceTotalIds,
                worldEditInstalled,
                worldEditEnabled,
                farmConfig.isEnabled(),
                farmConfig.getMode(),
                farmEngine.trackedHotspotCount(),
                farmEngine.totalSuppressedCount(),
                ConfigHandler.autoPurgeRowsPurged.get(),
                runtime.availableProcessors(),
                runtime.totalMemory() - runtime.freeMemory(),
                runtime.maxMemory(),
                ConfigHandler.postgresInitResult);
    }

    /**
     * Emits the header, the database line, at most one PostgreSQL warning, then the queue, pools
     * and heap, memory, hooks and footer lines. The two warning checks need different database
     * types, so the list holds seven or eight lines, matching its initial capacity.
     */
    static List<String> renderStatusLines(StatusSnapshot s) {
        List<String> lines = new ArrayList<>(8);
        // US integer grouping, so 12345 is shown as "12,345".
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);

        // -- Header
        String name = s.editionName() != null && !s.editionName().isEmpty() ? s.editionName() : "HyperProtect";
        // An empty or null version omits the tag entirely rather than printing a bare "v".
        String versionTag = (s.version() == null || s.version().isEmpty()) ? "" : " " + Color.WHITE + "v" + s.version();
        // Memory settings are read from the active MemoryConfig at render time, not from the
        // snapshot.
        MemoryConfig mem = MemoryConfig.active();
        // §m turns on strikethrough, §l bold and §r resets formatting, framing the name between
        // two struck rules.
        lines.add(Color.DARK_GREY
                + "§m━━━━━━§r "
                + Color.DARK_AQUA + "§l" + name + "§r"
                + versionTag
                + " " + Color.DARK_GREY + "§m━━━━━━§r");

        // -- DB status
        lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_DB)
                + Color.WHITE + formatDatabaseDisplay(s));

        PostgresSchema.InitializationResult pgInit = s.postgresInit();
        // Shown only for native PostgreSQL after a fallback from TimescaleDB. A fallback reason
        // other than the two checked adds no line.
        if (s.databaseType() == DatabaseType.POSTGRESQL && pgInit != null && pgInit.fellBackFromTimescale()) {
            if (pgInit.fallbackReason() == PostgresSchema.FallbackReason.EXISTING_NATIVE_PARTITIONS) {
                lines.add(Color.YELLOW + "⚠ " + Phrase.build(Phrase.STATUS_PG_FALLBACK_WARNING));
            } else if (pgInit.fallbackReason() == PostgresSchema.FallbackReason.TIMESCALEDB_UNAVAILABLE) {
                lines.add(Color.YELLOW + "⚠ " + Phrase.build(Phrase.STATUS_PG_FALLBACK_MISSING_TS_WARNING));
            }
        }
        // The pg_trgm hint line applies only to TimescaleDB. Native PostgreSQL shows pg_trgm state
        // only as a tag inside the database line.
        if (s.databaseType() == DatabaseType.POSTGRESQL_TIMESCALEDB
                && pgInit != null
                && !pgInit.trgmExtensionAvailable()) {
            lines.add(Color.YELLOW + "⚠ " + Phrase.build(Phrase.STATUS_PG_TRGM_MISSING_HINT));
        }

        // -- Queue / consumer
        if (!s.consumerRunning()) {
            // A stopped consumer shows only the label and a red status, with no counts.
            lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_QUEUE)
                    + Color.RED + Phrase.build(Phrase.STATUS_NOT_RUNNING));
        } else {
            String watermark = formatWatermark(
                    s.inMemoryQueueSize(),
                    s.maxInMemoryCapacity(),
                    nf);

            String spillText;
            // The green no-spill text appears only when both the spilled and dropped counts are
            // zero or less.
            if (s.spilledQueueSize() <= 0 && s.droppedMachineCount() <= 0) {
                spillText = Color.GREEN + Phrase.build(Phrase.STATUS_QUEUE_NO_SPILL);
            } else {
                StringBuilder sb = new StringBuilder();
                if (s.spilledQueueSize() > 0) {
                    sb.append(Color.RED)
                            .append(Phrase.build(Phrase.STATUS_QUEUE_SPILLED, nf.format(s.spilledQueueSize())));
                }
                if (s.droppedMachineCount() > 0) {
                    // The grey slash is added only when spilled text already precedes the dropped
                    // text.
                    if (sb.length() > 0) {
                        sb.append(Color.DARK_GREY).append(" / ");
                    }
                    sb.append(Color.RED)
                            .append(Phrase.build(Phrase.STATUS_QUEUE_DROPPED,
                                    nf.format(s.droppedMachineCount())));
                }
                spillText = sb.toString();
            }

            // Joins pending count, watermark and spill text with two spaces. The watermark value
            // is wrapped in white inside its phrase.
            lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_QUEUE)
                    + Color.WHITE
                    + Phrase.build(Phrase.STATUS_QUEUE_PENDING, nf.format(s.pendingQueueCount()))
                    + "  " + Color.GREY
                    + Phrase.build(Phrase.STATUS_QUEUE_WATERMARK, Color.WHITE + watermark)
                    + "  " + spillText);
        }

        // -- Pools + heap
        String heapText = formatHeapBytes(s.usedHeapBytes()) + " / " + formatHeapBytes(s.maxHeapBytes()) + "G";
        // heapText puts "G" only after the maximum. For example, 1610612736 used and 4294967296
        // max give "1.50 / 4.00G". Pools show active over max.
        lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_POOLS)
                + Color.GREY + Phrase.build(Phrase.STATUS_POOL_WRITE) + " " + formatPoolMetrics(s.writePool())
                + "  " + Color.GREY + Phrase.build(Phrase.STATUS_POOL_READ) + " " + formatPoolMetrics(s.readPool())
                + Color.DARK_GREY + "  |  "
                + Color.GREY + Phrase.build(Phrase.STATUS_LABEL_HEAP) + " "
                + Color.WHITE + heapText);

        // -- Memory configuration
        String spillBudgetText = mem.diskSpillBytes() <= 0
                ? Phrase.build(Phrase.STATUS_VALUE_OFF)
                : MemoryConfig.formatCompactSize(mem.diskSpillBytes());
        // A spill budget of zero or less is shown as the off phrase instead of a size.
        lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_MEMORY)
                + Color.WHITE + mem.profile().key()
                + "  " + Color.GREY + Phrase.build(Phrase.STATUS_MEMORY_QUEUE)
                + " " + Color.WHITE + MemoryConfig.formatCompactSize(mem.queueBytes())
                + "  " + Color.GREY + Phrase.build(Phrase.STATUS_MEMORY_SPILL)
                + " " + Color.WHITE + spillBudgetText
                + "  " + Color.GREY + Phrase.build(Phrase.STATUS_MEMORY_CACHE)
                + " " + Color.WHITE + MemoryConfig.formatCompactSize(mem.cacheBytes()));

        // -- Hooks
        String ceText = formatCraftEngineStatus(s);
        // Enabled shows a green check. Otherwise an installed plugin shows disabled, and an absent
        // one shows not installed.
        String weText = s.worldEditEnabled()
                ? Color.GREEN + "✓"
                : (s.worldEditInstalled()
                        ? Color.YELLOW + Phrase.build(Phrase.STATUS_HOOK_DISABLED)
                        : Color.GREY + Phrase.build(Phrase.STATUS_HOOK_NOT_INSTALLED));
        lines.add(Color.AQUA + formatStatusLabel(Phrase.STATUS_LABEL_HOOKS)
                + Color.WHITE + "CraftEngine " + ceText
                + Color.DARK_GREY + "  |  "
                + Color.WHITE + "WE " + weText);

        // -- Footer divider
        lines.add(Color.DARK_GREY
                + "\u00a7m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u00a7r");

        return lines;
    }

    /**
     * Pads a label to a fixed column. An all-ASCII label shorter than 7 characters gets spaces up
     * to width 7, so a 2-character label gets 5 spaces. A label of 7 or more characters, or one
     * with any character at or above 0x80, gets exactly two spaces.
     */
    private static String formatStatusLabel(Phrase labelPhrase) {
        String label = Phrase.build(labelPhrase);
        boolean ascii = true;
        for (int i = 0; i < label.length(); i++) {
            if (label.charAt(i) >= 0x80) {
                ascii = false;
                break;
            }
        }
        if (ascii && label.length() < 7) {
            return label + " ".repeat(7 - label.length());
        }
        return label + "  ";
    }

    /**
     * Builds the database description from the type and PostgreSQL init result, then appends one
     * health word. Halted wins over unreachable, and only when neither applies is the health OK.
     */
    private static String formatDatabaseDisplay(StatusSnapshot s) {
        PostgresSchema.InitializationResult pgInit = s.postgresInit();
        String base;
        if (s.databaseType() != null) {
            base = switch (s.databaseType()) {
                case POSTGRESQL_TIMESCALEDB -> {
                    // The TimescaleDB version is appended only when an init result with a non-null
                    // version exists.
                    String tsVer = pgInit != null && pgInit.timescaleVersion() != null
                            ? " " + pgInit.timescaleVersion()
                            : "";
                    // Without an init result the pg_trgm tag is omitted. Otherwise pg_trgm shows a
                    // green check or a yellow cross.
                    String trgmTag = pgInit == null
                            ? ""
                            : " " + Color.DARK_GREY + "[" + Color.GREY + "pg_trgm "
                                    + (pgInit.trgmExtensionAvailable() ? Color.GREEN + "✓" : Color.YELLOW + "✗")
                                    + Color.DARK_GREY + "]";
                    yield "PostgreSQL 17 + TimescaleDB" + tsVer + trgmTag;
                }
                case POSTGRESQL -> {
                    // The native tag is yellow after a fallback from TimescaleDB and grey when
                    // native PostgreSQL was chosen directly.
                    String nativeTag = (pgInit != null && pgInit.fellBackFromTimescale()
                            ? Color.YELLOW
                            : Color.GREY)
                            + " (" + Phrase.build(Phrase.STATUS_DB_NATIVE_TAG) + ")";
                    String extTag;
                    if (pgInit == null) {
                        extTag = "";
                    } else if (pgInit.fellBackFromTimescale()) {
                        // After a fallback, TimescaleDB is marked with a yellow cross, and a
                        // missing pg_trgm is also yellow.
                        extTag = " " + Color.DARK_GREY + "[" + Color.GREY + "timescaledb "
                                + Color.YELLOW + "✗" + Color.DARK_GREY + " | "
                                + Color.GREY + "pg_trgm "
                                + (pgInit.trgmExtensionAvailable() ? Color.GREEN + "✓" : Color.YELLOW + "✗")
                                + Color.DARK_GREY + "]";
                    } else {
                        // Without a fallback, a missing pg_trgm gets a grey cross instead of
                        // yellow.
                        extTag = " " + Color.DARK_GREY + "[" + Color.GREY + "pg_trgm "
                                + (pgInit.trgmExtensionAvailable() ? Color.GREEN + "✓" : Color.GREY + "✗")
                                + Color.DARK_GREY + "]";
                    }
                    yield "PostgreSQL 17" + nativeTag + extTag;
                }
                case MYSQL -> "MySQL";
            };
        } else {
            // With no configured type, only whether a database is open is shown.
            base = s.databaseOpen()
                    ? Phrase.build(Phrase.STATUS_INITIALIZED)
                    : Phrase.build(Phrase.STATUS_NOT_INITIALIZED);
        }

        if (s.persistenceHalted()) {
            return base + "  " + Color.RED + Phrase.build(Phrase.STATUS_HEALTH_HALTED);
        }
        if (!s.databaseReachable()) {
            return base + "  " + Color.RED + Phrase.build(Phrase.STATUS_HEALTH_UNREACHABLE);
        }
        return base + "  " + Color.GREEN + Phrase.build(Phrase.STATUS_HEALTH_OK);
    }

    /**
     * With a capacity of zero or less, only the in-memory count is shown. Otherwise the percentage
     * is capped at 100, so 250 of 1000 gives "250/1,000 (25.0%)" and 1200 of 1000 shows 100.0%.
     */
    private static String formatWatermark(int inMemory, int maxCapacity, NumberFormat nf) {
        if (maxCapacity <= 0) {
            return nf.format(inMemory);
        }
        double pct = Math.min(100.0, (inMemory * 100.0) / maxCapacity);
        return nf.format(inMemory) + "/" + nf.format(maxCapacity)
                + " (" + String.format(Locale.ROOT, "%.1f%%", pct) + ")";
    }

    /**
     * Only active and maximum connections are shown. Idle and total are sampled but not rendered.
     */
    private static String formatPoolMetrics(PoolMetrics metrics) {
        if (metrics == null || !metrics.initialized()) {
            return Color.GREY + "-";
        }
        return Color.WHITE + metrics.active() + Color.DARK_GREY + "/" + Color.WHITE + metrics.max();
    }

    /**
     * An unavailable CraftEngine shows not installed. If the item, block and furniture counts are
     * all zero or less, a positive total ID count is shown alone in parentheses, otherwise a bare
     * check. Any positive count gives items/blocks/furniture.
     */
    private static String formatCraftEngineStatus(StatusSnapshot s) {
        if (!s.craftEngineAvailable()) {
            return Color.GREY + Phrase.build(Phrase.STATUS_HOOK_NOT_INSTALLED);
        }
        if (s.ceItemCount() <= 0 && s.ceBlockCount() <= 0 && s.ceFurnitureCount() <= 0) {
            if (s.ceTotalIds() > 0) {
                return Color.GREEN + "✓" + Color.DARK_GREY + " (" + Color.WHITE + s.ceTotalIds() + Color.DARK_GREY
                        + ")";
            }
            return Color.GREEN + "✓";
        }
        return Color.GREEN + "✓" + Color.DARK_GREY + " ("
                + Color.WHITE + s.ceItemCount() + Color.DARK_GREY + "/"
                + Color.WHITE + s.ceBlockCount() + Color.DARK_GREY + "/"
                + Color.WHITE + s.ceFurnitureCount() + Color.DARK_GREY + ")";
    }

    /**
     * A null or closed source yields the sentinel. An open source with no MXBean yet reports
     * initialized with zero connections and its configured maximum. Any Throwable while reading
     * falls back to the sentinel.
     */
    private static PoolMetrics readPoolMetrics(HikariDataSource dataSource) {
        if (dataSource == null || dataSource.isClosed()) {
            return PoolMetrics.UNINITIALIZED;
        }
        try {
            HikariPoolMXBean mx = dataSource.getHikariPoolMXBean();
            int max = dataSource.getMaximumPoolSize();
            if (mx == null) {
                return new PoolMetrics(true, 0, 0, 0, max);
            }
            return new PoolMetrics(
                    true,
                    mx.getActiveConnections(),
                    mx.getIdleConnections(),
                    mx.getTotalConnections(),
                    max);
        } catch (Throwable ignored) {
            return PoolMetrics.UNINITIALIZED;
        }
    }

    /**
     * Divides by 2^30 and keeps two decimals with a ROOT-locale dot, so 536870912 bytes gives
     * "0.50".
     */
    static String formatHeapBytes(long bytes) {
        double gib = bytes / (1024.0d * 1024.0d * 1024.0d);
        return String.format(Locale.ROOT, "%.2f", gib);
    }
}
