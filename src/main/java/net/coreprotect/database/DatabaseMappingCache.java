/*
 * Caches mappings between string keys and positive integer ids, and between data strings, their
 * SHA-256 hex digests and ids, each scoped by a prefix (null counts as empty) and a table name.
 * Committed state lives in CommittedMappings. Its key and id maps are concurrent maps. Its data
 * maps sit behind one lock, and the digest and value maps are access-ordered and capped at
 * BLOCK_DATA_LIMIT entries. TransactionStaging records writes in an ordered log and overlays them
 * on reads. commit replays that log into the committed maps, while rollback or rollbackTo a mark
 * drops entries and rebuilds the overlay from what is left. Every write with an id of zero or less
 * is ignored.
 */
package net.coreprotect.database;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class DatabaseMappingCache {

    /**
     * Caps each of the two access-ordered data maps. When an insert brings a map to 16385 entries,
     * its least recently accessed entry is evicted along with that entry's reverse link.
     */
    public static final int BLOCK_DATA_LIMIT = 16384;

    /**
     * Lowercase digits, so each digest byte becomes two lowercase characters and equal digests
     * compare equal as strings.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The single shared store; each TransactionStaging from beginTransaction writes into this same
     * instance when committed.
     */
    private final CommittedMappings committed = new CommittedMappings();

    /**
     * A null key yields null instead of throwing, but a null table still throws from MappingKey.
     * Writes staged in a transaction are not visible here until committed.
     */
    public Integer id(String prefix, String table, String key) {
        if (key == null) {
            return null;
        }
        return committed.ids.get(new MappingKey(prefix, table, key));
    }

    /**
     * Non-positive ids are never stored, so they short-circuit to null without building a key.
     */
    public String name(String prefix, String table, int id) {
        if (id <= 0) {
            return null;
        }
        return committed.names.get(new IdKey(prefix, table, id));
    }

    /**
     * A null digest returns null. The lookup also marks the entry as recently used, which protects
     * it from eviction.
     */
    public Integer dataId(String prefix, String table, String sha256Hex) {
        return committed.dataId(prefix, table, sha256Hex);
    }

    public String dataValue(String prefix, String table, int id) {
        return committed.dataValue(prefix, table, id);
    }

    /**
     * Looks up by the exact value string, not by its digest; a null value returns null.
     */
    public Integer dataValueId(String prefix, String table, String value) {
        return committed.dataValueId(prefix, table, value);
    }

    /**
     * The null checks run before the id filter, so a null table or key throws even when id is 0.
     * One key may be given several ids over time; see putMapping for which one wins.
     */
    public void put(String prefix, String table, String key, int id) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(key, "key");
        if (id <= 0) {
            return;
        }
        committed.putMapping(new MappingKey(prefix, table, key), id);
    }

    /**
     * Links a digest to an id without a value, so dataValue for that id is untouched unless the
     * digest link displaces an older one.
     */
    public void putData(String prefix, String table, String sha256Hex, int id) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(sha256Hex, "sha256Hex");
        if (id <= 0) {
            return;
        }
        committed.putData(prefix, table, sha256Hex, id, null);
    }

    /**
     * Either the digest or the value may be null, but not both. When both are given, they are
     * stored as passed, with no check that the digest belongs to the value.
     */
    public void putData(String prefix, String table, String sha256Hex, int id, String value) {
        Objects.requireNonNull(table, "table");
        if (id <= 0 || (sha256Hex == null && value == null)) {
            return;
        }
        committed.putData(prefix, table, sha256Hex, id, value);
    }

    /**
     * Derives the digest from the value, so the digest and value indexes describe the same string.
     */
    public void putData(String prefix, String table, int id, String value) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(value, "value");
        if (id <= 0) {
            return;
        }
        committed.putData(prefix, table, sha256Hex(value), id, value);
    }

    /**
     * Stores the value without a digest; CommittedMappings.putData then drops the id's existing
     * digest link if that digest is not the value's.
     */
    public void putDataValue(String prefix, String table, int id, String value) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(value, "value");
        if (id <= 0) {
            return;
        }
        committed.putData(prefix, table, null, id, value);
    }

    /**
     * A null prefix means the empty prefix, matching how every key type normalizes it.
     */
    public void invalidate(String prefix) {
        committed.invalidate(normalizePrefix(prefix));
    }

    public void invalidate(String prefix, String table) {
        Objects.requireNonNull(table, "table");
        committed.invalidate(normalizePrefix(prefix), table);
    }

    public void clear() {
        committed.clear();
    }

    /**
     * Each call returns a fresh staging with an empty log. Several may be open at once; they share
     * nothing but the committed maps.
     */
    public TransactionStaging beginTransaction() {
        return new TransactionStaging(committed);
    }

    /**
     * Encodes as UTF-8, digests, then writes each byte as its high nibble and then its low nibble.
     * For example, byte -1 masks to 255 and becomes "ff", and byte 10 becomes "0a". SHA-256 gives
     * 32 bytes, so the result is always 64 characters.
     */
    public static String sha256Hex(String value) {
        Objects.requireNonNull(value, "value");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[hash.length * 2];
            for (int index = 0; index < hash.length; index++) {
                int unsigned = hash[index] & 0xFF;
                hex[index * 2] = HEX_DIGITS[unsigned >>> 4];
                hex[index * 2 + 1] = HEX_DIGITS[unsigned & 0x0F];
            }
            return new String(hex);
        }
        catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required on every Java platform, and wrapping the checked exception
            // spares callers a throws clause.
            throw new IllegalStateException("SHA-256 MessageDigest is unavailable", exception);
        }
    }

    /**
     * Makes null and "" the same prefix across all maps and key types.
     */
    private static String normalizePrefix(String prefix) {
        return prefix == null ? "" : prefix;
    }

    /**
     * Every public method synchronizes on the staging instance. The four pending maps are an
     * overlay derived entirely from stagedLog, which is the source of truth for commit and
     * rollback.
     */
    public static final class TransactionStaging {
        private final CommittedMappings committed;
        /**
         * Lowest staged id per key, merged with Math::min.
         */
        private final Map<MappingKey, Integer> pendingIds = new HashMap<>();
        /**
         * Last staged key for each id.
         */
        private final Map<IdKey, String> pendingNames = new HashMap<>();
        /**
         * Last staged id for each digest.
         */
        private final Map<DataKey, Integer> pendingDataIds = new HashMap<>();
        /**
         * Last staged value for each id.
         */
        private final Map<IdKey, String> pendingDataValues = new HashMap<>();
        /**
         * Holds each accepted write in call order; a mark is an index into it.
         */
        private final List<StagedEntry> stagedLog = new ArrayList<>();

        private TransactionStaging(CommittedMappings committed) {
            this.committed = committed;
        }

        /**
         * When both sides hold an id, the smaller one is returned. For example, pending 7 and
         * committed 5 give 5, and pending 3 with committed 5 gives 3.
         */
        public synchronized Integer id(String prefix, String table, String key) {
            if (key == null) {
                return null;
            }
            MappingKey mappingKey = new MappingKey(prefix, table, key);
            Integer pending = pendingIds.get(mappingKey);
            Integer existing = committed.ids.get(mappingKey);
            if (pending == null) {
                return existing;
            }
            // The lowest id wins, as in the committed mappings.
            return existing == null ? pending : Math.min(pending, existing);
        }

        /**
         * A staged name overrides the committed one outright rather than being compared.
         */
        public synchronized String name(String prefix, String table, int id) {
            if (id <= 0) {
                return null;
            }
            IdKey idKey = new IdKey(prefix, table, id);
            String pending = pendingNames.get(idKey);
            return pending != null ? pending : committed.names.get(idKey);
        }

        /**
         * A staged id overrides the committed one, and the committed map is consulted only when
         * nothing is staged for this digest.
         */
        public synchronized Integer dataId(String prefix, String table, String sha256Hex) {
            if (sha256Hex == null) {
                return null;
            }
            DataKey dataKey = new DataKey(prefix, table, sha256Hex);
            Integer pending = pendingDataIds.get(dataKey);
            return pending != null ? pending : committed.dataId(prefix, table, sha256Hex);
        }

        public synchronized String dataValue(String prefix, String table, int id) {
            if (id <= 0) {
                return null;
            }
            IdKey idKey = new IdKey(prefix, table, id);
            String pending = pendingDataValues.get(idKey);
            return pending != null ? pending : committed.dataValue(prefix, table, id);
        }

        /**
         * Validation and the id filter run before logging, so the log holds only entries that
         * commit will apply.
         */
        public synchronized void put(String prefix, String table, String key, int id) {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(key, "key");
            if (id <= 0) {
                return;
            }
            StagedEntry entry = StagedEntry.mapping(normalizePrefix(prefix), table, key, id);
            stagedLog.add(entry);
            applyPending(entry);
        }

        public synchronized void putData(String prefix, String table, String sha256Hex, int id) {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(sha256Hex, "sha256Hex");
            if (id <= 0) {
                return;
            }
            StagedEntry entry = StagedEntry.data(normalizePrefix(prefix), table, sha256Hex, id, null);
            stagedLog.add(entry);
            applyPending(entry);
        }

        public synchronized void putData(String prefix, String table, String sha256Hex, int id, String value) {
            Objects.requireNonNull(table, "table");
            if (id <= 0 || (sha256Hex == null && value == null)) {
                return;
            }
            StagedEntry entry = StagedEntry.data(normalizePrefix(prefix), table, sha256Hex, id, value);
            stagedLog.add(entry);
            applyPending(entry);
        }

        public synchronized void putData(String prefix, String table, int id, String value) {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(value, "value");
            if (id <= 0) {
                return;
            }
            StagedEntry entry = StagedEntry.data(normalizePrefix(prefix), table, sha256Hex(value), id, value);
            stagedLog.add(entry);
            applyPending(entry);
        }

        public synchronized void putDataValue(String prefix, String table, int id, String value) {
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(value, "value");
            if (id <= 0) {
                return;
            }
            StagedEntry entry = StagedEntry.data(normalizePrefix(prefix), table, null, id, value);
            stagedLog.add(entry);
            applyPending(entry);
        }

        /**
         * Returns the current log length as a savepoint. It stays valid for rollbackTo as long as
         * the log has not been shortened below it.
         */
        public synchronized int mark() {
            return stagedLog.size();
        }

        /**
         * Truncates the log and then rebuilds the overlay by replaying the remaining entries.
         * Min-merges and overwrites cannot be undone one at a time. For example, with 5 logged
         * entries, mark 3 drops entries 3 and 4 and replays entries 0 to 2. A mark equal to the
         * size changes nothing, and a mark outside 0..size throws.
         */
        public synchronized void rollbackTo(int mark) {
            if (mark < 0 || mark > stagedLog.size()) {
                throw new IllegalArgumentException("Invalid savepoint mark: " + mark);
            }
            if (mark == stagedLog.size()) {
                return;
            }
            // Clearing the subList view removes the tail from stagedLog in place.
            stagedLog.subList(mark, stagedLog.size()).clear();
            clearPendingMaps();
            for (int index = 0; index < stagedLog.size(); index++) {
                applyPending(stagedLog.get(index));
            }
        }

        /**
         * Replays entries in log order, so later writes override earlier ones just as direct calls
         * would. Each entry is applied under the committed maps' own locking, one at a time, so
         * readers of the cache can see some entries before others. Afterwards the log and overlay
         * are emptied and the staging can be reused.
         */
        public synchronized void commit() {
            for (int index = 0; index < stagedLog.size(); index++) {
                StagedEntry entry = stagedLog.get(index);
                if (entry.kind == StagedKind.MAPPING) {
                    committed.putMapping(new MappingKey(entry.prefix, entry.table, entry.keyOrHash), entry.id);
                }
                else {
                    committed.putData(entry.prefix, entry.table, entry.keyOrHash, entry.id, entry.value);
                }
            }
            stagedLog.clear();
            clearPendingMaps();
        }

        /**
         * Discards all staged entries and leaves the committed maps untouched.
         */
        public synchronized void rollback() {
            stagedLog.clear();
            clearPendingMaps();
        }

        public synchronized boolean isEmpty() {
            return stagedLog.isEmpty();
        }

        public synchronized int size() {
            return stagedLog.size();
        }

        /**
         * Only adds or overwrites. The cleanup of stale links between digests, ids and values
         * happens in CommittedMappings.putData when the entry is committed. A data entry with a
         * null digest or a null value touches only the other overlay map.
         */
        private void applyPending(StagedEntry entry) {
            if (entry.kind == StagedKind.MAPPING) {
                MappingKey mappingKey = new MappingKey(entry.prefix, entry.table, entry.keyOrHash);
                pendingIds.merge(mappingKey, entry.id, Math::min);
                pendingNames.put(new IdKey(entry.prefix, entry.table, entry.id), entry.keyOrHash);
                return;
            }
            if (entry.keyOrHash != null) {
                pendingDataIds.put(new DataKey(entry.prefix, entry.table, entry.keyOrHash), entry.id);
            }
            if (entry.value != null) {
                pendingDataValues.put(new IdKey(entry.prefix, entry.table, entry.id), entry.value);
            }
        }

        private void clearPendingMaps() {
            pendingIds.clear();
            pendingNames.clear();
            pendingDataIds.clear();
            pendingDataValues.clear();
        }
    }

    private enum StagedKind {
        MAPPING,
        DATA
    }

    /**
     * Immutable record of one staged write. keyOrHash holds the key for MAPPING entries and the
     * digest, possibly null, for DATA entries. value is set only for DATA entries.
     */
    private static final class StagedEntry {
        private final StagedKind kind;
        private final String prefix;
        private final String table;
        private final String keyOrHash;
        private final int id;
        private final String value;

        private StagedEntry(StagedKind kind, String prefix, String table, String keyOrHash, int id, String value) {
            this.kind = kind;
            this.prefix = prefix;
            this.table = table;
            this.keyOrHash = keyOrHash;
            this.id = id;
            this.value = value;
        }

        private static StagedEntry mapping(String prefix, String table, String key, int id) {
            return new StagedEntry(StagedKind.MAPPING, prefix, table, key, id, null);
        }

        private static StagedEntry data(String prefix, String table, String sha256Hex, int id, String value) {
            return new StagedEntry(StagedKind.DATA, prefix, table, sha256Hex, id, value);
        }
    }

    /**
     * ids and names are concurrent maps used without the lock. The four data maps are plain maps
     * touched only under dataLock, because one write updates several of them together.
     * dataKeysById is the reverse of dataIds, and dataValueIds is the reverse of dataValues.
     */
    private static final class CommittedMappings {
        private final Map<MappingKey, Integer> ids = new ConcurrentHashMap<>();
        private final Map<IdKey, String> names = new ConcurrentHashMap<>();
        /**
         * Even reads must hold this lock, because get on an access-ordered LinkedHashMap reorders
         * its entries.
         */
        private final Object dataLock = new Object();
        /**
         * Maps an id to the digest currently linked to it, so a stale digest can be unlinked when
         * the id's digest or value changes.
         */
        private final Map<IdKey, DataKey> dataKeysById = new HashMap<>();
        private final Map<ValueKey, Integer> dataValueIds = new HashMap<>();
        /**
         * The third constructor argument true selects access order, so the eldest entry is the
         * least recently used one.
         */
        private final Map<DataKey, Integer> dataIds = new LinkedHashMap<DataKey, Integer>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<DataKey, Integer> eldest) {
                // Runs after each insert, so the size can exceed the limit by only one and exactly
                // one entry is evicted. The reverse link is removed only if it still points at
                // this digest, so a newer link for the same id survives.
                if (size() > BLOCK_DATA_LIMIT) {
                    Integer evictedId = eldest.getValue();
                    if (evictedId != null) {
                        DataKey key = eldest.getKey();
                        dataKeysById.remove(new IdKey(key.prefix, key.table, evictedId), key);
                    }
                    return true;
                }
                return false;
            }
        };
        /**
         * Access-ordered like dataIds, with the same cap and eviction rule, keyed by id.
         */
        private final Map<IdKey, String> dataValues = new LinkedHashMap<IdKey, String>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<IdKey, String> eldest) {
                if (size() > BLOCK_DATA_LIMIT) {
                    String evictedValue = eldest.getValue();
                    if (evictedValue != null) {
                        IdKey key = eldest.getKey();
                        // Removes the value's reverse link only if it still maps to the evicted
                        // id.
                        dataValueIds.remove(new ValueKey(key.prefix, key.table, evictedValue), key.id);
                    }
                    return true;
                }
                return false;
            }
        };

        private Integer dataId(String prefix, String table, String sha256Hex) {
            if (sha256Hex == null) {
                return null;
            }
            DataKey key = new DataKey(prefix, table, sha256Hex);
            synchronized (dataLock) {
                return dataIds.get(key);
            }
        }

        private String dataValue(String prefix, String table, int id) {
            if (id <= 0) {
                return null;
            }
            IdKey key = new IdKey(prefix, table, id);
            synchronized (dataLock) {
                return dataValues.get(key);
            }
        }

        private Integer dataValueId(String prefix, String table, String value) {
            if (value == null) {
                return null;
            }
            ValueKey key = new ValueKey(prefix, table, value);
            synchronized (dataLock) {
                return dataValueIds.get(key);
            }
        }

        /**
         * names is overwritten per id, while ids keeps the minimum per key. For example, writing
         * "a" with 5, then 3, then 9 leaves ids["a"] = 3, and ids 5, 3 and 9 all name "a".
         */
        private void putMapping(MappingKey key, int id) {
            if (id <= 0) {
                return;
            }
            names.put(new IdKey(key.prefix, key.table, id), key.key);
            // Keep the lowest id for each key.
            ids.merge(key, id, Math::min);
        }

        /**
         * Keeps a digest, an id and a value as one consistent link; overwriting any side unlinks
         * the old partners. The steps run in order: digest to id, value to id, id to value, and
         * then id to digest.
         */
        private void putData(String prefix, String table, String sha256Hex, int id, String value) {
            if (id <= 0) {
                return;
            }
            String normalizedPrefix = normalizePrefix(prefix);
            IdKey idKey = new IdKey(normalizedPrefix, table, id);
            // Null when only a value is supplied; the digest steps are then skipped.
            DataKey dataKey = sha256Hex != null ? new DataKey(normalizedPrefix, table, sha256Hex) : null;
            synchronized (dataLock) {
                if (dataKey != null) {
                    // If the digest moves to a new id, the old id loses its digest link. The old
                    // id also loses its value unless the new write carries a different value. For
                    // example, digest H on id 4 with value "x", then a write of H to 6 with no
                    // value, removes "x" from id 4.
                    Integer previousId = dataIds.put(dataKey, id);
                    if (previousId != null && previousId.intValue() != id) {
                        IdKey prevIdKey = new IdKey(normalizedPrefix, table, previousId);
                        dataKeysById.remove(prevIdKey, dataKey);
                        String prevIdValue = dataValues.get(prevIdKey);
                        if (prevIdValue != null && (value == null || value.equals(prevIdValue))) {
                            dataValues.remove(prevIdKey);
                            dataValueIds.remove(new ValueKey(normalizedPrefix, table, prevIdValue), previousId);
                        }
                    }
                    // A digest-only write keeps the id's cached value only if the value hashes to
                    // this digest. The hashing is skipped when the id is already linked to this
                    // same digest.
                    if (value == null) {
                        DataKey currentKeyForId = dataKeysById.get(idKey);
                        if (currentKeyForId == null || !currentKeyForId.equals(dataKey)) {
                            String existingAtId = dataValues.get(idKey);
                            if (existingAtId != null && !sha256Hex.equals(sha256Hex(existingAtId))) {
                                dataValues.remove(idKey);
                                dataValueIds.remove(new ValueKey(normalizedPrefix, table, existingAtId), id);
                            }
                        }
                    }
                }
                // The value moves to this id. The id that held it before loses the value and its
                // digest link. Its digest entry is removed only if that digest still points at the
                // old id and is not the digest being written now.
                if (value != null) {
                    ValueKey valueKey = new ValueKey(normalizedPrefix, table, value);
                    Integer prevIdForValue = dataValueIds.put(valueKey, id);
                    if (prevIdForValue != null && prevIdForValue.intValue() != id) {
                        IdKey prevValIdKey = new IdKey(normalizedPrefix, table, prevIdForValue);
                        if (value.equals(dataValues.get(prevValIdKey))) {
                            dataValues.remove(prevValIdKey);
                        }
                        DataKey staleDataKey = dataKeysById.remove(prevValIdKey);
                        if (staleDataKey != null && !staleDataKey.equals(dataKey)) {
                            dataIds.remove(staleDataKey, prevIdForValue);
                        }
                    }
                    // If the id held a different value, that value's reverse link is dropped, but
                    // only where it still maps to this id.
                    String previousValue = dataValues.put(idKey, value);
                    if (previousValue != null && !previousValue.equals(value)) {
                        dataValueIds.remove(new ValueKey(normalizedPrefix, table, previousValue), id);
                    }
                }
                // Links the id to its new digest. An older digest for this id is removed from
                // dataIds only if it still points here.
                if (dataKey != null) {
                    DataKey prevKeyForId = dataKeysById.put(idKey, dataKey);
                    if (prevKeyForId != null && !prevKeyForId.equals(dataKey)) {
                        dataIds.remove(prevKeyForId, id);
                    }
                }
                else if (value != null) {
                    DataKey prevKeyForId = dataKeysById.get(idKey);
                    if (prevKeyForId != null && !prevKeyForId.sha256Hex.equals(sha256Hex(value))) {
                        dataIds.remove(prevKeyForId, id);
                        dataKeysById.remove(idKey, prevKeyForId);
                    }
                }
            }
        }

        /**
         * The concurrent maps are cleaned outside the lock and the data maps inside it, so the two
         * groups are not cleared as one atomic step.
         */
        private void invalidate(String normalizedPrefix) {
            ids.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
            names.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
            synchronized (dataLock) {
                dataIds.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
                dataValues.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
                dataKeysById.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
                dataValueIds.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix));
            }
        }

        /**
         * Same as the prefix-wide form, but matches both prefix and table.
         */
        private void invalidate(String normalizedPrefix, String table) {
            ids.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
            names.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
            synchronized (dataLock) {
                dataIds.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
                dataValues.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
                dataKeysById.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
                dataValueIds.keySet().removeIf(key -> key.prefix.equals(normalizedPrefix) && key.table.equals(table));
            }
        }

        /**
         * Like invalidate, the concurrent maps and the locked data maps are emptied in two
         * separate steps.
         */
        private void clear() {
            ids.clear();
            names.clear();
            synchronized (dataLock) {
                dataIds.clear();
                dataValues.clear();
                dataKeysById.clear();
                dataValueIds.clear();
            }
        }
    }

    /**
     * Normalizes the prefix, rejects a null table or key, and caches the hash, since a new key is
     * built on every lookup and the fields never change.
     */
    private static final class MappingKey {
        private final String prefix;
        private final String table;
        private final String key;
        private final int hashCode;

        private MappingKey(String prefix, String table, String key) {
            this.prefix = DatabaseMappingCache.normalizePrefix(prefix);
            this.table = Objects.requireNonNull(table, "table");
            this.key = Objects.requireNonNull(key, "key");
            this.hashCode = Objects.hash(this.prefix, this.table, this.key);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MappingKey)) {
                return false;
            }
            MappingKey that = (MappingKey) other;
            // The cached hashes are compared first, which cheaply rejects most unequal keys before
            // any string is compared.
            return hashCode == that.hashCode && prefix.equals(that.prefix) && table.equals(that.table) && key.equals(that.key);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Same layout as MappingKey, with an int id in place of the string key.
     */
    private static final class IdKey {
        private final String prefix;
        private final String table;
        private final int id;
        private final int hashCode;

        private IdKey(String prefix, String table, int id) {
            this.prefix = DatabaseMappingCache.normalizePrefix(prefix);
            this.table = Objects.requireNonNull(table, "table");
            this.id = id;
            this.hashCode = Objects.hash(this.prefix, this.table, this.id);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdKey)) {
                return false;
            }
            IdKey that = (IdKey) other;
            return hashCode == that.hashCode && id == that.id && prefix.equals(that.prefix) && table.equals(that.table);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * The digest string is compared exactly, so case matters; sha256Hex always produces lowercase.
     */
    private static final class DataKey {
        private final String prefix;
        private final String table;
        private final String sha256Hex;
        private final int hashCode;

        private DataKey(String prefix, String table, String sha256Hex) {
            this.prefix = DatabaseMappingCache.normalizePrefix(prefix);
            this.table = Objects.requireNonNull(table, "table");
            this.sha256Hex = Objects.requireNonNull(sha256Hex, "sha256Hex");
            this.hashCode = Objects.hash(this.prefix, this.table, this.sha256Hex);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DataKey)) {
                return false;
            }
            DataKey that = (DataKey) other;
            return hashCode == that.hashCode && prefix.equals(that.prefix) && table.equals(that.table) && sha256Hex.equals(that.sha256Hex);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Keys on the full value string rather than on its digest, so equal values match without
     * hashing.
     */
    private static final class ValueKey {
        private final String prefix;
        private final String table;
        private final String value;
        private final int hashCode;

        private ValueKey(String prefix, String table, String value) {
            this.prefix = DatabaseMappingCache.normalizePrefix(prefix);
            this.table = Objects.requireNonNull(table, "table");
            this.value = Objects.requireNonNull(value, "value");
            this.hashCode = Objects.hash(this.prefix, this.table, this.value);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ValueKey)) {
                return false;
            }
            ValueKey that = (ValueKey) other;
            return hashCode == that.hashCode && prefix.equals(that.prefix) && table.equals(that.table) && value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
