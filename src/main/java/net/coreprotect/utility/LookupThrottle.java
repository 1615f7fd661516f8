/*
 * Connects lookups to per-name CommandThrottle claims, so that a lookup runs only while its claim
 * is still current. Callers use acquire, then runLookup. runLookup records the claim in a
 * thread-local while the action runs, which lets publish inside that action drop updates that
 * belong to another name or to a claim that has been superseded.
 */
package net.coreprotect.utility;

import java.util.Objects;

import net.coreprotect.command.CommandThrottle;
import net.coreprotect.config.ConfigHandler;

import org.bukkit.command.CommandSender;

public final class LookupThrottle {

    /**
     * Set only for the duration of runLookup, and always cleared in its finally block.
     */
    private static final ThreadLocal<Claim> CURRENT_LOOKUP = new ThreadLocal<>();

    private LookupThrottle() {}

    /**
     * Returns null for a null sender, and also when CommandThrottle refuses the claim.
     */
    public static Claim acquire(CommandSender sender, long cooldownMillis) {
        if (sender == null) {
            return null;
        }

        CommandThrottle.Claim delegate = CommandThrottle.tryAcquire(sender, cooldownMillis);
        return delegate == null ? null : new Claim(sender.getName(), delegate);
    }

    public static Claim acquire(String name, long cooldownMillis) {
        CommandThrottle.Claim delegate = CommandThrottle.tryAcquire(name, cooldownMillis);
        return delegate == null ? null : new Claim(name, delegate);
    }

    public static final class Claim implements AutoCloseable {

        private final String name;
        private final CommandThrottle.Claim delegate;

        private Claim(String name, CommandThrottle.Claim delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        public boolean isCurrent() {
            return delegate.isCurrent();
        }

        /**
         * Does nothing when the claim has been superseded. The finally block clears the
         * thread-local and closes the claim even if the action throws, so a claim is used for at
         * most one lookup.
         */
        public void runLookup(Runnable action) {
            if (!isCurrent()) {
                return;
            }

            CURRENT_LOOKUP.set(this);
            try {
                action.run();
            }
            finally {
                CURRENT_LOOKUP.remove();
                close();
            }
        }

        @Override
        public void close() {
            delegate.close();
        }
    }

    /**
     * Runs an update unless the lookup on this thread belongs to another name or is no longer current.
     */
    public static void publish(String name, Runnable update) {
        // Locks on ConfigHandler.lookupThrottle when it is set, and otherwise on this class. When
        // no lookup is running on the thread, the update always runs.
        synchronized (ConfigHandler.lookupThrottle != null ? ConfigHandler.lookupThrottle : LookupThrottle.class) {
            Claim claim = CURRENT_LOOKUP.get();
            if (claim == null || (Objects.equals(claim.name, name) && claim.isCurrent())) {
                update.run();
            }
        }
    }
}
