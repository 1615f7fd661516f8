/*
 * Records who issued a saved rollback and the plugin state at that moment, then checks them again
 * before the saved entry is reused. capture reads the static ConfigHandler fields, the global
 * Config and the bound active CoreProtectRuntime. isCurrent compares them back, mostly by
 * reference identity, and then checks the sender. The sender is reduced to a key: a weakly held
 * PlayerConnectionKey for players, a BlockSenderKey of world and coordinates for command blocks,
 * or the name otherwise. isRuntimeFenceBroken is a static check, also used by isCurrent, that
 * fails while a converter, migration, purge or database reload runs, or while the runtime is
 * closing.
 */
package net.coreprotect.model.rollback;

import java.lang.ref.WeakReference;
import java.util.Objects;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.services.CoreProtectRuntime;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;

/**
 * Snapshot of the sender, runtime, configuration and database state captured for a saved
 * rollback/restore, used to check later whether those conditions are unchanged.
 */
public final class SavedOrigin {

    /**
     * Holds a PlayerConnectionKey, a BlockSenderKey or a name string, or null for a null sender;
     * matchesSender branches on its type.
     */
    private final Object senderKey;
    private final String senderName;
    /**
     * Held weakly so a saved entry does not keep the Player object reachable; matchesSender
     * compares it by identity.
     */
    private final WeakReference<Player> playerRef;
    private final boolean wasOnlineAtCapture;
    /**
     * Any change to the store's generation after capture makes isCurrent return false.
     */
    private final long storeGeneration;
    private final boolean serverRunningAtCapture;
    private final CoreProtectRuntime capturedRuntime;
    private final boolean runtimeActiveAtCapture;
    private final long runtimeFenceGeneration;
    private final Object runtimeDatabaseHandle;
    private final Config configSnapshot;
    private final DatabaseType databaseType;
    private final String tablePrefix;
    private final HikariDataSource pool;

    private SavedOrigin(Object senderKey, String senderName, WeakReference<Player> playerRef, boolean wasOnlineAtCapture, long storeGeneration,
                        boolean serverRunningAtCapture, CoreProtectRuntime capturedRuntime, boolean runtimeActiveAtCapture, long runtimeFenceGeneration,
                        Object runtimeDatabaseHandle,
                        Config configSnapshot, DatabaseType databaseType, String tablePrefix, HikariDataSource pool) {
        this.senderKey = senderKey;
        this.senderName = senderName;
        this.playerRef = playerRef;
        this.wasOnlineAtCapture = wasOnlineAtCapture;
        this.storeGeneration = storeGeneration;
        this.serverRunningAtCapture = serverRunningAtCapture;
        this.capturedRuntime = capturedRuntime;
        this.runtimeActiveAtCapture = runtimeActiveAtCapture;
        this.runtimeFenceGeneration = runtimeFenceGeneration;
        this.runtimeDatabaseHandle = runtimeDatabaseHandle;
        this.configSnapshot = configSnapshot;
        this.databaseType = databaseType;
        this.tablePrefix = tablePrefix;
        this.pool = pool;
    }

    /**
     * A null sender gives a null key and name. The runtime is captured only when one is bound and
     * active, and without one the fence generation is 0 and the handle is null. runtimeActive is
     * false if the runtime was already shutting down or closed to admission.
     */
    public static SavedOrigin capture(CommandSender sender, long storeGeneration) {
        Object key = senderKey(sender);
        String name = sender != null ? sender.getName() : null;
        WeakReference<Player> playerRef = (sender instanceof Player) ? new WeakReference<>((Player) sender) : null;
        boolean online = sender instanceof Player && ((Player) sender).isOnline();
        CoreProtectRuntime runtime = CoreProtectRuntime.hasBoundActiveRuntime() ? CoreProtectRuntime.active() : null;
        boolean runtimeActive = runtime != null && !runtime.isShuttingDown() && !runtime.isAdmissionClosed();
        long fenceGeneration = runtime != null ? runtime.databaseFenceGeneration() : 0L;
        Object dbHandle = runtime != null ? runtime.databaseHandle() : null;
        return new SavedOrigin(key, name, playerRef, online, storeGeneration, ConfigHandler.serverRunning, runtime, runtimeActive, fenceGeneration,
                dbHandle, Config.getGlobal(), ConfigHandler.databaseType, ConfigHandler.prefix, ConfigHandler.hikariDataSource);
    }

    public Object senderKey() {
        return senderKey;
    }

    public String senderName() {
        return senderName;
    }

    /**
     * Returns {@code true} when the store generation, the current sender and the database runtime
     * still match the snapshot captured by this origin.
     */
    public boolean isCurrent(CommandSender sender, SavedRollbackStore store) {
        // Null arguments and a changed store generation fail first, before any runtime or
        // configuration state is read.
        if (sender == null || store == null || store.generation() != storeGeneration) {
            return false;
        }
        if (isRuntimeFenceBroken()) {
            return false;
        }
        // Fails only when the server was running at capture and has stopped since; an origin
        // captured while it was not running skips this check.
        if (serverRunningAtCapture && !ConfigHandler.serverRunning) {
            return false;
        }

        CoreProtectRuntime currentRuntime = CoreProtectRuntime.hasBoundActiveRuntime() ? CoreProtectRuntime.active() : null;
        // With a captured runtime, the current one must be the same instance, must not have closed
        // if it was open at capture, and must keep the same fence generation and database handle.
        // Without one, any runtime that is not closing is accepted.
        if (capturedRuntime != null) {
            if (currentRuntime != capturedRuntime) {
                return false;
            }
            if (runtimeActiveAtCapture && (capturedRuntime.isShuttingDown() || capturedRuntime.isAdmissionClosed())) {
                return false;
            }
            if (capturedRuntime.databaseFenceGeneration() != runtimeFenceGeneration || capturedRuntime.databaseHandle() != runtimeDatabaseHandle) {
                return false;
            }
        } else if (currentRuntime != null && (currentRuntime.isShuttingDown() || currentRuntime.isAdmissionClosed())) {
            return false;
        }

        // Config, database type and data source are compared by reference, so a replaced instance
        // fails even if its contents are equal. The prefix uses a null-safe equals.
        return Config.getGlobal() == configSnapshot && ConfigHandler.databaseType == databaseType && Objects.equals(ConfigHandler.prefix, tablePrefix)
                && ConfigHandler.hikariDataSource == pool && matchesSender(sender);
    }

    public static boolean isRuntimeFenceBroken() {
        if (ConfigHandler.converterRunning || ConfigHandler.migrationRunning || ConfigHandler.purgeRunning || Consumer.isDatabaseReloadRunning()) {
            return true;
        }
        if (CoreProtectRuntime.hasBoundActiveRuntime()) {
            CoreProtectRuntime runtime = CoreProtectRuntime.active();
            return runtime.isShuttingDown() || runtime.isAdmissionClosed();
        }
        return false;
    }

    /**
     * A player origin needs the very same Player object, still reachable through the weak
     * reference, and it must still be online if it was online at capture. A block origin rebuilds
     * the key from the sender and compares world and coordinates.
     */
    private boolean matchesSender(CommandSender sender) {
        if (senderKey instanceof PlayerConnectionKey) {
            if (!(sender instanceof Player)) {
                return false;
            }
            Player player = (Player) sender;
            if (playerRef == null || playerRef.get() != player) {
                return false;
            }
            return !wasOnlineAtCapture || player.isOnline();
        }
        if (senderKey instanceof BlockSenderKey) {
            if (!(sender instanceof BlockCommandSender)) {
                return false;
            }
            return Objects.equals(senderKey, senderKey(sender));
        }
        // Console and other senders — match by name only.
        if (sender instanceof Player || sender instanceof BlockCommandSender) {
            return false;
        }
        return Objects.equals(senderKey, senderName(sender));
    }

    /**
     * Block origins key the world by UUID, then by name, then by object identity. A null world
     * gives a null world key, and a null block falls through to the name key.
     */
    public static Object senderKey(CommandSender sender) {
        if (sender == null) {
            return null;
        }
        if (sender instanceof Player) {
            return new PlayerConnectionKey((Player) sender);
        }
        if (sender instanceof BlockCommandSender) {
            Block block = ((BlockCommandSender) sender).getBlock();
            if (block != null) {
                World world = block.getWorld();
                Object worldKey = world != null ? (world.getUID() != null ? world.getUID() : (world.getName() != null ? world.getName() : new IdentityKey(world))) : null;
                return new BlockSenderKey(worldKey, block.getX(), block.getY(), block.getZ());
            }
        }
        return senderName(sender);
    }

    /**
     * A null name becomes a non-null string so the name-based key compares consistently with
     * Objects.equals.
     */
    private static String senderName(CommandSender sender) {
        String name = sender.getName();
        return name == null ? "" : name;
    }

    /**
     * Binds to one Player instance, held weakly; equal only while both keys refer to the same
     * live Player object.
     */
    public static final class PlayerConnectionKey {
        private final WeakReference<Player> playerRef;
        /**
         * Cached at construction so the hash stays stable after the Player is collected, while
         * equals turns false once either reference is cleared.
         */
        private final int identityHash;

        public PlayerConnectionKey(Player player) {
            this.playerRef = new WeakReference<>(player);
            this.identityHash = System.identityHashCode(player);
        }

        public boolean isCleared() {
            return playerRef.get() == null;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PlayerConnectionKey)) {
                return false;
            }
            Player self = playerRef.get();
            Player other = ((PlayerConnectionKey) obj).playerRef.get();
            // Two distinct keys match only while both still reach the same Player object; once
            // cleared, a key equals only itself.
            return self != null && self == other;
        }

        @Override
        public int hashCode() {
            return identityHash;
        }
    }

    /**
     * Command-block origin key. Never stores the live CommandSender, BlockCommandSender, or Block;
     * compares only world identity and block coordinates.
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
            if (!(obj instanceof BlockSenderKey)) {
                return false;
            }
            BlockSenderKey other = (BlockSenderKey) obj;
            // Coordinates are compared first, then the world key by equals, which for IdentityKey
            // means the same World object.
            return x == other.x && y == other.y && z == other.z && Objects.equals(worldKey, other.worldKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldKey, x, y, z);
        }
    }

    /** Identity-only world fallback for worlds without UUID or name. */
    private static final class IdentityKey {
        private final Object target;
        private final int hash;

        private IdentityKey(Object target) {
            this.target = target;
            // The identity hash matches equals, which compares the wrapped object by reference
            // only.
            this.hash = System.identityHashCode(target);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof IdentityKey && target == ((IdentityKey) obj).target;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
