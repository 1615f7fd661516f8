/*
 * Keeps WorldEdit logging attached exactly while WorldEdit is enabled. register adds a plug-in
 * enable/disable listener once, and attaches at once if WorldEdit is already up. After that, the
 * listener attaches or detaches as WorldEdit is enabled or disabled.
 * ConfigHandler.worldeditEnabled is the shared flag that lets attach and detach be called any
 * number of times. Every method that changes state holds the class lock. unregister detaches first
 * and then drops the listener.
 */
package net.coreprotect.worldedit;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Logs WorldEdit edits while the WorldEdit plug-in is enabled, whether it is enabled before or
 * after this plug-in. WorldEdit's classes are touched only once it is enabled.
 */
public final class WorldEditHook implements Listener {

    private static final String PLUGIN_NAME = "WorldEdit";
    /**
     * The single listener instance. It is non-null from the first register until unregister, so
     * calling register again never adds a second listener.
     */
    private static WorldEditHook listener;

    private WorldEditHook() {
    }

    /** Called at enable: hooks in now if WorldEdit is enabled, else when it is. */
    public static synchronized void register(Plugin plugin) {
        // Registering events only once keeps the enable and disable handlers from running twice
        // per event.
        if (listener == null) {
            listener = new WorldEditHook();
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        }
        Plugin worldEdit = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        // Covers WorldEdit being enabled before this plug-in, when no PluginEnableEvent for it
        // will arrive later.
        if (worldEdit != null && worldEdit.isEnabled()) {
            attach();
        }
    }

    /** Called at disable. */
    public static synchronized void unregister() {
        // Detaching returns at once when nothing is attached, so unregister works whether or not
        // WorldEdit was ever hooked.
        detach();
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // Matched by exact plug-in name; events for every other plug-in are ignored.
        if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
            attach();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
            detach();
        }
    }

    private static synchronized void attach() {
        // The flag lets the same WorldEdit enable be seen twice, by register and by the event,
        // with only one attach.
        if (ConfigHandler.worldeditEnabled) {
            return;
        }
        try {
            // The flag is set only after the logger registers, so a failed attach leaves the hook
            // detached and a later WorldEdit enable tries again.
            WorldEditLogger.register();
            ConfigHandler.worldeditEnabled = true;
            Chat.console(Phrase.build(Phrase.INTEGRATION_SUCCESS, PLUGIN_NAME, "\0{1}"));
        }
        catch (RuntimeException | LinkageError e) {
            Chat.console(Phrase.build(Phrase.INTEGRATION_ERROR, PLUGIN_NAME, "\0{1}"));
            ErrorReporter.report(e, false);
        }
    }

    private static synchronized void detach() {
        if (!ConfigHandler.worldeditEnabled) {
            return;
        }
        // The flag is cleared before unregistering, so even when unregistering throws, the hook
        // counts as detached and a later attach runs again.
        ConfigHandler.worldeditEnabled = false;
        try {
            WorldEditLogger.unregister();
            Chat.console(Phrase.build(Phrase.INTEGRATION_SUCCESS, PLUGIN_NAME, "\0{2}"));
        }
        catch (RuntimeException | LinkageError e) {
            Chat.console(Phrase.build(Phrase.INTEGRATION_ERROR, PLUGIN_NAME, "\0{2}"));
            ErrorReporter.report(e, false);
        }
    }
}
