package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.coreprotect.TestServer;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.junit.jupiter.api.Test;

/** The write path on PostgreSQL (binary COPY), with a queue of 8,192 records and no disk spill. */
class WritePathPostgresTest extends WritePathTest {

    @Override
    String engine() {
        return "postgresql";
    }

    @Override
    String prefix() {
        return "hb1_";
    }

    @Override
    String[] badConnection() {
        // The local cluster trusts every password, so the host is made unreachable instead.
        return new String[] { "postgres-port", "1" };
    }

    @Override
    Map<String, String> settings() {
        return Map.of("  queue", "4m", "  disk-spill", "off");
    }

    @Test
    void aFullQueueDropsMachineRecordsKeepsPlayersThenRefuses() throws Exception {
        BoundedDiskSpillQueue queue = Consumer.getIngestQueue();
        int capacity = queue.maxInMemoryCapacity();
        BlockState filler = world().getBlockAt(80, 64, 80).getState();
        test.run("hp consumer pause");
        try {
            while (queue.totalPendingCount() < capacity) {
                Queue.queueBlockBreak("filler", filler, Material.STONE, null, 0);
            }
            Queue.queueBlockBreak("#fire", world().getBlockAt(81, 64, 80).getState(), Material.STONE, null, 0);
            assertEquals(1L, queue.droppedMachineCount());
            Queue.queueBlockBreak("late", world().getBlockAt(82, 64, 80).getState(), Material.STONE, null, 0);
            while (queue.totalPendingCount() < 2L * capacity) {
                Queue.queueBlockBreak("filler", filler, Material.STONE, null, 0);
            }
            Queue.queueBlockBreak("refused", world().getBlockAt(83, 64, 80).getState(), Material.STONE, null, 0);
            assertEquals(2L * capacity, queue.totalPendingCount());
            // The status command of a player is itself refused by the full queue; the memory figures show.
            test.run("op olga");
            test.run("as olga hp status");
            String status = plain(List.of(test.awaitMessage(test.server.player("olga"), "dropped")));
            assertTrue(status.contains(String.format(Locale.US, "%,d/%,d", 2L * capacity, capacity)) && status.contains("1 dropped"), status);
        }
        finally {
            test.run("hp consumer resume");
        }
        assertEquals(List.of("late|world|82|64|80|minecraft:stone|0"), blockRows(1, 82));
        TestServer.await(() -> queue.totalPendingCount() == 0 && Consumer.getConsumerSize(0) + Consumer.getConsumerSize(1) == 0, "the queue to drain");
        assertEquals(0, rowCount(81) + rowCount(83));
    }
}
