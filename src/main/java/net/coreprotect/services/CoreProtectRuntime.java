package net.coreprotect.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.command.CommandSender;

import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;

/**
 * The running plug-in's database admission state. Reads are admitted while the runtime is bound,
 * not shutting down, not closed for a reload, and the database it opened is still the open pool.
 * Every admitted read connection is counted until closed, so a reload or shutdown waits for them.
 * The fence generation moves whenever the database is reopened or admission closes.
 */
public final class CoreProtectRuntime {

    private static final long DRAIN_TIMEOUT_MILLIS = 10_000L;

    private static volatile CoreProtectRuntime active;

    private final BooleanSupplier reloadAction;
    private final AtomicBoolean reloading = new AtomicBoolean();
    private final AtomicLong fenceGeneration = new AtomicLong();
    private final Object readLock = new Object();
    private int activeReads;
    private volatile boolean shuttingDown;
    private volatile boolean admissionClosed;
    private volatile HikariDataSource databaseHandle;

    private CoreProtectRuntime(BooleanSupplier reloadAction) {
        this.reloadAction = reloadAction;
    }

    /**
     * Binds a new runtime as the active one. {@code reloadAction} reloads the configuration and
     * reopens the database (setting ConfigHandler.hikariDataSource), returning true on success; it
     * runs on the reload thread while reads are shut out.
     */
    public static CoreProtectRuntime bind(BooleanSupplier reloadAction) {
        CoreProtectRuntime runtime = new CoreProtectRuntime(reloadAction);
        active = runtime;
        return runtime;
    }

    public static boolean hasBoundActiveRuntime() {
        return active != null;
    }

    /**
     * The bound runtime; throws IllegalStateException when none is bound.
     */
    public static CoreProtectRuntime active() {
        CoreProtectRuntime runtime = active;
        if (runtime == null) {
            throw new IllegalStateException("HyperProtect runtime is not bound");
        }
        return runtime;
    }

    /**
     * Sends the sender the reason and returns false when commands cannot run now.
     * {@code requireDatabase} also requires an open database.
     */
    public static boolean checkCommandReadiness(CommandSender sender, boolean requireDatabase) {
        CoreProtectRuntime runtime = active;
        Phrase refusal = null;
        if (runtime == null || runtime.shuttingDown || !ConfigHandler.serverRunning) {
            refusal = Phrase.CORE_NOT_READY;
        }
        else if (runtime.admissionClosed) {
            refusal = Phrase.RELOAD_IN_PROGRESS;
        }
        else if (requireDatabase && !runtime.hasOpenDatabase()) {
            refusal = Phrase.DATABASE_BUSY;
        }
        if (refusal == null) {
            return true;
        }
        send(sender, refusal);
        return false;
    }

    public static boolean canAcquireActiveUnscopedRead() {
        CoreProtectRuntime runtime = active;
        return runtime != null && runtime.admitsReads();
    }

    /**
     * Admits a freshly opened read connection: returns it counted (closing it ends the count), or
     * closes it and returns null when reads are no longer admitted.
     */
    public static Connection acquirePostOpenReadConnection(Connection raw) throws SQLException {
        if (raw == null) {
            return null;
        }
        CoreProtectRuntime runtime = active;
        if (runtime == null || !runtime.tryEnterRead()) {
            raw.close();
            return null;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(CoreProtectRuntime.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            if (method.getName().equals("close") && method.getParameterCount() == 0) {
                if (closed.compareAndSet(false, true)) {
                    try {
                        raw.close();
                    }
                    finally {
                        runtime.exitRead();
                    }
                }
                return null;
            }
            try {
                return method.invoke(raw, args);
            }
            catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * Records the database the lead has just opened (ConfigHandler.hikariDataSource) as this
     * runtime's database, and moves the fence.
     */
    public void databaseOpened() {
        databaseHandle = ConfigHandler.hikariDataSource;
        fenceGeneration.incrementAndGet();
    }

    public boolean hasOpenDatabase() {
        HikariDataSource handle = databaseHandle;
        return handle != null && handle == ConfigHandler.hikariDataSource && !handle.isClosed();
    }

    /**
     * True when the database this runtime opened has since been closed or replaced.
     */
    public boolean isDatabaseReopenRequired() {
        return databaseHandle != null && !hasOpenDatabase();
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public boolean isAdmissionClosed() {
        return admissionClosed;
    }

    public long databaseFenceGeneration() {
        return fenceGeneration.get();
    }

    public Object databaseHandle() {
        return databaseHandle;
    }

    /**
     * Closes admission, waits for admitted reads to finish, runs the reload action, takes the
     * database it opened, and opens admission again. {@code beforeCompletionOutput} runs before the
     * result is sent. Returns false when another reload runs, the runtime is shutting down, or the
     * action fails.
     */
    public boolean performLegacyReload(CommandSender sender, Runnable beforeCompletionOutput) throws InterruptedException {
        if (shuttingDown || !reloading.compareAndSet(false, true)) {
            send(sender, shuttingDown ? Phrase.CORE_NOT_READY : Phrase.RELOAD_IN_PROGRESS);
            return false;
        }
        boolean reloaded = false;
        try {
            closeAdmission();
            awaitReadsDrained();
            try {
                reloaded = reloadAction.getAsBoolean();
            }
            catch (RuntimeException e) {
                ErrorReporter.report(e);
            }
            if (reloaded) {
                databaseOpened();
            }
        }
        finally {
            if (!shuttingDown) {
                admissionClosed = false;
            }
            reloading.set(false);
        }
        if (beforeCompletionOutput != null) {
            beforeCompletionOutput.run();
        }
        if (reloaded) {
            send(sender, Phrase.RELOAD_SUCCESS);
        }
        return reloaded;
    }

    /**
     * Shuts admission for good, waits up to 10 s for admitted reads, and unbinds this runtime. Call
     * at disable before the database is closed.
     */
    public void shutdown() {
        shuttingDown = true;
        closeAdmission();
        try {
            awaitReadsDrained();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (active == this) {
            active = null;
        }
    }

    private static void send(CommandSender sender, Phrase phrase) {
        Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(phrase));
    }

    private boolean admitsReads() {
        return !shuttingDown && !admissionClosed && hasOpenDatabase();
    }

    private void closeAdmission() {
        synchronized (readLock) {
            admissionClosed = true;
            fenceGeneration.incrementAndGet();
        }
    }

    private boolean tryEnterRead() {
        synchronized (readLock) {
            if (!admitsReads()) {
                return false;
            }
            activeReads++;
            return true;
        }
    }

    private void exitRead() {
        synchronized (readLock) {
            activeReads--;
            readLock.notifyAll();
        }
    }

    private void awaitReadsDrained() throws InterruptedException {
        long deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MILLIS;
        synchronized (readLock) {
            long remaining;
            while (activeReads > 0 && (remaining = deadline - System.currentTimeMillis()) > 0) {
                readLock.wait(remaining);
            }
        }
    }
}
