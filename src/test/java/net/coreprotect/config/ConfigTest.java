/*
 * Checks what Config.init loads from config.yml in a temp folder. Values that don't parse fall
 * back to defaults. A file named after a world overrides only the keys it holds, and everything
 * else comes from the global file.
 */
package net.coreprotect.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void badValuesFallBackToDefaults(@TempDir Path data) throws Exception {
        // Each value here is invalid for its key, and the assertions below show the value used in
        // its place.
        Files.writeString(data.resolve("config.yml"), String.join("\n", "database-type: oracle", "table-prefix: Bad-Prefix", "postgres-port: many",
                "lookup-rows: lots", "check-updates: maybe", "network-debug: yes", "auto-purge: 1h", "cold-merge: true", "cold-merge-span-days: 40", ""));
        Config.init(data.toFile());
        Config config = Config.getGlobal();
        assertEquals("hp_", config.PREFIX);
        // The fallback prefix also reaches ConfigHandler.prefix.
        assertEquals("hp_", ConfigHandler.prefix);
        assertEquals(5432, config.POSTGRES_PORT);
        assertEquals(8, config.LOOKUP_ROWS);
        // "maybe" and "yes" both end up true.
        assertTrue(config.CHECK_UPDATES);
        assertTrue(config.NETWORK_DEBUG);
        // An auto-purge of 1h gives 0 seconds, and cold merge with a 40-day span gives no policy.
        assertEquals(0L, config.autoPurgeRetentionSeconds());
        assertNull(config.coldChunkMergePolicy());
        assertFalse(config.MYSQL);
        // An unknown database type fails only when databaseType() is asked for.
        assertThrows(IllegalArgumentException.class, config::databaseType);
    }

    @Test
    void worldFilesOverrideOnlyTheirKeys(@TempDir Path data) throws Exception {
        // mariadb sets MYSQL, and 2d becomes 172,800 seconds (2 × 86,400).
        Files.writeString(data.resolve("config.yml"), "database-type: mariadb\nlookup-rows: 12\nauto-purge: 2d\nblock-break: true\n");
        Files.writeString(data.resolve("world_nether.yml"), "block-break: false\n");
        // language.yml is not treated as a world file, so a world with that name gets the global
        // config itself.
        Files.writeString(data.resolve("language.yml"), "NO_PERMISSION: \"x\"\n");
        Config.init(data.toFile());
        Config nether = Config.getConfig(world("world_nether"));
        assertFalse(nether.BLOCK_BREAK);
        // The nether file has no lookup-rows, so the global 12 applies.
        assertEquals(12, Config.lookupRows(world("world_nether")));
        assertTrue(Config.getConfig(world("world")).BLOCK_BREAK);
        assertTrue(Config.getConfig(world("language")) == Config.getGlobal());
        assertTrue(Config.getGlobal().MYSQL);
        assertEquals(172_800L, Config.getGlobal().autoPurgeRetentionSeconds());
    }

    private static World world(String name) {
        // A proxy World whose every method returns the name, which is how Config finds a world's
        // file.
        return (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class}, (proxy, method, args) -> name);
    }
}
