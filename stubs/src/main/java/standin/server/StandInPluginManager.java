// Stand-in host server: loads plug-ins from plugin.yml, enables and disables them, and calls events on their @EventHandler methods by priority.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {

    /** One @EventHandler method of a registered listener. */
    public record Registration(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Reads plugin.yml, creates the main class, registers its commands and permissions, and calls onLoad. */
    Plugin load(InputStream pluginYml, ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        catch (InvalidDescriptionException e) {
            throw new IOException("Invalid plugin.yml: " + e.getMessage(), e);
        }
        try {
            return load(description, loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class));
        }
        catch (ClassNotFoundException e) {
            throw new IOException("Cannot find main class `" + description.getMain() + "'", e);
        }
    }

    Plugin load(PluginDescriptionFile description, Class<? extends JavaPlugin> mainClass) throws IOException {
        if (getPlugin(description.getName()) != null) {
            throw new IOException("Ambiguous plugin name `" + description.getName() + "'");
        }
        JavaPlugin plugin;
        try {
            plugin = mainClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + mainClass.getName(), e instanceof InvocationTargetException ite ? ite.getCause() : e);
        }
        File dataFolder = server.root().resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(server, description, dataFolder, pluginLogger(description.getName()));
        // Commands and permissions are registered here at load time, before onLoad, whereas Bukkit
        // registers a plug-in's plugin.yml commands and permissions when the plug-in is enabled.
        server.registerCommandsAndPermissions(plugin);
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** A logger that prints "[<name>] <message>" to standard output. */
    static Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel().getName() + ": " : "";
                System.out.println("[" + name + "] " + level + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    /** Calls onEnable, then PluginEnableEvent; a plug-in whose onEnable throws is disabled again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        }
        catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** Calls PluginDisableEvent, then onDisable, then drops the plug-in's tasks, listeners and message channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        }
        catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        server.scheduler().cancelTasks(plugin);
        unregisterListeners(registration -> registration.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /** Registers the listener's @EventHandler methods (public ones, and those the class itself declares). */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        // Unlike Bukkit, no check is made that the parameter's event class or a superclass
        // declares a static getHandlerList, so any Event subtype is accepted.
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(plugin, listener, method, method.getParameterTypes()[0], handler.priority(), handler.ignoreCancelled()));
        }
    }

    public void unregisterListeners(Predicate<Registration> which) {
        registrations.removeIf(which);
    }

    /**
     * Handlers are found by isInstance on each call and run on the calling thread; Bukkit's check
     * that asynchronous events are not fired from the main thread, and synchronous ones not from
     * other threads, is not made here.
     */
    @Override
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.eventType().isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort((a, b) -> a.priority().compareTo(b.priority()));
        for (Registration registration : matching) {
            if (!registration.plugin().isEnabled()
                    || registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            }
            catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.plugin().getDescription().getFullName(), e.getCause());
            }
            catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
