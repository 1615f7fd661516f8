/*
 * Checks BuildVersion ordering and parsing. For the same number, dev comes before rc, and rc
 * before release. Trailing zero parts and +build metadata don't change equality or hash. The
 * database form drops the leading component.
 */
package net.coreprotect.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BuildVersionTest {

    @Test
    void ordersDevBeforeRcBeforeRelease() {
        assertTrue(BuildVersion.parse("1.2-dev3").compareTo(BuildVersion.parse("1.2-rc1")) < 0);
        assertTrue(BuildVersion.parse("1.2-rc1").compareTo(BuildVersion.parse("1.2")) < 0);
        assertTrue(BuildVersion.parse("26.12.5").compareTo(BuildVersion.parse("26.12.6")) < 0);
        assertEquals(BuildVersion.parse("1.2"), BuildVersion.parse("1.2.0+build"));
        assertEquals(BuildVersion.parse("1.2").hashCode(), BuildVersion.parse("1.2.0").hashCode());
    }

    @Test
    void legacyDatabaseFormatAndRejections() {
        assertEquals(List.of(19, 5), BuildVersion.parseDatabaseVersion("2.19.5").components());
        assertEquals(List.of(2, 19, 5), BuildVersion.parse("2.19.5").components());
        // Both 0.9 and a leading letter are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BuildVersion.parse("0.9"));
        assertThrows(IllegalArgumentException.class, () -> BuildVersion.parse("v1"));
    }
}
