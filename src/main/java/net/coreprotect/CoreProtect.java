/*
 * Starts and stops the plug-in's services and routes its command. onEnable works in a fixed order.
 * It detects Paper and Folia by probing classes and runs the version checks. It then loads the
 * adapters, binds the runtime with reload as its reload action, reads settings, opens the
 * database, starts the consumer and registers listeners and hooks. Only after that does it set
 * serverRunning and schedule the language and update-check work. onDisable first raises the
 * disabling flag that those background tasks poll, then tears the services down with the database
 * closed after the consumer. connectionSettings keeps a fingerprint of the settings used for the
 * last open, which reload compares to decide whether to reopen.
 */
package net.coreprotect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.command.CommandExecutorPool;
import net.coreprotect.command.CommandRouter;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.database.Database;
import net.coreprotect.language.LanguageService;
import net.coreprotect.listener.ListenerHandler;
import net.coreprotect.listener.channel.PluginChannelListener;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.services.BuildMetadata;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.services.UpdateCheckService;
import net.coreprotect.services.VersionCheckService;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.VersionUtils;
import net.coreprotect.worldedit.WorldEditHook;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import top.privilor.hyperprotect.integration.craftengine.CraftEngineBridge;

/**
 * The plug-in's main class: starts the services in the order their code implies, routes the
 * {@code hp} command, and stops everything again at disable.
 */
public final class CoreProtect extends JavaPlugin {

    /**
     * Upper bound, in milliseconds, given separately to the consumer stop and to the cache-thread
     * stop at disable, so shutdown can wait up to ten seconds for each.
     */
    private static final long SHUTDOWN_DRAIN_MILLIS = 10_000L;
    /**
     * 20 ticks per second × 60 seconds × 5 = 6000 ticks, about five minutes at the normal tick
     * rate; used as both the first delay and the period of the stale-update refresh.
     */
    private static final long UPDATE_CHECK_PERIOD_TICKS = 20L * 60L * 5L;

    /**
     * Non-null only from the start of onEnable to the end of onDisable; getInstance returns null
     * before enable and after disable.
     */
    private static CoreProtect instance;
    private final CommandRouter router = CommandRouter.createDefault();
    /**
     * Volatile because the aborted supplier is read from async tasks while onDisable sets it on
     * the main thread.
     */
    private volatile boolean disabling;
    /**
     * Newline-joined database settings taken just before the last open attempt; reload compares a
     * fresh join against it.
     */
    private String connectionSettings;

    public static CoreProtect getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before anything else so code reached during enable can call getInstance.
        instance = this;
        // Cleared so that after a disable and re-enable the new background tasks do not see an
        // abort left over from the last disable.
        disabling = false;
        // Either of the two probe classes loading is enough to count the server as Paper.
        ConfigHandler.isPaper = classExists("io.papermc.paper.configuration.Configuration") || classExists("com.destroystokyo.paper.PaperConfig");
        ConfigHandler.isFolia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        ConfigHandler.EDITION_BRANCH = BuildMetadata.editionBranch();
        // A failed version check disables the plug-in before any adapter, setting or database is
        // touched.
        if (!VersionCheckService.performVersionChecks()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        PaperAdapter.loadAdapter();
        BukkitAdapter.loadAdapter();
        // The bound runtime gets reload as its reload action; the local reference is kept only to
        // report a successful database open.
        CoreProtectRuntime runtime = CoreProtectRuntime.bind(this::reload);
        // Without readable settings nothing else can start, so the plug-in disables itself here.
        if (!loadSettings()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // A failed open does not stop enabling; consumer, listeners and hooks still start, and a
        // later reload retries the open because Database.isOpen is then false.
        if (openDatabase()) {
            runtime.databaseOpened();
        }
        // The consumer is given a "spill" directory under the plug-in's data folder.
        Consumer.startConsumer(getDataFolder().toPath().resolve("spill"));

        ListenerHandler.registerListeners(this);
        WorldEditHook.register(this);
        PluginChannelListener.register(this);
        CraftEngineBridge.init(this);
        // serverRunning goes true only after listeners and hooks are registered and just before
        // the cache thread starts.
        ConfigHandler.serverRunning = true;
        CacheHandler.startThread();

        // Shared abort check: the translation and update-check tasks can stop early once onDisable
        // sets disabling.
        BooleanSupplier aborted = () -> disabling;
        Scheduler.runTaskAsynchronously(this, () -> LanguageService.translateIfNeeded(getDataFolder().toPath(), Config.getGlobal().LANGUAGE, getLogger(), aborted));
        Scheduler.runTaskAsynchronously(this, () -> UpdateCheckService.runPeriodicCheck(true, aborted));
        // The refresh runs as a repeating task on the main thread.
        Scheduler.scheduleSyncRepeatingTask(this, UpdateCheckService::refreshIfStale, UPDATE_CHECK_PERIOD_TICKS, UPDATE_CHECK_PERIOD_TICKS);
        getLogger().info(ConfigHandler.EDITION_NAME + " v" + VersionUtils.getPluginVersion() + " has been enabled.");
    }

    @Override
    public void onDisable() {
        // Raised first so async work polling the aborted supplier sees it before the services it
        // uses are shut down.
        disabling = true;
        ConfigHandler.serverRunning = false;
        // The runtime is shut down only if one was bound and is active; an enable that stopped at
        // the version check never bound one.
        if (CoreProtectRuntime.hasBoundActiveRuntime()) {
            CoreProtectRuntime.active().shutdown();
        }
        CraftEngineBridge.shutdown();
        WorldEditHook.unregister();
        PluginChannelListener.unregister(this);
        // The consumer is stopped, waiting up to the drain limit, before the database is closed.
        Consumer.stopConsumer(SHUTDOWN_DRAIN_MILLIS);
        Database.close();
        CacheHandler.stopThread(SHUTDOWN_DRAIN_MILLIS);
        CommandExecutorPool.shutdown();
        UpdateCheckService.reset();
        // Cleared last so getInstance still works for every shutdown step above.
        instance = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The update notice is skipped while no global config exists; the command is routed either
        // way.
        if (Config.getGlobal() != null) {
            UpdateCheckService.ensureConfigured(Config.getGlobal().CHECK_UPDATES, VersionUtils.getPluginVersion());
            // Hands the sender the latest stable and edge versions and the edition flag, so the
            // notice can be decided per command.
            UpdateCheckService.notifyOnCommand(sender, UpdateCheckService.latestVersion(), UpdateCheckService.latestEdgeVersion(), VersionUtils.isCommunityEdition(), null);
        }
        return router.execute(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        // Only the first argument is completed; any later argument gets an empty list.
        if (args.length == 1) {
            for (String name : router.subcommandNames()) {
                // The typed prefix is lower-cased first, so "LO" matches a name starting with
                // "lo"; names the sender may not use are left out.
                if (name.startsWith(args[0].toLowerCase(Locale.ROOT)) && router.find(name).canUse(sender)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Reads config.yml and the language, and configures the update check. False when config.yml
     * cannot be read.
     */
    private boolean loadSettings() {
        try {
            // Must succeed before the next two lines, which both read the global config it sets
            // up.
            Config.init(getDataFolder());
        }
        catch (IOException | RuntimeException e) {
            // Both I/O and runtime failures are reported and turned into false, which onEnable and
            // reload treat as a stop.
            ErrorReporter.report(e);
            return false;
        }
        LanguageService.loadLocal(getDataFolder().toPath(), Config.getGlobal().LANGUAGE, getLogger());
        UpdateCheckService.configure(Config.getGlobal().CHECK_UPDATES, VersionUtils.getPluginVersion());
        return true;
    }

    private boolean openDatabase() {
        // The fingerprint is stored before the open, whether or not the open then succeeds.
        connectionSettings = connectionSettings(Config.getGlobal());
        return Database.open();
    }

    private static String connectionSettings(Config config) {
        // Twelve fields in fixed order, joined with newlines: type, prefix, then host, port,
        // database, user and password for each server type. A change in any one of them, including
        // a password or the table prefix, makes reload reopen the database.
        return String.join("\n", config.DATABASE_TYPE, config.PREFIX, config.POSTGRES_HOST, Integer.toString(config.POSTGRES_PORT), config.POSTGRES_DATABASE,
                config.POSTGRES_USERNAME, config.POSTGRES_PASSWORD, config.MYSQL_HOST, Integer.toString(config.MYSQL_PORT), config.MYSQL_DATABASE, config.MYSQL_USERNAME,
                config.MYSQL_PASSWORD);
    }

    /**
     * The reload action of {@link CoreProtectRuntime}: settings and language again, and the database
     * reopened when its connection settings changed or it is not open.
     */
    private boolean reload() {
        // On unreadable settings reload stops here, before any stored state is cleared.
        if (!loadSettings()) {
            return false;
        }
        // Every reload that reads its settings drops the saved rollbacks and all lookup sessions.
        ConfigHandler.savedRollbackStore.clearAll(ConfigHandler.savedRollbackMirror);
        ConfigHandler.lookupSessionStore().clear();
        // Translation is scheduled again for the language in the newly read config, with the same
        // disabling check as at enable.
        Scheduler.runTaskAsynchronously(this, () -> LanguageService.translateIfNeeded(getDataFolder().toPath(), Config.getGlobal().LANGUAGE, getLogger(), () -> disabling));
        // A reopen is skipped only when the database is open and all twelve settings are
        // unchanged; a closed database is always reopened.
        if (Database.isOpen() && connectionSettings(Config.getGlobal()).equals(connectionSettings)) {
            return true;
        }
        // The finally block makes sure endDatabaseReload runs even when openDatabase throws, so
        // the consumer is never left in reload mode.
        Consumer.beginDatabaseReload();
        try {
            return openDatabase();
        }
        finally {
            Consumer.endDatabaseReload();
        }
    }

    private static boolean classExists(String name) {
        try {
            // Only ClassNotFoundException is caught, so any other failure while loading the class
            // propagates.
            Class.forName(name);
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
}
