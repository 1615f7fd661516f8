package top.privilor.hyperprotect.database.postgres;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.coreprotect.utility.serialize.BinaryCodecSupport;

import top.privilor.hyperprotect.shaded.caffeine.cache.Cache;
import top.privilor.hyperprotect.shaded.caffeine.cache.Caffeine;

/**
 * PostgreSQL deduplication stores for block states, item metadata and skull profiles.
 *
 * <h3>Tables</h3>
 * <ul>
 *   <li>{@code blockstate_map} (id, state_hash, material_id, state_str)</li>
 *   <li>{@code item_meta_map} (id, meta_hash, data)</li>
 *   <li>{@code skull_profile_map} (id, profile_hash, owner, skin_raw)</li>
 * </ul>
 *
 * <h3>Key scheme</h3>
 * <ul>
 *   <li>BlockState: SHA-256 of {@code materialId + ":" + stateStr}.</li>
 *   <li>ItemMeta: SHA-256 of the serialized bytes.</li>
 *   <li>SkullProfile: SHA-256 over the length-prefixed owner and skin bytes, so the same owner
 *       with a different skin yields a different row.</li>
 * </ul>
 *
 * <h3>Concurrency</h3>
 * All caches are Caffeine {@link Cache} instances, which are safe under concurrent
 * get/put. Rows are written with {@code INSERT ... ON CONFLICT DO NOTHING RETURNING id};
 * when the insert loses a conflict, the existing id is read back with a SELECT.
 * Cached entries are scoped by connection URL, schema and table prefix, and the caches
 * are only consulted for auto-commit connections.
 *
 * <h3>Memory size policy</h3>
 * {@link Caffeine#maximumWeight(long)} bounds each cache using its weigher: hash-to-id
 * entries weigh 64; BlockState strings weigh length * 2 + 48; ItemMeta bytes weigh
 * data.length + 48; SkullProfile values weigh owner length * 2 + skin length + 64.
 * The budgets are derived from {@link #maxCacheWeightBytes} and can be changed with
 * {@link #resize(long)}.
 *
 * <h3>Failure modes</h3>
 * <ul>
 *   <li>NULL/empty {@code stateStr} returns 0 without DB IO.</li>
 *   <li>NULL/zero-length item meta data returns 0 without DB IO.</li>
 * </ul>
 */
public final class DeduplicationStore {

    /** Minimum cap for the proportional cache budget (4 MB). */
    private static final long MIN_CACHE_BYTES = 4L * 1024L * 1024L;

    /** Maximum cap for the proportional cache budget (64 MB). */
    private static final long MAX_CACHE_BYTES = 64L * 1024L * 1024L;

    /** Default heap fraction for deduplication caches (0.04%). */
    private static final double DEFAULT_HEAP_FRACTION = 0.0004d;

    private record Namespace(String url, String schema, String prefix) {}

    /**
     * Record equality covers both the namespace and the key, so identical hashes in different
     * namespaces remain separate entries.
     */
    private record ScopedKey<K>(Namespace namespace, K value) {}

    /**
     * MessageDigest instances are not thread-safe, so each thread keeps its own and reuses it
     * across calls.
     */
    private static final ThreadLocal<MessageDigest> SHA256_DIGEST = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    });

    private static Namespace currentNamespace(Connection connection, String prefix) throws SQLException {
        // The URL, schema and prefix together scope each cache entry, so one store shared by
        // several databases or table prefixes never hands one of them another's id.
        return new Namespace(connection.getMetaData().getURL(), connection.getSchema(),
            PostgresSchema.validatePrefix(prefix));
    }

    private static Namespace cacheNamespace(Connection connection, String prefix) throws SQLException {
        // Outside auto-commit, a returned id may belong to a row the open transaction later rolls
        // back. So caching is skipped and every lookup goes to the database.
        if (!connection.getAutoCommit()) {
            return null;
        }
        return currentNamespace(connection, prefix);
    }

    private final Cache<ScopedKey<ByteArrayKey>, Integer> blockStateIdByHash;
    private final Cache<ScopedKey<Integer>, String> blockStateById;
    private final Cache<ScopedKey<ByteArrayKey>, Long> itemMetaIdByHash;
    private final Cache<ScopedKey<Long>, byte[]> itemMetaById;
    private final Cache<ScopedKey<ByteArrayKey>, Integer> skullProfileIdByHash;
    private final Cache<ScopedKey<Integer>, SkullProfile> skullProfileById;

    /**
     * The max-cache-weight budget (in bytes). Sub-caches get proportional shares:
     * blockstate 25%, itemmeta 50%, skullprofile 25%.
     */
    private volatile long maxCacheWeightBytes;

    /** Default-tuned constructor using the proportional cache budget (0.04% of heap, clamped). */
    public DeduplicationStore() {
        this(computeProportionalCacheBytes(Runtime.getRuntime().maxMemory()));
    }

    public DeduplicationStore(long maxCacheWeightBytes) {
        // The total is floored at 256 KB. At the floor, block states get 64 KB, item meta 128 KB
        // and skulls 64 KB. At 16 MB the split is 4 MB, 8 MB and 4 MB. Item meta splits a third to
        // hashes and two thirds to data: about 2.7 MB and 5.3 MB.
        this.maxCacheWeightBytes = Math.max(256L * 1024L, maxCacheWeightBytes);
        long blockStateBudget = Math.max(64L * 1024L, this.maxCacheWeightBytes / 4L);
        long itemMetaBudget = Math.max(128L * 1024L, this.maxCacheWeightBytes / 2L);
        long skullBudget = Math.max(64L * 1024L, this.maxCacheWeightBytes / 4L);
        this.blockStateIdByHash = Caffeine.newBuilder()
            .maximumWeight(blockStateBudget / 2L)
            .weigher((key, value) -> 64)
            .build();
        this.blockStateById = Caffeine.newBuilder()
            .maximumWeight(blockStateBudget / 2L)
            .<ScopedKey<Integer>, String>weigher((key, value) -> 48 + (value == null ? 0 : value.length() * 2))
            .build();
        this.itemMetaIdByHash = Caffeine.newBuilder()
            .maximumWeight(itemMetaBudget / 3L)
            .weigher((key, value) -> 64)
            .build();
        this.itemMetaById = Caffeine.newBuilder()
            .maximumWeight(itemMetaBudget * 2L / 3L)
            .<ScopedKey<Long>, byte[]>weigher((key, value) -> 48 + (value == null ? 0 : value.length))
            .build();
        this.skullProfileIdByHash = Caffeine.newBuilder()
            .maximumWeight(skullBudget / 2L)
            .weigher((key, value) -> 64)
            .build();
        this.skullProfileById = Caffeine.newBuilder()
            .maximumWeight(skullBudget / 2L)
            .<ScopedKey<Integer>, SkullProfile>weigher((key, value) -> 64
                + (value == null || value.owner() == null ? 0 : value.owner().length() * 2)
                + (value == null || value.skinRaw == null ? 0 : value.skinRaw.length))
            .build();
    }

    /**
     * Compute the default cache byte budget as a fraction of JVM max heap,
     * clamped to [4 MB, 64 MB]. Public so callers can log/inspect.
     */
    public static long computeProportionalCacheBytes(long jvmMaxHeapBytes) {
        // A negative heap is treated as 0, which lands on the 4 MB floor. An 8 GiB heap gives
        // about 3.3 MB, also raised to 4 MB. A 32 GiB heap gives about 13 MB. The 64 MB cap is
        // reached near 156 GiB.
        long proportional = (long) (Math.max(0L, jvmMaxHeapBytes) * DEFAULT_HEAP_FRACTION);
        return Math.max(MIN_CACHE_BYTES, Math.min(MAX_CACHE_BYTES, proportional));
    }

    public long maxCacheWeightBytes() { return this.maxCacheWeightBytes; }

    /**
     * Resize all dedup caches to honour a fresh byte budget. Each cache's
     * maximum weight is updated; entries beyond the new ceiling are evicted
     * by Caffeine.
     */
    public void resize(long newMaxCacheWeightBytes) {
        // These formulas must stay identical to the constructor's, or resized budgets drift from
        // freshly built ones.
        long clamped = Math.max(256L * 1024L, newMaxCacheWeightBytes);
        this.maxCacheWeightBytes = clamped;
        long blockStateBudget = Math.max(64L * 1024L, clamped / 4L);
        long itemMetaBudget = Math.max(128L * 1024L, clamped / 2L);
        long skullBudget = Math.max(64L * 1024L, clamped / 4L);
        // An eviction policy is present because every cache was built with maximumWeight.
        this.blockStateIdByHash.policy().eviction().ifPresent(e -> e.setMaximum(blockStateBudget / 2L));
        this.blockStateById.policy().eviction().ifPresent(e -> e.setMaximum(blockStateBudget / 2L));
        this.itemMetaIdByHash.policy().eviction().ifPresent(e -> e.setMaximum(itemMetaBudget / 3L));
        this.itemMetaById.policy().eviction().ifPresent(e -> e.setMaximum(itemMetaBudget * 2L / 3L));
        this.skullProfileIdByHash.policy().eviction().ifPresent(e -> e.setMaximum(skullBudget / 2L));
        this.skullProfileById.policy().eviction().ifPresent(e -> e.setMaximum(skullBudget / 2L));
    }

    /**
     * Resolve a (materialId, stateStr) pair on PostgreSQL to its {@code id} in
     * {@code blockstate_map}. Cache-miss reaches the DB and inserts, reading the
     * existing id on conflict. Returns 0 when {@code stateStr} is null/empty.
     */
    public int resolveBlockStateId(Connection connection, String prefix, int materialId, String stateStr) throws SQLException {
        if (stateStr == null || stateStr.isEmpty()) return 0;
        // Sanitizing happens before hashing, so the hash matches the text actually stored in
        // state_str.
        String sanitized = BinaryCodecSupport.sanitizePostgresText(stateStr);

        // Cache key: (materialId, stateStr) -> derived hash. We include
        // materialId in the hash input so two different materials that
        // happen to share a state-string don't collide. Hash via SHA-256
        // to avoid string-collision false positives.
        String keyInput = Integer.toString(materialId) + ":" + sanitized;
        byte[] hash = sha256(keyInput.getBytes(StandardCharsets.UTF_8));
        ByteArrayKey keyHash = new ByteArrayKey(hash);

        Namespace ns = cacheNamespace(connection, prefix);
        Integer cachedId = ns == null ? null : blockStateIdByHash.getIfPresent(new ScopedKey<>(ns, keyHash));
        if (cachedId != null) return cachedId;

        // Table names cannot be bound as parameters, so the prefix is validated before it is
        // concatenated into SQL.
        String table = PostgresSchema.validatePrefix(prefix) + "blockstate_map";
        int id = insertOrSelectInt(connection,
            "INSERT INTO " + table + " (state_hash, material_id, state_str) VALUES (?, ?, ?)"
                + " ON CONFLICT (state_hash) DO NOTHING RETURNING id",
            "SELECT id FROM " + table + " WHERE state_hash = ? LIMIT 1",
            hash,
            statement -> {
                statement.setBytes(1, hash);
                statement.setInt(2, materialId);
                statement.setString(3, sanitized);
            });

        if (ns != null) {
            blockStateIdByHash.put(new ScopedKey<>(ns, keyHash), id);
            // Both directions are filled, so a later loadBlockState for this id avoids a query.
            blockStateById.put(new ScopedKey<>(ns, id), sanitized);
        }
        return id;
    }

    /**
     * Reverse map: id -> stateStr from {@code blockstate_map}. Cache-miss
     * performs a SELECT. Returns NULL for id<=0.
     */
    public String loadBlockState(Connection connection, String prefix, int stateId) throws SQLException {
        if (stateId <= 0) return null;
        Namespace ns = cacheNamespace(connection, prefix);
        String cached = ns == null ? null : blockStateById.getIfPresent(new ScopedKey<>(ns, stateId));
        if (cached != null) return cached;
        String table = PostgresSchema.validatePrefix(prefix) + "blockstate_map";
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT state_str FROM " + table + " WHERE id = ? LIMIT 1")) {
            statement.setInt(1, stateId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    String loaded = rs.getString(1);
                    // A NULL column is returned but not cached, because Caffeine rejects null
                    // values.
                    if (ns != null && loaded != null) blockStateById.put(new ScopedKey<>(ns, stateId), loaded);
                    return loaded;
                }
            }
        }
        return null;
    }

    /**
     * Resolve a serialized item meta blob to its {@code id} in
     * {@code item_meta_map}. Cache-miss reaches the DB; on INSERT conflict
     * the existing row's id is returned. Returns 0 when blob is null/empty.
     */
    public long resolveItemMetaId(Connection connection, String prefix, byte[] data) throws SQLException {
        if (data == null || data.length == 0) return 0L;
        byte[] hash = sha256(data);
        ByteArrayKey keyHash = new ByteArrayKey(hash);
        Namespace ns = cacheNamespace(connection, prefix);
        Long cachedId = ns == null ? null : itemMetaIdByHash.getIfPresent(new ScopedKey<>(ns, keyHash));
        if (cachedId != null) return cachedId;

        String table = PostgresSchema.validatePrefix(prefix) + "item_meta_map";
        long id = insertOrSelectLong(connection,
            "INSERT INTO " + table + " (meta_hash, data) VALUES (?, ?)"
                + " ON CONFLICT (meta_hash) DO NOTHING RETURNING id",
            "SELECT id FROM " + table + " WHERE meta_hash = ? LIMIT 1",
            hash,
            statement -> {
                statement.setBytes(1, hash);
                statement.setBytes(2, data);
            });

        if (ns != null) {
            itemMetaIdByHash.put(new ScopedKey<>(ns, keyHash), id);
            // A copy is cached, so a caller that later mutates data cannot change the cached
            // bytes.
            itemMetaById.put(new ScopedKey<>(ns, id), data.clone());
        }
        return id;
    }

    /** Reverse map: id -> serialized meta bytes. Mirrors {@link #loadBlockState}. */
    public byte[] loadItemMeta(Connection connection, String prefix, long metaId) throws SQLException {
        if (metaId <= 0L) return null;
        Namespace ns = cacheNamespace(connection, prefix);
        byte[] cached = ns == null ? null : itemMetaById.getIfPresent(new ScopedKey<>(ns, metaId));
        // Cached bytes are never handed out directly. Each caller gets its own copy.
        if (cached != null) return cached.clone();
        String table = PostgresSchema.validatePrefix(prefix) + "item_meta_map";
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT data FROM " + table + " WHERE id = ? LIMIT 1")) {
            statement.setLong(1, metaId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    byte[] loaded = rs.getBytes(1);
                    // The cache keeps its own copy, and the caller keeps the array read from the
                    // driver.
                    if (ns != null && loaded != null) itemMetaById.put(new ScopedKey<>(ns, metaId), loaded.clone());
                    return loaded;
                }
            }
        }
        return null;
    }

    // --------------------------------------------------------------------
    // SkullProfileStore section
    // --------------------------------------------------------------------

    /**
     * Plain skull-profile value. Owner + skin raw bytes are the dedupe key.
     * The skin bytes are defensively copied on construction and access.
     */
    public record SkullProfile(String owner, byte[] skinRaw) {
        /**
         * The compact constructor copies the skin bytes, so callers cannot mutate a stored profile
         * through the array they passed in.
         */
        public SkullProfile {
            skinRaw = skinRaw == null ? null : skinRaw.clone();
        }

        /**
         * The accessor also returns a copy. Code inside this class reads the skinRaw field
         * directly to avoid that copy.
         */
        public byte[] skinRaw() {
            return this.skinRaw == null ? null : this.skinRaw.clone();
        }
    }

    /**
     * Resolve an owner + skin profile tuple to its {@code id} in
     * {@code skull_profile_map}. Cache-miss reaches the DB; on INSERT conflict
     * the existing row's id is returned.
     */
    public int resolveSkullProfileId(Connection connection, String prefix, String owner, byte[] skinRaw) throws SQLException {
        String cleanOwner = BinaryCodecSupport.sanitizePostgresText(owner);
        byte[] hash = profileHash(cleanOwner, skinRaw);
        ByteArrayKey keyHash = new ByteArrayKey(hash);
        Namespace ns = cacheNamespace(connection, prefix);
        Integer cachedId = ns == null ? null : skullProfileIdByHash.getIfPresent(new ScopedKey<>(ns, keyHash));
        if (cachedId != null) return cachedId;
        String table = PostgresSchema.validatePrefix(prefix) + "skull_profile_map";
        int id = insertProfile(connection, table, cleanOwner, skinRaw, hash);
        if (ns != null) {
            skullProfileIdByHash.put(new ScopedKey<>(ns, keyHash), id);
            skullProfileById.put(new ScopedKey<>(ns, id), new SkullProfile(cleanOwner, skinRaw));
        }
        return id;
    }

    /** Insert one profile or fetch the existing id on conflict. */
    private static int insertProfile(Connection connection, String table, String cleanOwner,
        byte[] skinRaw, byte[] hash) throws SQLException {
        return insertOrSelectInt(connection,
            "INSERT INTO " + table + " (profile_hash, owner, skin_raw) VALUES (?, ?, ?)"
                + " ON CONFLICT (profile_hash) DO NOTHING RETURNING id",
            "SELECT id FROM " + table + " WHERE profile_hash = ? LIMIT 1",
            hash,
            statement -> {
                statement.setBytes(1, hash);
                // Typed nulls are bound explicitly, because owner and skin_raw may each be absent.
                if (cleanOwner == null) statement.setNull(2, Types.VARCHAR);
                else statement.setString(2, cleanOwner);
                if (skinRaw == null) statement.setNull(3, Types.BINARY);
                else statement.setBytes(3, skinRaw);
            });
    }

    /** Hash of the length-prefixed owner and skin bytes; a null part is marked with length -1. */
    private static byte[] profileHash(String cleanOwner, byte[] skinRaw) {
        byte[] ownerBytes = cleanOwner == null ? new byte[0] : cleanOwner.getBytes(StandardCharsets.UTF_8);
        byte[] skinBytes = skinRaw == null ? new byte[0] : skinRaw;
        byte[] combined = new byte[8 + ownerBytes.length + skinBytes.length];
        // Length prefixes keep the split point in the hash input. Owner "ab" with skin {0x63} and
        // owner "a" with skin {0x62,0x63} hash differently. -1 tells a null part apart from an
        // empty one. Owner "ab" and a 3-byte skin give 8 + 2 + 3 = 13 bytes.
        ByteBuffer.wrap(combined).putInt(cleanOwner == null ? -1 : ownerBytes.length)
            .putInt(skinRaw == null ? -1 : skinBytes.length);
        System.arraycopy(ownerBytes, 0, combined, 8, ownerBytes.length);
        System.arraycopy(skinBytes, 0, combined, 8 + ownerBytes.length, skinBytes.length);
        return sha256(combined);
    }

    /** Reverse map: id -> skull profile. Returns null when no row has that id. */
    public SkullProfile loadSkullProfile(Connection connection, String prefix, int profileId) throws SQLException {
        if (profileId <= 0) return null;
        Namespace ns = cacheNamespace(connection, prefix);
        SkullProfile cached = ns == null ? null : skullProfileById.getIfPresent(new ScopedKey<>(ns, profileId));
        if (cached != null) return cached;
        String table = PostgresSchema.validatePrefix(prefix) + "skull_profile_map";
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT owner, skin_raw FROM " + table + " WHERE id = ? LIMIT 1")) {
            statement.setInt(1, profileId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    SkullProfile loaded = new SkullProfile(rs.getString(1), rs.getBytes(2));
                    // Profiles can be cached as they are, because the record holds its own copy of
                    // the skin bytes.
                    if (ns != null) skullProfileById.put(new ScopedKey<>(ns, profileId), loaded);
                    return loaded;
                }
            }
        }
        return null;
    }

    /**
     * Invalidates all forward ({@code *IdByHash}) and reverse ({@code *ById})
     * caches. Rows in the map tables are not touched.
     */
    public void clearCaches() {
        blockStateIdByHash.invalidateAll();
        blockStateById.invalidateAll();
        itemMetaIdByHash.invalidateAll();
        itemMetaById.invalidateAll();
        skullProfileIdByHash.invalidateAll();
        skullProfileById.invalidateAll();
    }

    /**
     * Write-side dictionary for one bulk batch.
     *
     * <p>IDs resolved within the batch are kept locally and only published to the shared
     * cache once the batch has committed. Missing references are resolved by SHA-256 key
     * with one set-based insert and one set-based reconciliation select per column.</p>
     */
    final class WriteDictionary {

        private final Connection connection;
        private final String prefix;
        /**
         * This is computed once on first use and then reused for every key in the batch.
         */
        private Namespace namespace;
        private final Map<ScopedKey<ByteArrayKey>, Long> items = new HashMap<>();
        /**
         * Ids resolved earlier in the same batch are kept here, so repeated references skip both
         * caches and the database.
         */
        private final Map<ScopedKey<ByteArrayKey>, Integer> profiles = new HashMap<>();

        WriteDictionary(Connection connection, String prefix) {
            this.connection = connection;
            this.prefix = PostgresSchema.validatePrefix(prefix);
        }

        private Namespace namespace() throws SQLException {
            if (namespace == null) namespace = currentNamespace(connection, prefix);
            return namespace;
        }

        Long[] itemIds(byte[][] values) throws SQLException {
            Long[] ids = new Long[values.length];
            // Insertion order keeps the hash array and the data array built from keySet() and
            // values() parallel. putIfAbsent sends each distinct hash only once per batch.
            Map<ByteArrayKey, byte[]> missing = new LinkedHashMap<>();
            ByteArrayKey[] hashes = new ByteArrayKey[values.length];
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) continue;
                hashes[i] = new ByteArrayKey(sha256(values[i]));
                ScopedKey<ByteArrayKey> key = new ScopedKey<>(namespace(), hashes[i]);
                ids[i] = items.get(key);
                // The shared cache only holds ids published after a commit, or resolved on an
                // auto-commit connection. The batch-local map is checked first.
                if (ids[i] == null) ids[i] = itemMetaIdByHash.getIfPresent(key);
                if (ids[i] == null) missing.putIfAbsent(hashes[i], values[i]);
            }
            if (missing.isEmpty()) return ids;
            String table = prefix + "item_meta_map";
            byte[][] distinct = missing.keySet().stream().map(k -> k.bytes).toArray(byte[][]::new);
            Array hashArray = null;
            Array dataArray = null;
            // Rows are inserted in hash order, so concurrent batches with overlapping hashes take
            // their unique-index locks in the same order.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table
                + "(meta_hash,data) SELECT * FROM unnest(?::bytea[],?::bytea[]) ORDER BY 1"
                + " ON CONFLICT(meta_hash) DO NOTHING RETURNING meta_hash,id")) {
                hashArray = connection.createArrayOf("bytea", distinct);
                dataArray = connection.createArrayOf("bytea", missing.values().toArray(byte[][]::new));
                insert.setArray(1, hashArray);
                insert.setArray(2, dataArray);
                try (ResultSet rs = insert.executeQuery()) {
                    while (rs != null && rs.next()) {
                        // RETURNING only yields rows this statement inserted. Hashes that already
                        // existed come back empty and are handled by the select below.
                        items.put(new ScopedKey<>(namespace, new ByteArrayKey(rs.getBytes(1))), rs.getLong(2));
                    }
                }
            } finally {
                freeQuietly(hashArray);
                freeQuietly(dataArray);
            }
            // Whatever the insert did not return already existed. One ANY(...) select fetches all
            // of them at once.
            List<byte[]> unresolved = null;
            for (ByteArrayKey key : missing.keySet()) {
                // The namespace field is set here, because a non-empty missing map means
                // namespace() already ran in the loop above.
                if (!items.containsKey(new ScopedKey<>(namespace, key))) {
                    if (unresolved == null) unresolved = new ArrayList<>();
                    unresolved.add(key.bytes);
                }
            }
            if (unresolved != null) {
                Array unresolvedArray = null;
                try (PreparedStatement select = connection.prepareStatement("SELECT meta_hash,id FROM " + table
                    + " WHERE meta_hash=ANY(?::bytea[])")) {
                    unresolvedArray = connection.createArrayOf("bytea", unresolved.toArray(byte[][]::new));
                    select.setArray(1, unresolvedArray);
                    try (ResultSet rs = select.executeQuery()) {
                        while (rs != null && rs.next()) {
                            items.put(new ScopedKey<>(namespace, new ByteArrayKey(rs.getBytes(1))), rs.getLong(2));
                        }
                    }
                } finally {
                    freeQuietly(unresolvedArray);
                }
            }
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null || ids[i] != null) continue;
                ids[i] = items.get(new ScopedKey<>(namespace, hashes[i]));
                // SQLState 40001 marks a serialization failure, so the caller can treat the batch
                // as retryable rather than as corrupt data.
                if (ids[i] == null) throw new SQLException("Unresolved metadata reference", "40001");
            }
            return ids;
        }

        Integer[] profileIds(SkullProfile[] values) throws SQLException {
            Integer[] ids = new Integer[values.length];
            ByteArrayKey[] hashes = new ByteArrayKey[values.length];
            Map<ByteArrayKey, SkullProfile> missing = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                SkullProfile value = new SkullProfile(BinaryCodecSupport.sanitizePostgresText(values[i].owner), values[i].skinRaw);
                hashes[i] = new ByteArrayKey(profileHash(value.owner, value.skinRaw));
                ScopedKey<ByteArrayKey> key = new ScopedKey<>(namespace(), hashes[i]);
                ids[i] = profiles.get(key);
                if (ids[i] == null) ids[i] = skullProfileIdByHash.getIfPresent(key);
                if (ids[i] == null) missing.putIfAbsent(hashes[i], value);
            }
            if (missing.isEmpty()) return ids;
            String table = prefix + "skull_profile_map";
            Array hashArray = null;
            Array owners = null;
            Array skins = null;
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table
                + "(profile_hash,owner,skin_raw) SELECT * FROM unnest(?::bytea[],?::text[],?::bytea[])"
                + " ORDER BY 1 ON CONFLICT(profile_hash) DO NOTHING RETURNING profile_hash,id")) {
                hashArray = connection.createArrayOf("bytea", missing.keySet().stream().map(k -> k.bytes).toArray(byte[][]::new));
                owners = connection.createArrayOf("text", missing.values().stream().map(v -> v.owner).toArray(String[]::new));
                skins = connection.createArrayOf("bytea", missing.values().stream().map(v -> v.skinRaw).toArray(byte[][]::new));
                insert.setArray(1, hashArray);
                insert.setArray(2, owners);
                insert.setArray(3, skins);
                try (ResultSet rs = insert.executeQuery()) {
                    while (rs != null && rs.next()) {
                        profiles.put(new ScopedKey<>(namespace, new ByteArrayKey(rs.getBytes(1))), rs.getInt(2));
                    }
                }
            } finally {
                freeQuietly(hashArray);
                freeQuietly(owners);
                freeQuietly(skins);
            }
            List<byte[]> unresolved = null;
            for (ByteArrayKey key : missing.keySet()) {
                if (!profiles.containsKey(new ScopedKey<>(namespace, key))) {
                    if (unresolved == null) unresolved = new ArrayList<>();
                    unresolved.add(key.bytes);
                }
            }
            if (unresolved != null) {
                Array unresolvedArray = null;
                try (PreparedStatement select = connection.prepareStatement("SELECT profile_hash,id FROM " + table
                    + " WHERE profile_hash=ANY(?::bytea[])")) {
                    unresolvedArray = connection.createArrayOf("bytea", unresolved.toArray(byte[][]::new));
                    select.setArray(1, unresolvedArray);
                    try (ResultSet rs = select.executeQuery()) {
                        while (rs != null && rs.next()) {
                            profiles.put(new ScopedKey<>(namespace, new ByteArrayKey(rs.getBytes(1))), rs.getInt(2));
                        }
                    }
                } finally {
                    freeQuietly(unresolvedArray);
                }
            }
            // Ids already found in a cache are kept. The rest must have come back from the insert
            // or the reconciliation select.
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == null) ids[i] = profiles.get(new ScopedKey<>(namespace, hashes[i]));
                if (ids[i] == null) throw new SQLException("Unresolved skull profile reference", "40001");
            }
            return ids;
        }

        /**
         * A failure to free a driver array is ignored, so it cannot mask the result or the
         * exception of the statement.
         */
        private static void freeQuietly(Array array) {
            if (array != null) {
                try {
                    array.free();
                } catch (SQLException ignored) {
                    // Best-effort release only.
                }
            }
        }

        /**
         * Ids reach the shared cache only after a commit, so rows inserted by a rolled-back batch
         * never become cached references. The local maps are cleared either way, so the dictionary
         * can be reused.
         */
        void finished(boolean committed) {
            if (committed) {
                itemMetaIdByHash.putAll(items);
                skullProfileIdByHash.putAll(profiles);
            }
            items.clear();
            profiles.clear();
        }
    }

    // --------------------------------------------------------------------
    // Internal helpers
    // --------------------------------------------------------------------

    /**
     * SHA-256 keyed lookup with concurrent-miss safety.
     *
     * <p>The strategy is: INSERT ... ON CONFLICT DO NOTHING RETURNING id. Two callers
     * that both miss the cache will race to INSERT; one wins, the other hits the
     * conflict, gets no row back and runs the SELECT fallback, which returns the
     * existing row.</p>
     */
    private static int insertOrSelectInt(Connection connection, String insertSql, String selectSql,
                                         byte[] keyHash, StatementBinder binder) throws SQLException {
        // On a conflict, RETURNING produces no row. The existing id is then read by hash, which
        // covers two callers racing on the same miss.
        try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
            binder.bind(insert);
            try (ResultSet generatedKeys = insert.executeQuery()) {
                if (generatedKeys != null && generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                }
            }
        }
        // Conflict: SELECT the existing row.
        try (PreparedStatement select = connection.prepareStatement(selectSql)) {
            select.setBytes(1, keyHash);
            try (ResultSet rs = select.executeQuery()) {
                if (rs != null && rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // This is reached only when the insert returned no row and the select found no row for the
        // hash either.
        throw new SQLException("Failed to resolve deduplication ID after ON CONFLICT");
    }

    private static long insertOrSelectLong(Connection connection, String insertSql, String selectSql,
                                           byte[] keyHash, StatementBinder binder) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
            binder.bind(insert);
            try (ResultSet generatedKeys = insert.executeQuery()) {
                if (generatedKeys != null && generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                }
            }
        }
        try (PreparedStatement select = connection.prepareStatement(selectSql)) {
            select.setBytes(1, keyHash);
            try (ResultSet rs = select.executeQuery()) {
                if (rs != null && rs.next()) return rs.getLong(1);
            }
        }
        throw new SQLException("Failed to resolve deduplication BIGINT ID after ON CONFLICT");
    }

    private interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    /**
     * A null input is rejected up front. Every caller passes either content bytes or an
     * already-built buffer.
     */
    public static byte[] sha256(byte[] input) {
        Objects.requireNonNull(input, "input");
        MessageDigest digest = SHA256_DIGEST.get();
        // The digest is reused per thread, so reset clears any state an earlier use could have
        // left before hashing.
        digest.reset();
        return digest.digest(input);
    }

    /**
     * Wraps a byte array so it can be used as a map or cache key.
     * Identity-equality on byte[] is wrong; we use {@link Arrays#hashCode(byte[])}
     * and {@link Arrays#equals(byte[], byte[])} instead.
     */
    private static final class ByteArrayKey {

        private final byte[] bytes;
        private final int hashCode;

        /**
         * The array is not copied, and the hash code is computed once. The bytes must never change
         * after construction, or map and cache lookups stop matching.
         */
        private ByteArrayKey(byte[] bytes) {
            this.bytes = bytes;
            this.hashCode = Arrays.hashCode(bytes);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ByteArrayKey && Arrays.equals(this.bytes, ((ByteArrayKey) other).bytes);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }

}
