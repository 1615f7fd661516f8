/*
 * Checks how DatabaseType.parse maps engine tokens and how TablePrefix builds, validates and
 * quotes table names. Parsing trims and ignores case and accepts aliases. A null token falls back
 * to MySQL only when the boolean is true. SQLite and unknown engines are refused with
 * IllegalArgumentException.
 */
package net.coreprotect.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

    @Test
    void prefixRulesAndQuoting() {
        TablePrefix prefix = TablePrefix.of("hp_");
        assertEquals("hp_block", prefix.table("block"));
        // Only PostgreSQL reads block from a _read table; user stays on its base table there, and
        // MySQL reads block from the base table.
        assertEquals("hp_block_read", prefix.readTable("block", DatabaseType.POSTGRESQL));
        assertEquals("hp_user", prefix.readTable("user", DatabaseType.POSTGRESQL));
        assertEquals("hp_block", prefix.readTable("block", DatabaseType.MYSQL));
        assertEquals("\"hp_user\"", prefix.quotedTable("user", DatabaseType.POSTGRESQL));
        assertEquals("`hp_user`", prefix.quotedTable("user", DatabaseType.MYSQL));
        // Twenty-one characters pass and twenty-two fail. Upper case and a leading digit are
        // refused as well.
        assertTrue(TablePrefix.isValid("a23456789012345678901"));
        assertFalse(TablePrefix.isValid("a234567890123456789012"));
        assertFalse(TablePrefix.isValid("HP_"));
        assertFalse(TablePrefix.isValid("1hp"));
        // Table names with other characters are refused, as are names that aren't known tables.
        assertThrows(IllegalArgumentException.class, () -> prefix.table("block; drop"));
        assertThrows(IllegalArgumentException.class, () -> TablePrefix.validateKnownTable("nosuch"));
    }
}
