package net.coreprotect.consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.coreprotect.consumer.process.Process;
import net.coreprotect.model.SignState;
import net.coreprotect.model.rollback.RollbackUpdateTargets;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Producer side of the consumer: each call builds one {@link ConsumerRecord} and offers it to
 * the ingest queue. {@code data[0]} is the event time in epoch seconds, {@code data[1]} the action
 * code of {@link Process}; the other data slots hold scalars so that a record can spill to disk.
 * Under overload a machine actor's record ({@code #fire}) may be dropped, and a record refused
 * by an exhausted queue is lost (the queue reports it).
 */
public class Queue {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected Queue() {
    }

    /**
     * Removes control characters (line breaks become spaces), trims, and cuts the text to
     * {@code maxLength} characters without splitting a surrogate pair. Null stays null.
     */
    public static String sanitizeTextForStorage(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        StringBuilder clean = new StringBuilder(Math.min(text.length(), maxLength + 1));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') {
                clean.append(' ');
            }
            else if (!Character.isISOControl(c)) {
                clean.append(c);
            }
        }
        String result = clean.toString().trim();
        if (result.length() > maxLength) {
            int end = maxLength > 0 && Character.isHighSurrogate(result.charAt(maxLength - 1)) ? maxLength - 1 : Math.max(0, maxLength);
            result = result.substring(0, end);
        }
        return result;
    }

    public static void queueBlockBreak(String user, BlockState block, Material type, String blockData, int data) {
        queue(user, null, new Object[] { time(), Process.BLOCK_BREAK, type, data, null, 0, blockData }, block);
    }

    /**
     * {@code blockType} is the type at the position when queued; a non-null {@code forceType}
     * replaces it as the placed type, {@code forceData} gives the data value (-1 unknown) and
     * {@code forced} 1 stores type and data as given.
     */
    public static void queueBlockPlace(String user, BlockState blockLocation, Material blockType, BlockState replaced,
            Material forceType, int forceData, int forced, String blockData) {
        Material type = forceType != null ? forceType : blockType;
        Material replaceType = replaced == null ? null : replaced.getType();
        String replacedData = replaced == null || replaced.getBlockData() == null ? null : replaced.getBlockData().getAsString();
        queue(user, null, new Object[] { time(), Process.BLOCK_PLACE, type, forceData, replaceType, 0, forced, blockData, replacedData },
                blockLocation);
    }

    public static void queueContainerBreak(String user, Location location, Material type, ItemStack[] contents) {
        queue(user, null, new Object[] { time(), Process.CONTAINER_BREAK, type }, new QueuePayload(location.clone(), contents));
    }

    /**
     * Logs the difference between two snapshots of a container. {@code owner} is not stored.
     */
    public static void queueSpecifiedContainerTransaction(String user, Location location, Material type, Object owner,
            ItemStack[] before, ItemStack[] after) {
        queue(user, null, new Object[] { time(), Process.CONTAINER_TRANSACTION, type },
                new QueuePayload(location.clone(), new Object[] { before, after }));
    }

    /**
     * An item row at {@code time} (epoch seconds) with the given item action (6 thrown, 7 shot, or
     * a craft/trade type); {@code offset} is kept in the record.
     */
    public static void queuePendingItems(String user, Location location, int time, int offset, int action, ItemStack item) {
        queue(user, null, new Object[] { time, Process.ITEM_TRANSACTION, action, offset }, new QueuePayload(location.clone(), item.clone()));
    }

    public static void queuePlayerInteraction(String user, Location location, Material type, String blockData) {
        queue(user, null, new Object[] { time(), Process.PLAYER_INTERACTION, type, blockData }, location.clone());
    }

    public static void queuePlayerCommand(Player player, String message, long time) {
        queue(player.getName(), player.getUniqueId().toString(), new Object[] { (int) time, Process.PLAYER_COMMAND, message },
                player.getLocation());
    }

    /**
     * Action 1 login, 0 logout.
     */
    public static void queuePlayerSession(Player player, int action) {
        queue(player.getName(), player.getUniqueId().toString(), new Object[] { time(), Process.PLAYER_SESSION, action },
                player.getLocation());
    }

    /**
     * {@code lines}: front lines 1-4 then back lines 5-8; {@code front} names the edited face.
     */
    public static void queueSignText(String user, Location location, int action, int color, int colorSecondary, int data,
            boolean waxed, boolean front, String[] lines) {
        queue(user, null, new Object[] { time(), Process.SIGN_TEXT, action, color, colorSecondary, data, waxed ? 1 : 0, front ? 0 : 1,
                lines.clone() }, location.clone());
    }

    /** A sign row of the front face with the state's lines (null as empty), colours, glow and wax. */
    public static void queueSignText(String user, Location location, int action, SignState sign) {
        String[] lines = new String[8];
        for (int index = 0; index < lines.length; index++) {
            lines[index] = sign.line(index) == null ? "" : sign.line(index);
        }
        int glowing = (sign.glowingFront() ? 1 : 0) | (sign.glowingBack() ? 2 : 0);
        queueSignText(user, location, action, sign.colorFront(), sign.colorBack(), glowing, sign.waxed(), true, lines);
    }

    /**
     * A removed sign: its text as found (action 2, read by a rollback only as the state before), then
     * a blank row, so a rollback puts the text back.
     */
    public static void queueSignRemoval(String user, Location location, SignState found) {
        queueSignText(user, location, 2, found);
        queueSignText(user, location, 0, 0, 0, 0, false, true, new String[8]);
    }

    /**
     * {@code entityData} is stored in the entity table; a UUID in it links the kill to the
     * entity's spawn record.
     */
    public static void queueEntityKill(String user, Location location, List<Object> entityData, EntityType type) {
        queue(user, null, new Object[] { time(), Process.ENTITY_KILL }, new QueuePayload(new Object[] { location.clone(), type }, entityData));
    }

    /**
     * A block row with action 13 at {@code location} and the entity's entity_spawn row, which is
     * tracked from then on.
     */
    public static void queueEntitySpawn(String user, Location location, EntityType type, UUID uuid) {
        queue(user, null, new Object[] { time(), Process.ENTITY_SPAWN, type.name(), uuid.toString() }, location.clone());
    }

    /**
     * Moves the tracked entity's entity_spawn row {@code rowId} to {@code location}.
     */
    public static void queueEntitySpawnCheckpoint(int rowId, Location location) {
        queue(null, null, new Object[] { time(), Process.ENTITY_SPAWN_CHECKPOINT, rowId }, location.clone());
    }

    /**
     * Queues rolled_back flag updates for rollback rows (row[0] rowid, row[1] event time):
     * {@code action} is {@link RollbackUpdateTargets#ACTION_BASE} plus the target, rollback type 0
     * marks the rows rolled back and 1 (restore) clears the mark.
     */
    protected static void queueRollbackUpdate(String user, Location location, List<Object[]> rows, int action, int rollbackType) {
        int target = RollbackUpdateTargets.fromAction(action);
        RollbackUpdateQueue updates = Consumer.getRollbackUpdateQueue();
        if (target < 0 || rows == null) {
            return;
        }
        Map<Long, List<Long>> byTime = new LinkedHashMap<>();
        for (Object[] row : rows) {
            if (row != null && row.length > 1 && row[0] instanceof Number rowId && row[1] instanceof Number time) {
                byTime.computeIfAbsent(time.longValue(), key -> new ArrayList<>()).add(rowId.longValue());
            }
        }
        int rolledBack = rollbackType == 0 ? 1 : 0;
        for (Map.Entry<Long, List<Long>> entry : byTime.entrySet()) {
            updates.enqueue(new RollbackUpdateEntry(target, action, entry.getValue(), rolledBack, entry.getKey()));
        }
    }

    private static int time() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static void queue(String user, String uuid, Object[] data, Object object) {
        BoundedDiskSpillQueue ingest = Consumer.getIngestQueue();
        if (ingest == null) {
            return;
        }
        ConsumerRecord record = new ConsumerRecord(NEXT_ID.getAndIncrement() & Integer.MAX_VALUE, data, new String[] { user, uuid }, object);
        // The token is drawn now so that copies made later by withObject share it.
        record.storageToken();
        try {
            ingest.offer(record, false, false);
        }
        catch (IllegalStateException overloaded) {
            // Refused: memory and disk budgets are exhausted; the queue has reported it.
        }
    }
}
