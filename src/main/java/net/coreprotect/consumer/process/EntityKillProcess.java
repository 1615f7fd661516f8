/*
 * Checks that a queued kill entry has a location source and an EntityType, takes the entity's data
 * list from the payload detail, and hands all three to the kill logger. Any missing piece drops
 * the entry without logging.
 */
package net.coreprotect.consumer.process;

import java.util.List;

import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.QueuePayload;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.logger.EntityKillLogger;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EntityType;

/**
 * Processes a queued entity kill entry. Two payload shapes are accepted:
 *
 * <ul>
 *   <li>{@code Object[] { Location, EntityType, ... }}</li>
 *   <li>{@code Object[] { BlockState, EntityType, ... }}</li>
 * </ul>
 */
class EntityKillProcess {

    static void process(ConsumerWriteBatch batch, ConsumerWriteBatch entities,
                        ConsumerWriteBatch killLinks, int batchCount, int processId, int id, Object object,
                        String user) {
        if (!(object instanceof Object[])) {
            return;
        }

        Object[] values = (Object[]) object;
        // At least two elements are needed, and the second must be an EntityType.
        if (values.length <= 1 || !(values[1] instanceof EntityType)) {
            return;
        }

        Location location = getLocation(values[0]);
        if (location == null) {
            return;
        }

        EntityType type = (EntityType) values[1];

        List<Object> objectList = QueuePayload.detail(Consumer.consumerObjects.get(processId).get(id));
        if (objectList == null) {
            return;
        }

        EntityKillLogger.log(batch, entities, killLinks, batchCount, user,
                location, objectList, type);
    }

    /**
     * A Location is cloned so the logger works on its own copy. A BlockState becomes a Location at
     * its block coordinates with zero yaw and pitch, and anything else gives null.
     */
    static Location getLocation(Object value) {
        if (value instanceof Location) {
            return ((Location) value).clone();
        }
        if (!(value instanceof BlockState)) {
            return null;
        }
        BlockState block = (BlockState) value;
        return new Location(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }
}
