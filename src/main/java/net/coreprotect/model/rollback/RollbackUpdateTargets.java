package net.coreprotect.model.rollback;

/**
 * Targets of a rolled_back flag update. Targets 0 and 4 reach the block table, 1 and 3 the
 * container table. A queued update carries the action code {@code ACTION_BASE + target}, e.g. 36 for
 * sign rows.
 */
public final class RollbackUpdateTargets {

    public static final int BLOCK = 0;
    public static final int CONTAINER = 1;
    public static final int ITEM = 2;
    public static final int CONTAINER_INVENTORY = 3;
    public static final int BLOCK_INVENTORY = 4;
    public static final int ENTITY_CONTAINER = 5;
    public static final int SIGN = 6;
    public static final int ACTION_BASE = 30;

    private RollbackUpdateTargets() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean updatesContainerTable(int target) {
        return target == CONTAINER || target == CONTAINER_INVENTORY;
    }

    public static boolean updatesItemTable(int target) {
        return target == ITEM;
    }

    /**
     * Target of a queued update action, or -1 when the action names none.
     */
    public static int fromAction(int action) {
        int target = action - ACTION_BASE;
        return target >= BLOCK && target <= SIGN ? target : -1;
    }
}
