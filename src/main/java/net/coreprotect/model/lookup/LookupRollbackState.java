package net.coreprotect.model.lookup;

/**
 * Rollback-state filter for paged standard lookups.
 */
public enum LookupRollbackState {
    ANY,
    ROLLED_BACK,
    NOT_ROLLED_BACK
}
