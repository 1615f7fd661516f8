package net.coreprotect.database.rollback;

/**
 * Receives the reason a rollback or restore was aborted ({@link WorldBatch}); the world name is
 * null when no single world caused it.
 */
@FunctionalInterface
public interface RollbackDiagnostics {

    void report(String reason, String worldName, Throwable failure);
}
