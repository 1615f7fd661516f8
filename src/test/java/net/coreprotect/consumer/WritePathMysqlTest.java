/*
 * Adds a MySQL-only check to the shared write-path tests. After a logged break, Database.open runs
 * again inside a consumer reload. The test then counts the prefixed tables and the version and
 * lock rows, and checks that a second break is stored beside the first.
 */
package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.coreprotect.database.Database;

import org.junit.jupiter.api.Test;

/** The write path on MariaDB, where the plug-in's own DDL makes the tables. */
class WritePathMysqlTest extends WritePathTest {

    @Override
    String engine() {
        return "mysql";
    }

    @Override
    String prefix() {
        return "hb2_";
    }

    @Test
    void reopeningKeepsTheSchemaAndItsRows() throws Exception {
        test.run("setblock world 70 64 70 stone");
        test.run("break alice world 70 64 70");
        blockRows(1, 70);
        // Open runs between beginDatabaseReload and endDatabaseReload, and finally ends the reload
        // even if open fails.
        Consumer.beginDatabaseReload();
        try {
            assertTrue(Database.open());
        }
        finally {
            Consumer.endDatabaseReload();
        }
        String p = prefix();
        // Underscores are escaped because LIKE treats _ as any one character, so only names
        // starting with the literal prefix match.
        List<Object> tables = test.column("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ?",
                p.replace("_", "\\_") + "%");
        // The 25 tables TablePrefix knows, each once.
        assertEquals(25, tables.size(), tables.toString());
        // The reopen added no second version row or lock row.
        assertEquals(1, test.column("SELECT rowid FROM " + p + "version").size());
        assertEquals(1, test.column("SELECT rowid FROM " + p + "database_lock").size());
        test.run("setblock world 70 64 70 stone");
        test.run("break alice world 70 64 70");
        assertEquals(List.of("alice|world|70|64|70|minecraft:stone|0", "alice|world|70|64|70|minecraft:stone|0"), blockRows(2, 70));
    }
}
