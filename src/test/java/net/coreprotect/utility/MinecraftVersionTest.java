package net.coreprotect.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MinecraftVersionTest {

    @Test
    void yearStyleVersionsSortAfterTheOldForm() {
        MinecraftVersion old = MinecraftVersion.parse("1.21.11-R0.1-SNAPSHOT");
        assertTrue(MinecraftVersion.parse("1.21.4").compareTo(old) < 0);
        assertTrue(old.compareTo(MinecraftVersion.parse("26.1")) < 0);
        assertTrue(MinecraftVersion.parse("26.1").compareTo(MinecraftVersion.parse("26.2")) < 0);
        assertTrue(MinecraftVersion.parse("26.4.1").compareTo(MinecraftVersion.parse("26.4")) > 0);
        assertEquals(MinecraftVersion.parse("1.21"), MinecraftVersion.parse("1.21.0"));
        assertEquals(1_021_011, old.toAdapterVersion());
        assertEquals(26_002_000, MinecraftVersion.parse("26.2").toAdapterVersion());
        assertEquals("26.2", MinecraftVersion.fromAdapterVersion(26_002_000).toString());
    }

    @Test
    void unreadableVersionsAreUnknownAndSortFirst() {
        for (String raw : new String[] {null, "", "Paper", "1", "1.21.11.1", "v1.21"}) {
            assertTrue(MinecraftVersion.parse(raw).isUnknown(), raw);
        }
        assertTrue(MinecraftVersion.parse("x").compareTo(MinecraftVersion.parse("1.0")) < 0);
        assertFalse(MinecraftVersion.parse("26.2 beta").isUnknown());
    }
}
