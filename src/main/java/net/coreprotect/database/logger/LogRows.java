package net.coreprotect.database.logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.ConsumerWriteBatch.ReferenceKind;
import net.coreprotect.utility.MaterialUtils;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Shared row helpers of the loggers, used on the consumer thread only. Ids come from the
 * identifier caches of {@link ConfigHandler}; the first use of an id in a run also writes its map
 * row, which counts as stored once the batch commits.
 */
public final class LogRows {

    private static final Set<String> STORED = ConcurrentHashMap.newKeySet();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    private static volatile int time;
    private static volatile String uuid;

    private LogRows() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Event time (epoch seconds) and actor UUID (null for machine actors and names only) of the
     * record being logged; set by the consumer per record.
     */
    public static void setRecord(int seconds, String actorUuid) {
        time = seconds;
        uuid = actorUuid;
    }

    static int time() {
        return time;
    }

    /** A database was (re)opened: every map row is written again on first use. */
    public static void forgetStored() {
        STORED.clear();
        PENDING.clear();
    }

    /** The batch committed: map rows written in it are stored. */
    public static void committed() {
        STORED.addAll(PENDING);
        PENDING.clear();
    }

    /** The batch was rolled back: its map rows must be written again. */
    public static void discarded() {
        PENDING.clear();
    }

    static int userId(ConsumerWriteBatch batch, String user) throws Exception {
        return batch.resolveUserId(user, uuid);
    }

    static int worldId(ConsumerWriteBatch batch, int batchCount, World world) throws Exception {
        return reference(batch, batchCount, ReferenceKind.WORLD, ConfigHandler.CacheType.WORLDS, world == null ? "" : world.getName());
    }

    static int worldId(ConsumerWriteBatch batch, int batchCount, Location location) throws Exception {
        return worldId(batch, batchCount, location.getWorld());
    }

    static int materialId(ConsumerWriteBatch batch, int batchCount, Material type) throws Exception {
        return type == null ? 0 : materialId(batch, batchCount, type.name());
    }

    static int materialId(ConsumerWriteBatch batch, int batchCount, String name) throws Exception {
        if (name == null || name.isBlank()) {
            return 0;
        }
        return reference(batch, batchCount, ReferenceKind.MATERIAL, ConfigHandler.CacheType.MATERIALS, MaterialUtils.materialKey(name));
    }

    /**
     * Material key held by a block-data string, e.g. {@code minecraft:oak_stairs} for
     * {@code minecraft:oak_stairs[facing=east]}; null for null.
     */
    static String materialName(String blockData) {
        if (blockData == null || blockData.isBlank()) {
            return null;
        }
        int bracket = blockData.indexOf('[');
        return bracket < 0 ? blockData : blockData.substring(0, bracket);
    }

    /**
     * Block data is stored as the id of its string in blockdata_map, encoded by
     * {@link BinaryCodecSupport}; null or empty data stays null.
     */
    static byte[] blockData(ConsumerWriteBatch batch, int batchCount, String blockData) throws Exception {
        if (blockData == null || blockData.isEmpty()) {
            return null;
        }
        return BinaryCodecSupport.encode(reference(batch, batchCount, ReferenceKind.BLOCKDATA, ConfigHandler.CacheType.BLOCKDATA, blockData));
    }

    /**
     * Writes the map row of an id that some other code allocated (art and entity ids).
     */
    static void storedId(ConsumerWriteBatch batch, int batchCount, ReferenceKind kind, ConfigHandler.CacheType type, int id) throws Exception {
        String value = id > 0 ? ConfigHandler.getIdentifierValue(type, id) : null;
        if (value != null) {
            write(batch, batchCount, kind, id, value);
        }
    }

    static byte[] itemMeta(ItemStack item) {
        return item.hasItemMeta() ? item.serializeAsBytes() : null;
    }

    static RuntimeException failure(Exception e) {
        return e instanceof RuntimeException runtime ? runtime : new IllegalStateException(e);
    }

    private static int reference(ConsumerWriteBatch batch, int batchCount, ReferenceKind kind, ConfigHandler.CacheType type, String value) throws Exception {
        int id = ConfigHandler.resolveIdentifierId(type, value, true);
        write(batch, batchCount, kind, id, value);
        return id;
    }

    private static void write(ConsumerWriteBatch batch, int batchCount, ReferenceKind kind, int id, String value) throws Exception {
        String key = kind.name() + ":" + id;
        if (!STORED.contains(key) && PENDING.add(key)) {
            batch.addReference(kind, batchCount, id, value);
        }
    }
}
