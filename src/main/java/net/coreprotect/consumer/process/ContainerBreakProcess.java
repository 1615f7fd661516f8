package net.coreprotect.consumer.process;

import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.QueuePayload;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.logger.ContainerBreakLogger;
import net.coreprotect.utility.HopperTransactionUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Processes a queued container break entry. The container contents are
 * carried as the payload detail and logged via {@link ContainerBreakLogger}
 * within the location's hopper transaction.
 */
class ContainerBreakProcess {

    /**
     * Only Location objects are handled. The container contents come from the payload detail, and
     * a null detail logs nothing.
     */
    static void process(ConsumerWriteBatch batch, int batchCount, int processId, int id, Material type,
                        String user, Object object) {
        if (!(object instanceof Location)) {
            return;
        }

        Location location = (Location) object;
        ItemStack[] container = QueuePayload.detail(Consumer.consumerObjects.get(processId).get(id));
        if (container == null) {
            return;
        }

        // Logging runs under the transaction id for this location, not directly on the calling
        // thread's flow.
        String transactionId = HopperTransactionUtils.getTransactionId(location);
        HopperTransactionUtils.synchronizeTransaction(transactionId, () ->
                ContainerBreakLogger.log(batch, batchCount, user, location, type, container));
    }
}
