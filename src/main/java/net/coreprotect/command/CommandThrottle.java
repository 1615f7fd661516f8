/*
 * Rate-limits lookup and teleport commands per sender by recording, for each key, either an
 * in-flight claim or the time the last run finished. A caller takes a Claim from tryAcquire, runs
 * the work, then calls close to start the cooldown or cancel to drop the entry with no cooldown; a
 * null Claim means the sender is null, the key is busy or it is still cooling down. Built-in
 * lookup and teleport state lives in two concurrent maps of immutable Entry objects, while
 * caller-supplied maps hold Object[] rows guarded by synchronizing on the map itself. Acquiring,
 * recording and closing prune idle entries once a map reaches PRUNE_THRESHOLD, and all times come
 * from a replaceable nanosecond clock.
 */
package net.coreprotect.command;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import net.coreprotect.config.ConfigHandler;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandThrottle {

    /**
     * Cooldowns are in milliseconds and converted to nanoseconds before comparison, so 100 here
     * becomes 100_000_000 ns.
     */
    public static final long LOOKUP_MILLIS = 100L;
    public static final long LOOKUP_COMMAND_MILLIS = 50L;
    public static final long TELEPORT_MILLIS = 500L;
    /**
     * Map size at which a write first sweeps out idle entries; smaller maps are never pruned
     * implicitly.
     */
    public static final int PRUNE_THRESHOLD = 64;
    /**
     * Minimum retention for an inactive entry: it is kept for the larger of this and its own
     * cooldown, so a 500 ms teleport entry still lives 60 s.
     */
    public static final long DEFAULT_MAX_IDLE_NANOS = TimeUnit.SECONDS.toNanos(60L);

    /**
     * Keys are ConnectionKey, BlockSenderKey or plain String identities; a String never equals a
     * sender key, so the two kinds of callers throttle separately.
     */
    private static final ConcurrentHashMap<Object, Entry> LOOKUP = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Object, Entry> TELEPORT = new ConcurrentHashMap<>();

    /**
     * Volatile so that a clock swapped in by the test hooks is seen by every thread without
     * locking.
     */
    private static volatile LongSupplier nanoTimeSupplier = System::nanoTime;

    private CommandThrottle() {
    }

    public static Claim tryAcquire(CommandSender sender, long cooldownMillis) {
        return tryAcquireInternal(LOOKUP, key(sender), cooldownMillis);
    }

    public static Claim tryAcquire(String identity, long cooldownMillis) {
        return tryAcquireInternal(LOOKUP, identity, cooldownMillis);
    }

    public static Claim tryAcquireTeleport(CommandSender sender) {
        return tryAcquireTeleport(sender, TELEPORT_MILLIS);
    }

    public static Claim tryAcquireTeleport(CommandSender sender, long cooldownMillis) {
        return tryAcquireInternal(TELEPORT, key(sender), cooldownMillis);
    }

    /**
     * Works on a caller-owned map of Object[] rows laid out as {active Boolean, wall-clock millis,
     * nanos, cooldown nanos}; callers must lock on the same map for these rules to hold.
     */
    public static Claim tryAcquire(Map<String, Object[]> throttleMap, String identity, long cooldownMillis) {
        Objects.requireNonNull(throttleMap, "throttleMap");
        Objects.requireNonNull(identity, "identity");

        // A negative cooldown becomes zero, and with zero only an active claim blocks a new one.
        long clampedCooldownMillis = Math.max(0L, cooldownMillis);
        long cooldownNanos = TimeUnit.MILLISECONDS.toNanos(clampedCooldownMillis);
        // Both clocks are read inside the lock so the check and the write see one consistent time
        // and a second caller cannot slip in between.
        synchronized (throttleMap) {
            long nowMillis = System.currentTimeMillis();
            long nowNanos = nanoTimeSupplier.getAsLong();
            if (throttleMap.size() >= PRUNE_THRESHOLD) {
                pruneExpiredLegacy(throttleMap, nowMillis, nowNanos, DEFAULT_MAX_IDLE_NANOS);
            }
            Object[] state = throttleMap.get(identity);
            if (isEntryThrottled(state, clampedCooldownMillis, cooldownNanos, nowMillis, nowNanos)) {
                return null;
            }

            // The new row is marked active, so any further attempt is refused regardless of
            // cooldown until close or cancel releases it.
            Object[] active = new Object[] { Boolean.TRUE, nowMillis, nowNanos, cooldownNanos };
            throttleMap.put(identity, active);
            return new Claim(throttleMap, identity, active, cooldownNanos);
        }
    }

    public static boolean isThrottled(CommandSender sender, long cooldownMillis) {
        return isThrottledInternal(LOOKUP, key(sender), cooldownMillis);
    }

    public static boolean isThrottled(String identity, long cooldownMillis) {
        return isThrottledInternal(LOOKUP, identity, cooldownMillis);
    }

    public static boolean isTeleportThrottled(CommandSender sender, long cooldownMillis) {
        return isThrottledInternal(TELEPORT, key(sender), cooldownMillis);
    }

    public static boolean isTeleportThrottled(String identity, long cooldownMillis) {
        return isThrottledInternal(TELEPORT, identity, cooldownMillis);
    }

    /**
     * Null map or identity reads as not throttled rather than throwing, unlike the acquiring
     * overload above.
     */
    public static boolean isThrottled(Map<String, Object[]> throttleMap, String identity, long cooldownMillis) {
        if (throttleMap == null || identity == null) {
            return false;
        }

        long clampedCooldownMillis = Math.max(0L, cooldownMillis);
        long cooldownNanos = TimeUnit.MILLISECONDS.toNanos(clampedCooldownMillis);
        synchronized (throttleMap) {
            Object[] state = throttleMap.get(identity);
            return isEntryThrottled(state, clampedCooldownMillis, cooldownNanos, System.currentTimeMillis(), nanoTimeSupplier.getAsLong());
        }
    }

    public static void recordTeleport(String identity) {
        recordCompletionInternal(TELEPORT, identity, TimeUnit.MILLISECONDS.toNanos(TELEPORT_MILLIS));
    }

    public static void recordCompletion(Map<String, Object[]> throttleMap, String identity, long cooldownNanos) {
        if (throttleMap == null || identity == null) {
            return;
        }

        synchronized (throttleMap) {
            long nowMillis = System.currentTimeMillis();
            long nowNanos = nanoTimeSupplier.getAsLong();
            if (throttleMap.size() >= PRUNE_THRESHOLD) {
                pruneExpiredLegacy(throttleMap, nowMillis, nowNanos, DEFAULT_MAX_IDLE_NANOS);
            }
            // Writes an inactive row stamped now, overwriting any active one; an outstanding Claim
            // on the replaced row then no longer counts as current and its close and cancel do
            // nothing.
            throttleMap.put(identity, new Object[] { Boolean.FALSE, nowMillis, nowNanos, Math.max(0L, cooldownNanos) });
        }
    }

    public static void clearConnection(Player player) {
        if (player == null) {
            return;
        }

        // A fresh key matches the stored one because ConnectionKey compares the Player object by
        // reference.
        ConnectionKey key = new ConnectionKey(player);
        LOOKUP.remove(key);
        TELEPORT.remove(key);
    }

    public static void forgetSender(CommandSender sender) {
        Object key = key(sender);
        if (key == null) {
            return;
        }

        LOOKUP.remove(key);
        TELEPORT.remove(key);
    }

    /**
     * Only clears String-keyed entries; sender-keyed entries for the same player are left to
     * clearConnection or forgetSender.
     */
    public static void forgetPlayer(String identity) {
        if (identity == null) {
            return;
        }

        LOOKUP.remove(identity);
        TELEPORT.remove(identity);

        Map<String, Object[]> lookupMap = ConfigHandler.lookupThrottle;
        if (lookupMap != null) {
            synchronized (lookupMap) {
                lookupMap.remove(identity);
            }
        }
    }

    /**
     * One clock reading serves both built-in maps so they are judged against the same instant; the
     * shared legacy lookup map is pruned too, tolerating null.
     */
    public static void pruneExpired(long idleThresholdNanos) {
        long clampedThreshold = Math.max(0L, idleThresholdNanos);
        long nowNanos = nanoTimeSupplier.getAsLong();
        pruneExpiredConcurrent(LOOKUP, nowNanos, clampedThreshold);
        pruneExpiredConcurrent(TELEPORT, nowNanos, clampedThreshold);
        pruneExpired(ConfigHandler.lookupThrottle, clampedThreshold);
    }

    public static void pruneExpired(Map<String, Object[]> throttleMap, long idleThresholdNanos) {
        if (throttleMap == null) {
            return;
        }

        synchronized (throttleMap) {
            pruneExpiredLegacy(throttleMap, System.currentTimeMillis(), nanoTimeSupplier.getAsLong(), Math.max(0L, idleThresholdNanos));
        }
    }

    public static void clearLookup() {
        LOOKUP.clear();

        Map<String, Object[]> lookupMap = ConfigHandler.lookupThrottle;
        if (lookupMap != null) {
            synchronized (lookupMap) {
                lookupMap.clear();
            }
        }
    }

    public static void clear() {
        LOOKUP.clear();
        TELEPORT.clear();

        Map<String, Object[]> lookupMap = ConfigHandler.lookupThrottle;
        if (lookupMap != null) {
            synchronized (lookupMap) {
                lookupMap.clear();
            }
        }
    }

    /**
     * Passing null restores the system clock instead of leaving a null supplier that would fail on
     * the next read.
     */
    public static void setNanoTimeSupplierForTesting(LongSupplier supplier) {
        nanoTimeSupplier = supplier != null ? supplier : System::nanoTime;
    }

    public static void resetNanoTimeSupplierForTesting() {
        nanoTimeSupplier = System::nanoTime;
    }

    public static int lookupSizeForTesting() {
        return LOOKUP.size();
    }

    public static int teleportSizeForTesting() {
        return TELEPORT.size();
    }

    public static boolean isLookupActiveForTesting(CommandSender sender) {
        return isActiveInternal(LOOKUP, key(sender));
    }

    public static boolean isLookupActiveForTesting(String identity) {
        return isActiveInternal(LOOKUP, identity);
    }

    public static boolean hasLookupEntryForTesting(CommandSender sender) {
        return hasEntryInternal(LOOKUP, key(sender));
    }

    public static boolean hasLookupEntryForTesting(String identity) {
        return hasEntryInternal(LOOKUP, identity);
    }

    public static boolean hasTeleportEntryForTesting(CommandSender sender) {
        return hasEntryInternal(TELEPORT, key(sender));
    }

    public static boolean hasTeleportEntryForTesting(String identity) {
        return hasEntryInternal(TELEPORT, identity);
    }

    private static boolean isActiveInternal(ConcurrentHashMap<Object, Entry> entries, Object key) {
        if (key == null) {
            return false;
        }

        Entry entry = entries.get(key);
        return entry != null && entry.active;
    }

    private static boolean hasEntryInternal(ConcurrentHashMap<Object, Entry> entries, Object key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * Returns null for a null key, a busy key or a key still in its cooldown; otherwise a Claim
     * tied to the entry it just stored.
     */
    private static Claim tryAcquireInternal(ConcurrentHashMap<Object, Entry> entries, Object key, long cooldownMillis) {
        if (key == null) {
            return null;
        }

        long clampedCooldownMillis = Math.max(0L, cooldownMillis);
        long cooldownNanos = TimeUnit.MILLISECONDS.toNanos(clampedCooldownMillis);
        long nowNanos = nanoTimeSupplier.getAsLong();
        // Pruning runs before compute so the sweep never happens inside the per-key compute
        // lambda.
        if (entries.size() >= PRUNE_THRESHOLD) {
            pruneExpiredConcurrent(entries, nowNanos, DEFAULT_MAX_IDLE_NANOS);
        }
        AtomicReference<Entry> acquired = new AtomicReference<>();
        // compute is atomic per key, so two callers racing for one key cannot both claim it; the
        // AtomicReference carries out whether this call stored a new entry, since a throttled key
        // returns the existing one unchanged.
        entries.compute(key, (k, existing) -> {
            if (isEntryThrottled(existing, clampedCooldownMillis, cooldownNanos, nowNanos)) {
                return existing;
            }

            Entry claimed = new Entry(true, nowNanos, cooldownNanos);
            acquired.set(claimed);
            return claimed;
        });

        Entry created = acquired.get();
        return created == null ? null : new Claim(entries, key, created, cooldownNanos);
    }

    private static boolean isThrottledInternal(ConcurrentHashMap<Object, Entry> entries, Object key, long cooldownMillis) {
        if (key == null) {
            return false;
        }

        long clampedCooldownMillis = Math.max(0L, cooldownMillis);
        long cooldownNanos = TimeUnit.MILLISECONDS.toNanos(clampedCooldownMillis);
        Entry existing = entries.get(key);
        return isEntryThrottled(existing, clampedCooldownMillis, cooldownNanos, nanoTimeSupplier.getAsLong());
    }

    private static void recordCompletionInternal(ConcurrentHashMap<Object, Entry> entries, Object key, long cooldownNanos) {
        if (key == null) {
            return;
        }

        long nowNanos = nanoTimeSupplier.getAsLong();
        if (entries.size() >= PRUNE_THRESHOLD) {
            pruneExpiredConcurrent(entries, nowNanos, DEFAULT_MAX_IDLE_NANOS);
        }
        entries.put(key, new Entry(false, nowNanos, Math.max(0L, cooldownNanos)));
    }

    /**
     * Example: an entry finished at 1_000_000_000 ns, checked at 1_050_000_000 ns with a 100 ms
     * cooldown, gives 50_000_000 < 100_000_000, so the key is throttled.
     */
    private static boolean isEntryThrottled(Entry entry, long cooldownMillis, long cooldownNanos, long nowNanos) {
        if (entry == null) {
            return false;
        }

        if (entry.active) {
            return true;
        }

        if (cooldownMillis <= 0L) {
            return false;
        }

        return nowNanos - entry.updatedAtNanos < cooldownNanos;
    }

    /**
     * Active entries are always kept so a running claim is never dropped by a sweep; inactive ones
     * go once idle for at least max(own cooldown, threshold).
     */
    private static void pruneExpiredConcurrent(ConcurrentHashMap<Object, Entry> entries, long nowNanos, long idleThresholdNanos) {
        entries.entrySet().removeIf(mapEntry -> {
            Entry entry = mapEntry.getValue();
            if (entry == null) {
                return true;
            }

            if (entry.active) {
                return false;
            }

            long retentionNanos = Math.max(entry.cooldownNanos, idleThresholdNanos);
            return nowNanos - entry.updatedAtNanos >= retentionNanos;
        });
    }

    private static Object key(CommandSender sender) {
        if (sender == null) {
            return null;
        }

        // Players are keyed by the Player object itself, so a different Player instance for the
        // same account starts with no throttle state.
        if (sender instanceof Player) {
            return new ConnectionKey((Player) sender);
        }

        if (sender instanceof BlockCommandSender) {
            Block block = ((BlockCommandSender) sender).getBlock();
            if (block != null) {
                World world = block.getWorld();
                // The world is identified by its UUID when present, otherwise by its name,
                // otherwise null, so command blocks in an unresolved world share coordinates-only
                // keys.
                Object worldKey = world != null ? world.getUID() != null ? world.getUID() : world.getName() : null;
                return new BlockSenderKey(worldKey, block.getX(), block.getY(), block.getZ());
            }
        }

        String name = sender.getName();
        // A sender with a null name maps to the empty string, so all such senders share one
        // throttle entry.
        return name == null ? "" : name;
    }

    private static boolean isEntryThrottled(Object[] state, long cooldownMillis, long cooldownNanos, long nowMillis, long nowNanos) {
        if (state == null || state.length == 0) {
            return false;
        }

        if (Boolean.TRUE.equals(state[0])) {
            return true;
        }

        if (cooldownMillis <= 0L) {
            return false;
        }

        // The nanosecond stamp is preferred; rows with only a millisecond stamp fall back to
        // wall-clock comparison.
        if (state.length >= 3 && state[2] instanceof Long) {
            return nowNanos - ((Long) state[2]).longValue() < cooldownNanos;
        }

        if (state.length >= 2 && state[1] instanceof Long) {
            return nowMillis - ((Long) state[1]).longValue() < cooldownMillis;
        }

        return false;
    }

    /**
     * Rows that are null, shorter than two elements or without a Long millisecond stamp are
     * removed as unreadable.
     */
    private static void pruneExpiredLegacy(Map<String, Object[]> throttleMap, long nowMillis, long nowNanos, long idleThresholdNanos) {
        // Conversion truncates, so a threshold of 1_500_000 ns becomes 1 ms for millisecond-only
        // rows.
        long idleThresholdMillis = TimeUnit.NANOSECONDS.toMillis(idleThresholdNanos);
        throttleMap.entrySet().removeIf(entry -> {
            Object[] state = entry.getValue();
            if (state == null || state.length < 2) {
                return true;
            }

            if (Boolean.TRUE.equals(state[0])) {
                return false;
            }

            if (state.length >= 3 && state[2] instanceof Long) {
                // Rows without a fourth element use a zero cooldown, so only the idle threshold
                // decides their retention.
                long entryCooldownNanos = state.length >= 4 && state[3] instanceof Long ? ((Long) state[3]).longValue() : 0L;
                long retentionNanos = Math.max(entryCooldownNanos, idleThresholdNanos);
                return nowNanos - ((Long) state[2]).longValue() >= retentionNanos;
            }

            if (!(state[1] instanceof Long)) {
                return true;
            }

            // Millisecond-only rows carry no cooldown, so only the idle threshold applies to them.
            return nowMillis - ((Long) state[1]).longValue() > idleThresholdMillis;
        });
    }

    /**
     * Handle for one acquired slot, in one of two modes chosen by its constructor: a non-null
     * entries field marks a built-in map, otherwise the legacy map fields are used.
     */
    public static final class Claim implements AutoCloseable {

        private final ConcurrentHashMap<Object, Entry> entries;
        private final Object key;
        private final Entry entry;
        private final Map<String, Object[]> throttleMap;
        private final String identity;
        private final Object[] legacyEntry;
        private final long cooldownNanos;

        private Claim(ConcurrentHashMap<Object, Entry> entries, Object key, Entry entry, long cooldownNanos) {
            this.entries = entries;
            this.key = key;
            this.entry = entry;
            this.throttleMap = null;
            this.identity = null;
            this.legacyEntry = null;
            this.cooldownNanos = cooldownNanos;
        }

        private Claim(Map<String, Object[]> throttleMap, String identity, Object[] legacyEntry, long cooldownNanos) {
            this.entries = null;
            this.key = null;
            this.entry = null;
            this.throttleMap = throttleMap;
            this.identity = identity;
            this.legacyEntry = legacyEntry;
            this.cooldownNanos = cooldownNanos;
        }

        /**
         * True while the map still holds exactly the object this claim stored; a later close,
         * cancel, recordCompletion, forget or clear makes it false.
         */
        public boolean isCurrent() {
            if (entries != null) {
                return entries.get(key) == entry;
            }

            synchronized (throttleMap) {
                return throttleMap.get(identity) == legacyEntry;
            }
        }

        public void cancel() {
            if (entries != null) {
                // The two-argument remove deletes only if the stored Entry is this very object,
                // since Entry keeps Object's reference equality.
                entries.remove(key, entry);
                return;
            }

            synchronized (throttleMap) {
                // Cancelling removes the row without starting a cooldown, so the next attempt
                // succeeds at once; a row already replaced or closed is left alone.
                if (throttleMap.get(identity) == legacyEntry && Boolean.TRUE.equals(legacyEntry[0])) {
                    throttleMap.remove(identity);
                }
            }
        }

        @Override
        public void close() {
            if (entries != null) {
                long nowNanos = nanoTimeSupplier.getAsLong();
                // replace succeeds only if this claim's entry is still stored, so closing after a
                // cancel or clear does not recreate the key; the cooldown counts from close, not
                // from acquisition.
                entries.replace(key, entry, new Entry(false, nowNanos, cooldownNanos));
                if (entries.size() >= PRUNE_THRESHOLD) {
                    pruneExpiredConcurrent(entries, nowNanos, DEFAULT_MAX_IDLE_NANOS);
                }
                return;
            }

            synchronized (throttleMap) {
                // The same identity and active checks keep a second close from restarting the
                // cooldown.
                if (throttleMap.get(identity) == legacyEntry && Boolean.TRUE.equals(legacyEntry[0])) {
                    long nowMillis = System.currentTimeMillis();
                    long nowNanos = nanoTimeSupplier.getAsLong();
                    throttleMap.put(identity, new Object[] { Boolean.FALSE, nowMillis, nowNanos, cooldownNanos });
                    if (throttleMap.size() >= PRUNE_THRESHOLD) {
                        pruneExpiredLegacy(throttleMap, nowMillis, nowNanos, DEFAULT_MAX_IDLE_NANOS);
                    }
                }
            }
        }
    }

    /**
     * Immutable; every state change stores a new Entry, which is what lets a Claim recognise its
     * own entry by reference.
     */
    private static final class Entry {

        private final boolean active;
        private final long updatedAtNanos;
        private final long cooldownNanos;

        private Entry(boolean active, long updatedAtNanos, long cooldownNanos) {
            this.active = active;
            this.updatedAtNanos = updatedAtNanos;
            this.cooldownNanos = cooldownNanos;
        }
    }

    private static final class ConnectionKey {

        private final Player player;

        private ConnectionKey(Player player) {
            this.player = player;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ConnectionKey)) {
                return false;
            }

            return player == ((ConnectionKey) obj).player;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(player);
        }
    }

    /**
     * Command blocks at the same world and coordinates share one throttle entry, even if the block
     * is replaced between runs.
     */
    private static final class BlockSenderKey {

        private final Object worldKey;
        private final int x;
        private final int y;
        private final int z;

        private BlockSenderKey(Object worldKey, int x, int y, int z) {
            this.worldKey = worldKey;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof BlockSenderKey other)) {
                return false;
            }

            return x == other.x
                && y == other.y
                && z == other.z
                && Objects.equals(worldKey, other.worldKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldKey, x, y, z);
        }
    }
}
