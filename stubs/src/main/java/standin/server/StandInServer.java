// Stand-in host server: the in-memory server: worlds, players, console, scheduler, plug-ins, commands and permissions.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {

    public static final String MINECRAFT_VERSION = "1.21.11";

    private final Path root;
    private final Logger logger = StandInPluginManager.pluginLogger("Server");
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionChildren = new ConcurrentHashMap<>();
    private volatile boolean stopping;

    private StandInServer(Path root) {
        this.root = root;
    }

    /** Makes the worlds, starts the main thread and the async pool, and becomes Bukkit's server. */
    public static StandInServer start(Path root) throws IOException {
        Files.createDirectories(root.resolve("plugins"));
        StandInServer server = new StandInServer(root);
        for (World.Environment environment : List.of(World.Environment.NORMAL, World.Environment.NETHER, World.Environment.THE_END)) {
            String name = environment == World.Environment.NORMAL ? "world" : environment == World.Environment.NETHER ? "world_nether" : "world_the_end";
            server.worlds.put(name, new StandInWorld(server, name, environment));
        }
        Bukkit.setServer(server);
        server.scheduler.start();
        return server;
    }

    public Path root() {
        return root;
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    public StandInConsole console() {
        return console;
    }

    /** Loads a plug-in jar in a class loader of its own (the server's classes are its parent). */
    public Plugin loadPlugin(Path jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
        java.net.URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException(jar + " has no plugin.yml");
        }
        return pluginManager.load(yml.openStream(), loader);
    }

    /** Loads the plug-in whose plugin.yml that class loader serves (a plug-in on the test classpath). */
    public Plugin loadPluginFromClasspath(ClassLoader loader) throws IOException {
        return pluginManager.load(loader.getResourceAsStream("plugin.yml"), loader);
    }

    /** Loads a stand-in plug-in (WorldEdit, CraftEngine) from its main class, without a plugin.yml. */
    public Plugin loadStandInPlugin(String name, Class<? extends JavaPlugin> main) throws IOException {
        String yml = "name: " + name + "\nversion: stand-in\nmain: " + main.getName() + "\n";
        try {
            return pluginManager.load(new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))), main);
        }
        catch (InvalidDescriptionException e) {
            throw new IOException(e);
        }
    }

    /** Enables every loaded plug-in that is not enabled, those another one depends on first. */
    public void enablePlugins() {
        scheduler.callOnMain(() -> {
            List<Plugin> pending = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
            pending.removeIf(Plugin::isEnabled);
            while (!pending.isEmpty()) {
                // When no pending plug-in is free of dependencies on the others, the first pending
                // one is enabled anyway. This covers both circular depend or softdepend chains and
                // a depend on a plug-in that is not loaded. Bukkit reports these cases and does
                // not load such plug-ins.
                Plugin next = pending.stream().filter(plugin -> pending.stream().noneMatch(other -> dependsOn(plugin, other))).findFirst().orElse(pending.get(0));
                pending.remove(next);
                pluginManager.enablePlugin(next);
            }
            return null;
        });
    }

    private static boolean dependsOn(Plugin plugin, Plugin other) {
        return plugin.getDescription().getDepend().contains(other.getName()) || plugin.getDescription().getSoftDepend().contains(other.getName());
    }

    /** Players quit, plug-ins are disabled in reverse load order, then the threads stop. */
    @Override
    public void shutdown() {
        if (stopping) {
            return;
        }
        stopping = true;
        logger.info("Stopping server");
        scheduler.callOnMain(() -> {
            for (StandInPlayer player : players.values()) {
                if (player.isOnline()) {
                    pluginManager.callEvent(new PlayerQuitEvent(player, "§e" + player.getName() + " left the game"));
                    player.setOnline(false);
                    player.getWorld().entities.remove(player);
                }
            }
            Plugin[] loaded = pluginManager.getPlugins();
            for (int i = loaded.length - 1; i >= 0; i--) {
                pluginManager.disablePlugin(loaded[i]);
            }
            return null;
        });
        scheduler.stop();
    }

    /** The online player of that name, made (and joined in "world") on first use. */
    public StandInPlayer player(String name) {
        StandInPlayer existing = players.get(name.toLowerCase(Locale.ROOT));
        if (existing != null) {
            return existing;
        }
        return scheduler.callOnMain(() -> {
            StandInPlayer made = players.get(name.toLowerCase(Locale.ROOT));
            if (made == null) {
                StandInWorld world = worlds.get("world");
                made = new StandInPlayer(this, name, new Location(world, 0.5, 64, 0.5));
                players.put(name.toLowerCase(Locale.ROOT), made);
                world.entities.add(made);
                pluginManager.callEvent(new PlayerJoinEvent(made, "§e" + name + " joined the game"));
            }
            return made;
        });
    }

    /** Runs one console line (a host verb, or else a command of the console) on the main thread and waits for it. */
    public String runConsoleLine(String line) {
        if (line.trim().equals("stop")) {
            shutdown();
            return "stopped";
        }
        try {
            return scheduler.callOnMain(() -> ConsoleVerbs.run(this, line.trim()));
        }
        catch (RuntimeException e) {
            logger.log(Level.WARNING, "Console line failed: " + line, e);
            return "error: " + e;
        }
    }

    void registerCommandsAndPermissions(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        description.getCommands().forEach((name, values) -> {
            // Aliases are only put into the command map, and the command's description is never
            // set. getAliases() and getDescription() on the command therefore keep their defaults,
            // unlike Bukkit, which copies both from plugin.yml.
            PluginCommand command = new PluginCommand(name, plugin);
            Map<String, Object> map = values == null ? Map.of() : values;
            Object aliases = map.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> aliasList.add(String.valueOf(alias)));
            }
            else if (aliases != null) {
                aliasList.add(String.valueOf(aliases));
            }
            command.setPermission((String) map.get("permission"));
            if (map.get("usage") != null) {
                command.setUsage(String.valueOf(map.get("usage")));
            }
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            commands.put(prefix + name.toLowerCase(Locale.ROOT), command);
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        description.getPermissionsMap().forEach((name, values) -> {
            Map<String, Object> map = values == null ? Map.of() : values;
            permissionDefaults.put(name.toLowerCase(Locale.ROOT), map.getOrDefault("default", "op"));
            if (map.get("children") != null) {
                permissionChildren.put(name.toLowerCase(Locale.ROOT), map.get("children"));
            }
        });
    }

    /**
     * Whether a player who is not op has a permission: set permissions first (with their plugin.yml children), then the
     * plugin.yml defaults ("true" for everyone, "op" for ops only, "not op", "false"); a permission no plug-in declares is for ops.
     */
    boolean permissionValue(String node, Map<String, Boolean> set, boolean op) {
        Map<String, Boolean> effective = new ConcurrentHashMap<>();
        permissionDefaults.forEach((name, value) -> {
            String text = String.valueOf(value).toLowerCase(Locale.ROOT);
            boolean granted = switch (text) {
                case "true" -> true;
                case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> op;
                // Bukkit also accepts "!admin" and "notadmin", and it ignores spaces and
                // underscores. Here "!admin" and "notadmin" fall through to false.
                case "not op", "notop", "!op", "not operator", "notoperator", "!operator" -> !op;
                // A default value that is not listed counts as not granted. Bukkit instead rejects
                // a permission whose default it cannot parse.
                default -> false;
            };
            if (granted) {
                expand(name, true, effective, new HashSet<>());
            }
        });
        set.forEach((name, value) -> expand(name.toLowerCase(Locale.ROOT), value, effective, new HashSet<>()));
        Boolean value = effective.get(node.toLowerCase(Locale.ROOT));
        return value != null ? value : !permissionDefaults.containsKey(node.toLowerCase(Locale.ROOT)) && op;
    }

    private void expand(String name, boolean value, Map<String, Boolean> into, Set<String> seen) {
        if (!seen.add(name)) {
            return;
        }
        into.put(name, value);
        Object children = permissionChildren.get(name);
        if (children instanceof Map<?, ?> map) {
            map.forEach((child, childValue) -> expand(String.valueOf(child).toLowerCase(Locale.ROOT), Boolean.parseBoolean(String.valueOf(childValue)) == value, into, seen));
        }
        else if (children instanceof List<?> list) {
            list.forEach(child -> expand(String.valueOf(child).toLowerCase(Locale.ROOT), value, into, seen));
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // There is no thread check, so a command can run on any calling thread; Paper rejects
        // command dispatch off the main thread.
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the command's tab completer offers for a partly typed line (the last word may be empty). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Unloads a world: the server no longer knows it (no event; a host test uses it to stop a world). */
    public boolean unloadWorld(String name, boolean save) {
        // This removes any world, including "world" and worlds with players in them, and ignores
        // save. Bukkit's unloadWorld returns false for the main world or for a world with players.
        return worlds.remove(name) != null;
    }

    @Override
    public StandInWorld getWorld(String name) {
        // The lookup matches the name exactly, case included. Bukkit's getWorld(String) ignores
        // case.
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    /** Sent on the server's behalf (a real server sends it through every player's connection); recorded by the messenger. */
    @Override
    public void sendPluginMessage(org.bukkit.plugin.Plugin source, String channel, byte[] message) {
        messenger.send("server", source, channel, message);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** A chest-type inventory of that size (a multiple of 9) held by the owner. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return new StandInInventory(InventoryType.CHEST, size, () -> owner, null);
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public double getAverageTickTime() {
        return scheduler.averageTickMillis();
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID uuid) {
        return new StandInProfile(uuid, null);
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }
}
