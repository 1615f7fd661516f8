package net.coreprotect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.coreprotect.command.CommandExecutorPool;
import net.coreprotect.command.CommandRouter;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.services.BuildMetadata;
import net.coreprotect.services.UpdateCheckService;
import net.coreprotect.services.VersionCheckService;
import net.coreprotect.thread.CacheHandler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: enables the services in the order their code implies and routes the
 * {@code hp} command.
 */
public final class CoreProtect extends JavaPlugin {

    private static CoreProtect instance;
    private final CommandRouter router = CommandRouter.createDefault();

    public static CoreProtect getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        ConfigHandler.isPaper = classExists("io.papermc.paper.configuration.Configuration") || classExists("com.destroystokyo.paper.PaperConfig");
        ConfigHandler.isFolia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        ConfigHandler.EDITION_BRANCH = BuildMetadata.editionBranch();
        if (!VersionCheckService.performVersionChecks()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // TODO(lead): config, language, adapters, database, consumer, listeners (filled as the gaps land).
        ConfigHandler.serverRunning = true;
        CacheHandler.startThread();
        UpdateCheckService.configure(true, BuildMetadata.pluginVersion());
    }

    @Override
    public void onDisable() {
        ConfigHandler.serverRunning = false;
        CacheHandler.stopThread(5000L);
        CommandExecutorPool.shutdown();
        UpdateCheckService.reset();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        UpdateCheckService.notifyOnCommand(sender, UpdateCheckService.latestVersion(), UpdateCheckService.latestEdgeVersion(), false, null);
        return router.execute(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 1) {
            for (String name : router.subcommandNames()) {
                if (name.startsWith(args[0].toLowerCase(Locale.ROOT)) && router.find(name).canUse(sender)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
}
