package net.coreprotect.database;

/**
 * What a write batch hands back from {@link ConsumerWriteBatch#entitySpawnUpdates()}. No caller
 * reads anything from it yet.
 */
public final class ConsumerEntitySpawnUpdates {
}
