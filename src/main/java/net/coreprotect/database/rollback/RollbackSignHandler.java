/*
 * Restores recorded sign text edits during a rollback or restore. Each row holds coordinates at
 * indexes 3 to 5, an action code at index 9 and a SignRollbackChange at index 14. process writes a
 * change back only when the block is still a sign showing the expected text. processSlice runs
 * rows through process, counts successes, and queues database updates for changed rows.
 */
package net.coreprotect.database.rollback;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.consumer.Queue;
import net.coreprotect.model.SignState;
import net.coreprotect.model.rollback.RollbackRowSnapshot;
import net.coreprotect.model.rollback.RollbackUpdateTargets;
import net.coreprotect.model.rollback.SignRollbackChange;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;

public final class RollbackSignHandler extends Queue {

    private RollbackSignHandler() {
    }

    public static boolean process(Block block, Object[] row, int rollbackType) {
        int action = (int) row[9];
        if (action != rollbackType) {
            return false;
        }
        SignRollbackChange change = (SignRollbackChange) row[14];
        if (change.getBefore() == null || !change.allows(block.getType())) {
            return false;
        }
        BlockState state = block.getState();
        if (!(state instanceof Sign)) {
            return false;
        }
        Sign sign = (Sign) state;
        // With rollbackType 0 the sign should currently show the after state and gets the before
        // state back; any other type expects before and writes after.
        SignState expected = rollbackType == 0 ? change.getAfter() : change.getBefore();
        SignState restored = rollbackType == 0 ? change.getBefore() : change.getAfter();
        if (!expected.hasChanges(restored, change.isFront())) {
            return false;
        }
        // Rows whose sign no longer shows the expected text are skipped, so later edits to the
        // same sign are left alone.
        if (!SignState.capture(sign).matchesChanges(expected, restored, change.isFront())) {
            return false;
        }
        restored.applyChanges(sign, expected, change.isFront());
        // update(false, false) neither forces the write nor applies physics; its result decides
        // whether the row counts as changed.
        return sign.update(false, false);
    }

    public static void processChunk(World world, List<Object[]> rows, int rollbackType, String user, RollbackCounters counters) {
        // Long.MAX_VALUE turns off the deadline check, so every row is handled in one call.
        processSlice(world, rows, rollbackType, user, counters, null, Long.MAX_VALUE);
    }

    /**
     * Processes a slice of sign rollback rows.
     *
     * <p>The deadline is only checked after the first row, so each slice processes at least one
     * row. Updates for the rows that were changed are queued even when a later row throws.</p>
     */
    static int processSlice(World world, List<Object[]> rows, int rollbackType, String user, RollbackCounters counters, RollbackRowSnapshot.Builder snapshotBuilder, long deadlineNanos) {
        List<Object[]> updates = new ArrayList<>();
        int processed = 0;
        try {
            for (Object[] row : rows) {
                // The return value counts rows visited, changed or not; with five rows and a
                // deadline already passed after two, it returns 2.
                if (processed > 0 && deadlineNanos != Long.MAX_VALUE && System.nanoTime() >= deadlineNanos) {
                    return processed;
                }
                processed++;
                Block block = world.getBlockAt((int) row[3], (int) row[4], (int) row[5]);
                if (process(block, row, rollbackType)) {
                    counters.addBlocks(1);
                    updates.add(row);
                }
            }
            return processed;
        } finally {
            if (!updates.isEmpty()) {
                // The update is tagged with action ACTION_BASE plus SIGN and the same
                // rollbackType.
                queueRollbackUpdate(user, null, updates, RollbackUpdateTargets.ACTION_BASE + RollbackUpdateTargets.SIGN, rollbackType);
                if (snapshotBuilder != null) {
                    snapshotBuilder.recordRows(RollbackUpdateTargets.SIGN, updates);
                }
            }
        }
    }
}
