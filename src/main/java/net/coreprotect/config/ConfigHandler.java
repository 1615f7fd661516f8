package net.coreprotect.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.lookup.InspectorLookup;
import net.coreprotect.model.lookup.InspectSessionStore;
import net.coreprotect.model.lookup.LookupSessionStore;
import net.coreprotect.model.rollback.SavedRollbackStore;

import org.bukkit.command.CommandSender;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;
import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;

/**
 * Static runtime state shared across the plugin: platform flags, run state, database handles,
 * identifier caches and per-sender lookup state.
 */
public final class ConfigHandler {

    public static final String EDITION_NAME = "HyperProtect";
    /** The build's branch as "-branch"; set at enable from the build metadata. */
    public static String EDITION_BRANCH = "";
    /** Adapter version of the running server, set by the version check. */
    public static int SERVER_VERSION = 0;

    /** Platform flags, set at enable. */
    public static volatile boolean isPaper = false;
    public static volatile boolean isFolia = false;

    public static volatile boolean serverRunning = false;
    public static volatile boolean converterRunning = false;
    public static volatile boolean migrationRunning = false;
    public static volatile boolean purgeRunning = false;
    public static volatile boolean pauseConsumer = false;
    public static volatile boolean worldeditEnabled = false;
    public static volatile boolean databaseReachable = false;

    /** Null until a database is opened. */
    public static volatile DatabaseType databaseType = null;
    /** Raw table prefix; null until the config is loaded. */
    public static volatile String prefix = null;
    public static volatile HikariDataSource hikariDataSource = null;
    public static volatile HikariDataSource readOnlyHikariDataSource = null;
    public static volatile PostgresSchema.InitializationResult postgresInitResult = null;
    public static final AtomicLong autoPurgeRowsPurged = new AtomicLong();

    public enum CacheType {
        USERS, WORLDS, MATERIALS, BLOCKDATA, ENTITIES, ART
    }

    /** Identifier caches: name to id, and id to name. */
    public static final Map<String, Integer> users = new ConcurrentHashMap<>();
    public static final Map<Integer, String> usersReversed = new ConcurrentHashMap<>();
    public static final Map<String, Integer> worlds = new ConcurrentHashMap<>();
    public static final Map<Integer, String> worldsReversed = new ConcurrentHashMap<>();
    public static final Map<String, Integer> materials = new ConcurrentHashMap<>();
    public static final Map<Integer, String> materialsReversed = new ConcurrentHashMap<>();
    public static final Map<String, Integer> blockdata = new ConcurrentHashMap<>();
    public static final Map<Integer, String> blockdataReversed = new ConcurrentHashMap<>();
    public static final Map<String, Integer> entities = new ConcurrentHashMap<>();
    public static final Map<Integer, String> entitiesReversed = new ConcurrentHashMap<>();
    public static final Map<String, Integer> art = new ConcurrentHashMap<>();
    public static final Map<Integer, String> artReversed = new ConcurrentHashMap<>();

    /** Per-sender lookup and inspector state, keyed by {@link #sessionIdentity}. */
    public static final Map<String, Boolean> inspecting = new ConcurrentHashMap<>();
    public static final Map<String, Object[]> lookupThrottle = new ConcurrentHashMap<>();
    public static final Map<String, Integer> lookupType = new ConcurrentHashMap<>();
    public static final Map<String, Integer> lookupEntityContainer = new ConcurrentHashMap<>();
    public static final Map<String, Integer> lookupEntityInteraction = new ConcurrentHashMap<>();
    public static final Map<String, String> lookupCommand = new ConcurrentHashMap<>();
    // The saved rollback per sender, and the legacy mirror its callers hand to every store call.
    public static final SavedRollbackStore savedRollbackStore = new SavedRollbackStore();
    public static final Map<String, List<Object>> savedRollbackMirror = Collections.synchronizedMap(new HashMap<>());
    private static final InspectSessionStore INSPECT_SESSIONS = new InspectSessionStore();
    private static final LookupSessionStore LOOKUP_SESSIONS = new LookupSessionStore();

    /** Short-lived event state, evicted by CacheHandler. */
    public static final ConcurrentHashMap<String, Object[]> entityBlockMapper = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, Long>> populatedChunks = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Object[]> hopperSuccess = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Object[]> hopperAbort = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> dispenserNoChange = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Object[]> dispenserPending = new ConcurrentHashMap<>();

    private ConfigHandler() {
        throw new IllegalStateException("Utility class");
    }

    private static Map<String, Integer> ids(CacheType type) {
        return switch (type) {
            case USERS -> users;
            case WORLDS -> worlds;
            case MATERIALS -> materials;
            case BLOCKDATA -> blockdata;
            case ENTITIES -> entities;
            case ART -> art;
        };
    }

    private static Map<Integer, String> names(CacheType type) {
        return switch (type) {
            case USERS -> usersReversed;
            case WORLDS -> worldsReversed;
            case MATERIALS -> materialsReversed;
            case BLOCKDATA -> blockdataReversed;
            case ENTITIES -> entitiesReversed;
            case ART -> artReversed;
        };
    }

    /**
     * Id of {@code name} in the cache of {@code type}, or -1 when it is unknown and {@code create}
     * is false. With {@code create} an unknown name takes the next free id (highest id + 1).
     */
    public static int resolveIdentifierId(CacheType type, String name, boolean create) {
        Map<String, Integer> ids = ids(type);
        Integer id = ids.get(name);
        if (id != null || !create) {
            return id != null ? id : -1;
        }
        synchronized (ids) {
            id = ids.get(name);
            if (id == null) {
                Map<Integer, String> names = names(type);
                id = names.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                names.put(id, name);
                ids.put(name, id);
            }
            return id;
        }
    }

    /** Name stored for {@code id} in the cache of {@code type}, or null. */
    public static String getIdentifierValue(CacheType type, int id) {
        return names(type).get(id);
    }

    /** Key of a sender's lookup and inspector state: its name, the same name lookup claims use. */
    public static String sessionIdentity(CommandSender sender) {
        return sender.getName();
    }

    /** The standard lookup of each sender, which {@code page} continues; cleared on reload. */
    public static LookupSessionStore lookupSessionStore() {
        return LOOKUP_SESSIONS;
    }

    public static InspectSessionStore inspectSessionStore() {
        return INSPECT_SESSIONS;
    }

    public static InspectSessionStore.InspectSession resolveInspectSession(String identity) {
        return INSPECT_SESSIONS.get(identity);
    }

    /** Newest-first ORDER BY for event tables on the open database. */
    public static String getDescendingEventOrder() {
        DatabaseType type = databaseType;
        return type != null && type.isPostgreSQL() ? InspectorLookup.PG_DESCENDING_EVENT_ORDER : "rowid DESC";
    }
}
