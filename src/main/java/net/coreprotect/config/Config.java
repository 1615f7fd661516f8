package net.coreprotect.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.thread.CacheHandler;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import top.privilor.hyperprotect.farm.FarmControlConfig;

/**
 * Settings from {@code config.yml}, with per-world overrides from {@code <world>.yml} in the data
 * folder. Each load builds new objects, so a changed {@link #getGlobal()} identity marks a reload.
 */
public final class Config {

    public static final String CONFIG = "config.yml";

    private static volatile Config global;
    private static volatile Map<String, Config> worlds = Map.of();

    public final String DATABASE_TYPE;
    /** True when {@code database-type} names MySQL or MariaDB. */
    public final boolean MYSQL;
    public final String PREFIX;
    public final String POSTGRES_HOST;
    public final int POSTGRES_PORT;
    public final String POSTGRES_DATABASE;
    public final String POSTGRES_USERNAME;
    public final String POSTGRES_PASSWORD;
    public final String MYSQL_HOST;
    public final int MYSQL_PORT;
    public final String MYSQL_DATABASE;
    public final String MYSQL_USERNAME;
    public final String MYSQL_PASSWORD;
    public final String LANGUAGE;
    public final boolean CHECK_UPDATES;
    public final boolean HOVER_EVENTS;
    public final boolean NETWORK_DEBUG;
    public final int LOOKUP_ROWS;
    public final boolean BLOCK_PLACE;
    public final boolean BLOCK_BREAK;
    public final boolean BLOCK_IGNITE;
    public final boolean BUCKETS;
    public final boolean DISPENSERS;
    public final boolean PORTALS;
    public final boolean CONTAINER_TRANSACTIONS;
    public final boolean ITEM_TRANSACTIONS;
    public final boolean ITEM_DROPS;
    public final boolean PLAYER_INTERACTIONS;
    public final boolean PLAYER_COMMANDS;
    private final long autoPurgeRetentionSeconds;
    private final ColdChunkMergePolicy coldChunkMergePolicy;

    private final ConfigurationSection base;
    private final ConfigurationSection override;

    /** Values come from {@code override} (may be null) where it has the key, else from {@code base}. */
    private Config(ConfigurationSection base, ConfigurationSection override) {
        this.base = base;
        this.override = override;
        DATABASE_TYPE = string("database-type", "postgresql");
        MYSQL = isMySQL(DATABASE_TYPE);
        String prefix = string("table-prefix", "hp_");
        if (!TablePrefix.isValid(prefix)) {
            Logger.getLogger("HyperProtect").warning("table-prefix: expected ^[a-z_][a-z0-9_]{0,20}$; using hp_");
            prefix = "hp_";
        }
        PREFIX = prefix;
        POSTGRES_HOST = string("postgres-host", "127.0.0.1");
        POSTGRES_PORT = number("postgres-port", 5432);
        POSTGRES_DATABASE = string("postgres-database", "hyperprotect");
        POSTGRES_USERNAME = string("postgres-username", "hyperprotect");
        POSTGRES_PASSWORD = string("postgres-password", "hyperprotect");
        MYSQL_HOST = string("mysql-host", "127.0.0.1");
        MYSQL_PORT = number("mysql-port", 3306);
        MYSQL_DATABASE = string("mysql-database", "hyperprotect");
        MYSQL_USERNAME = string("mysql-username", "hyperprotect");
        MYSQL_PASSWORD = string("mysql-password", "hyperprotect");
        LANGUAGE = string("language", "en");
        CHECK_UPDATES = bool("check-updates", true);
        HOVER_EVENTS = bool("hover-events", true);
        NETWORK_DEBUG = bool("network-debug", false);
        LOOKUP_ROWS = number("lookup-rows", 8);
        BLOCK_PLACE = bool("block-place", true);
        BLOCK_BREAK = bool("block-break", true);
        BLOCK_IGNITE = bool("block-ignite", true);
        BUCKETS = bool("buckets", true);
        DISPENSERS = bool("dispensers", true);
        PORTALS = bool("portals", true);
        CONTAINER_TRANSACTIONS = bool("container-transactions", true);
        ITEM_TRANSACTIONS = bool("item-transactions", true);
        ITEM_DROPS = bool("item-drops", true);
        PLAYER_INTERACTIONS = bool("player-interactions", true);
        PLAYER_COMMANDS = bool("player-commands", true);
        // YAML reads a bare off as false, so 0, off and false all turn the auto-purge off.
        String purge = string("auto-purge", "0").trim();
        autoPurgeRetentionSeconds = purge.matches("(?i)0|off|false") ? 0L : WindowSetting.parse("auto-purge", purge, 86400, Integer.MAX_VALUE);
        ColdChunkMergePolicy policy = null;
        if (bool("cold-merge", false)) {
            try {
                policy = new ColdChunkMergePolicy(number("cold-merge-after-days", 30), number("cold-merge-span-days", 7),
                        number("cold-merge-hour-utc", 4), number("cold-merge-max-mib", 1024));
            }
            catch (IllegalArgumentException e) {
                Logger.getLogger("HyperProtect").warning("cold-merge: " + e.getMessage() + "; cold chunk merging is off");
            }
        }
        coldChunkMergePolicy = policy;
    }

    /** A value of the wrong type (e.g. text for a number) gives the default. */
    private Object value(String key) {
        ConfigurationSection section = override != null && override.contains(key) ? override : base;
        return section.get(key, null);
    }

    private String string(String key, String def) {
        Object value = value(key);
        return value != null ? value.toString() : def;
    }

    private boolean bool(String key, boolean def) {
        return value(key) instanceof Boolean value ? value : def;
    }

    private int number(String key, int def) {
        return value(key) instanceof Number value ? value.intValue() : def;
    }

    private static boolean isMySQL(String databaseType) {
        try {
            return DatabaseType.parse(databaseType, false).isMySQL();
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Loads {@code config.yml} (written from the bundled default when missing) and every other
     * {@code <world>.yml} in {@code dataFolder}, then swaps them in, sets the table prefix and
     * applies the memory budgets. Called at enable and on reload.
     */
    public static void init(File dataFolder) throws IOException {
        File configFile = new File(dataFolder, CONFIG);
        if (!configFile.exists()) {
            Files.createDirectories(dataFolder.toPath());
            try (InputStream in = Config.class.getResourceAsStream("/" + CONFIG)) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                }
            }
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
        Config loaded = new Config(yaml, null);
        Map<String, Config> loadedWorlds = new HashMap<>();
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.equals(CONFIG) && !name.equals(ConfigFile.LANGUAGE));
        if (files != null) {
            for (File file : files) {
                String world = file.getName().substring(0, file.getName().length() - ".yml".length());
                loadedWorlds.put(world, new Config(yaml, YamlConfiguration.loadConfiguration(file)));
            }
        }
        worlds = Map.copyOf(loadedWorlds);
        global = loaded;
        ConfigHandler.prefix = loaded.PREFIX;
        MemoryConfig.setActive(MemoryConfig.fromYaml(yaml));
        FarmControlConfig.setActive(FarmControlConfig.fromYaml(yaml));
        CacheHandler.applyMemoryConfig(MemoryConfig.active());
    }

    /** Null until the first {@link #init}. */
    public static Config getGlobal() {
        return global;
    }

    /** The world's settings, or the global ones for a null world or one without its own file. */
    public static Config getConfig(World world) {
        Config config = world == null ? null : worlds.get(world.getName());
        return config != null ? config : global;
    }

    /** Inspector rows per page for the world; 0 before the config is loaded. */
    public static int lookupRows(World world) {
        Config config = getConfig(world);
        return config != null ? config.LOOKUP_ROWS : 0;
    }

    /** The configured engine; throws IllegalArgumentException with a message for the admin when invalid. */
    public DatabaseType databaseType() {
        return DatabaseType.parse(DATABASE_TYPE, false);
    }

    /** TimescaleDB cold chunk merging, or null when off. */
    public ColdChunkMergePolicy coldChunkMergePolicy() {
        return coldChunkMergePolicy;
    }

    /** Auto-purge retention in seconds; 0 when off. */
    public long autoPurgeRetentionSeconds() {
        return autoPurgeRetentionSeconds;
    }
}
