package net.coreprotect.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatabaseTypeAndPrefixTest {

    @Test
    void parsesEngineTokensAndRefusesRemovedOnes() {
        assertEquals(DatabaseType.POSTGRESQL, DatabaseType.parse(" PG ", false));
        assertEquals(DatabaseType.MYSQL, DatabaseType.parse("MariaDB", false));
        assertEquals(DatabaseType.POSTGRESQL_TIMESCALEDB, DatabaseType.parse("tsdb", false));
        assertEquals(DatabaseType.MYSQL, DatabaseType.parse(null, true));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DatabaseType.parse(null, false)).getMessage().contains("SQLite"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DatabaseType.parse("sqlite", false)).getMessage().contains("removed"));
        assertThrows(IllegalArgumentException.class, () -> DatabaseType.parse("oracle", false));
    }
}
