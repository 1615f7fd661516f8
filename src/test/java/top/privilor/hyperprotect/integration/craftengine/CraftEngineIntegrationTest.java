/*
 * Tests the CraftEngine bridge inside a PostgreSQL-backed server (prefix hg2_) started without
 * CraftEngine. The ordered tests depend on one another: the first loads CraftEngine after the
 * plug-in, checks that the bridge hooks in, unhooks on disable and hooks again with a single
 * listener, leaving CraftEngine enabled for the rest. The next tests log custom block and
 * furniture edits, inspect a custom block and roll back furniture and custom blocks. The last test
 * checks the furniture marker format and the PDC metadata wrappers without the server.
 */
package top.privilor.hyperprotect.integration.craftengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.coreprotect.TestServer;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.craftengine.CraftEngineStandInPlugin;

/** The CraftEngine bridge as the started plug-in uses it; CraftEngine is enabled only after the plug-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CraftEngineIntegrationTest {

    /**
     * Material name and action for one x, in insertion order; x is bound as the query parameter.
     */
    private static final String ROWS = "SELECT m.material || ':' || b.action FROM hg2_block b JOIN hg2_material_map m ON m.id = b.type WHERE b.x = ? ORDER BY b.rowid";
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        TestServer.dropPrefix("postgresql", "hg2_");
        test = TestServer.start("postgresql", "hg2_");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Each call uses a fresh player, so awaitMessage matches that player's own status line; it
     * returns the line that mentions CraftEngine.
     */
    private static String status(String player) {
        test.run("op " + player);
        test.run("as " + player + " hp status");
        return test.awaitMessage(test.server.player(player), "CraftEngine");
    }

    @Test
    @Order(1)
    void hooksWhenCraftEngineIsEnabledAndUnhooksWhenDisabled() throws Exception {
        // Before CraftEngine is loaded, status says not installed and the ce command answers that
        // CraftEngine is not enabled.
        assertTrue(status("s1").contains("CraftEngine §7not installed"));
        assertFalse(CraftEngineBridge.isAvailable());
        assertEquals("CraftEngine is not enabled", test.run("ce place alice world 1 64 1 demo:ruby_block"));

        test.server.loadStandInPlugin("CraftEngine", CraftEngineStandInPlugin.class);
        test.server.enablePlugins();
        assertTrue(CraftEngineBridge.isAvailable());
        // The counts in the status line are items, blocks and furniture: 6, 2 and 3.
        assertTrue(status("s2").contains("CraftEngine §a✓§8 (§f6§8/§f2§8/§f3§8)"), "items/blocks/furniture");
        assertTrue(CraftEngineBridge.isCustomBlockId("demo:ruby_block") && CraftEngineBridge.isCustomFurnitureId("demo:chair"));

        // After a disable the bridge reports unavailable, id checks fail and status says not
        // installed again.
        test.run("plugin disable CraftEngine");
        assertFalse(CraftEngineBridge.isAvailable());
        assertFalse(CraftEngineBridge.isCustomBlockId("demo:ruby_block"));
        assertTrue(status("s3").contains("CraftEngine §7not installed"));

        // Hooked again, with one listener: a placement gives one row.
        test.run("plugin enable CraftEngine");
        assertTrue(CraftEngineBridge.isAvailable());
        test.run("ce place alice world 1 64 1 demo:ruby_block");
        test.awaitRows(1, ROWS, 1);
        // The sleep gives a duplicate listener time to write a second row before the exact
        // single-row check.
        Thread.sleep(500L);
        assertEquals(List.of("demo:ruby_block:1"), test.column(ROWS, 1));
    }

    @Test
    @Order(2)
    void customBlocksAndFurnitureEndAsRows() throws Exception {
        // The block carries a state property, which is stored with its row.
        test.run("ce place alice world 10 64 10 demo:ruby_block[lit=true]");
        test.run("ce break alice world 10 64 10");
        test.run("ce furniture place alice world 12 64 12 demo:chair");
        // A placement is logged a tick later, and only if the furniture is still there.
        test.awaitRows(1, ROWS, 12);
        // Hitting the furniture removes it, giving the action 0 row checked below.
        test.run("ce furniture hit alice world 12 64 12");
        assertEquals(List.of("demo:ruby_block:1", "demo:ruby_block:0"), test.awaitRows(2, ROWS, 10));
        assertEquals(List.of("craftengine:furniture:1", "craftengine:furniture:0"), test.awaitRows(2, ROWS, 12));
        // The blockdata entry for the chair is the marker for its id and variant at the block
        // centre, 12.5, 64.0, 12.5, with zero rotation.
        String marker = CraftEngineFurnitureData.encode("demo:chair", "ground", 12.5, 64.0, 12.5, 0f, 0f);
        assertEquals(List.of(marker), test.column("SELECT data FROM hg2_blockdata_map WHERE data = ?", marker));
        // The custom block's full state string is stored as block data.
        assertEquals(1, test.column("SELECT data FROM hg2_blockdata_map WHERE data = ?", "demo:ruby_block[lit=true]").size());
    }

    @Test
    @Order(3)
    void inspectingACustomBlockShowsItsHistory() {
        test.run("ce place alice world 14 64 14 demo:ruby_block");
        test.awaitRows(1, ROWS, 14);
        test.run("op inspector");
        test.run("as inspector hp inspect");
        var inspector = test.server.player("inspector");
        // The interaction runs on the main thread; a false result means the event was cancelled by
        // the inspector.
        boolean handled = test.server.scheduler().callOnMain(() -> CraftEngineStandInPlugin.interactBlock(inspector,
                inspector.getWorld().getBlockAt(14, 64, 14), CustomBlockInteractEvent.Action.LEFT_CLICK));
        assertFalse(handled, "the inspector cancels the click");
        assertTrue(test.awaitMessage(inspector, "placed").contains("alice"));
    }

    @Test
    @Order(4)
    void rollbackRestoresAndRemovesFurniture() {
        test.run("op undoer");
        // Two placements and then a break of the chair give three rows at x 30 and x 32.
        test.run("ce furniture place placer world 30 64 30 demo:chair");
        test.run("ce furniture place placer world 32 64 32 demo:cabinet");
        test.awaitRows(2, "SELECT rowid FROM hg2_block WHERE x IN (30, 32)");
        test.run("ce furniture break breaker world 30 64 30");
        test.awaitRows(3, "SELECT rowid FROM hg2_block WHERE x IN (30, 32)");
        Location chair = new Location(test.server.getWorld("world"), 30, 64, 30);
        Location cabinet = new Location(test.server.getWorld("world"), 32, 64, 32);
        assertNull(furnitureAt(chair));

        // Undoing breaker's actions puts the chair back.
        test.run("as undoer hp rollback u:breaker t:1h r:#global");
        test.awaitMessage(test.server.player("undoer"), "Rollback completed");
        assertEquals("demo:chair", furnitureAt(chair));
        // Messages are cleared before each rollback, so awaitMessage sees the new completion line
        // and not the previous one.
        test.server.player("undoer").messages().clear();
        // Undoing placer's actions removes the cabinet.
        test.run("as undoer hp rollback u:placer t:1h r:#global");
        test.awaitMessage(test.server.player("undoer"), "Rollback completed");
        assertNull(furnitureAt(cabinet));

        // Custom blocks go back through the bridge, so CraftEngine knows them again.
        test.run("ce place cplacer world 34 64 34 demo:ruby_block[lit=true]");
        test.awaitRows(1, "SELECT rowid FROM hg2_block WHERE x = 34");
        test.run("ce break cbreaker world 34 64 34");
        test.awaitRows(2, "SELECT rowid FROM hg2_block WHERE x = 34");
        test.server.player("undoer").messages().clear();
        test.run("as undoer hp rollback u:cbreaker t:1h r:#global");
        test.awaitMessage(test.server.player("undoer"), "Rollback completed");
        Block block = test.server.getWorld("world").getBlockAt(34, 64, 34);
        // The restored block is known to CraftEngine again with its lit=true state.
        assertEquals("demo:ruby_block[lit=true]", test.server.scheduler().callOnMain(() -> CraftEngineBridge.getCustomBlockStateString(block)));
        test.server.player("undoer").messages().clear();
        test.run("as undoer hp rollback u:cplacer t:1h r:#global");
        test.awaitMessage(test.server.player("undoer"), "Rollback completed");
        // Undoing cplacer's placement leaves no custom block at that position.
        assertFalse(test.server.scheduler().callOnMain(() -> CraftEngineBridge.isCustomBlock(block)));
    }

    /**
     * Looks furniture up on the main thread and returns its id, or null when none is there.
     */
    private static String furnitureAt(Location location) {
        return test.server.scheduler().callOnMain(() -> {
            var furniture = CraftEngineStandInPlugin.furnitureAt(location);
            return furniture == null ? null : furniture.id().asString();
        });
    }

    @Test
    void furnitureMarkerFormat() {
        // Traced: the id is lowercased and stored in Base64 without padding, a null variant gives
        // an empty field, and the numbers follow as double and float strings; extractId reads the
        // id back.
        String marker = CraftEngineFurnitureData.encode("Demo:Chair", null, -1.5, 64.0, 2.25, 90f, -10f);
        assertEquals("craftengine:furniture[ZGVtbzpjaGFpcg||-1.5|64.0|2.25|90.0|-10.0]", marker);
        assertEquals(new CraftEngineFurnitureData.ParsedFurniture("demo:chair", "", -1.5, 64.0, 2.25, 90f, -10f), CraftEngineFurnitureData.parse(marker));
        assertEquals("demo:chair", CraftEngineFurnitureData.extractId(marker));
        // The standard Base64 alphabet is read too; malformed markers give null.
        assertEquals("???", CraftEngineFurnitureData.extractId("craftengine:furniture[Pz8/|x|0|0|0|0|0]"));
        // Four numbers where five are needed, a NaN coordinate or an empty id field each make
        // parse return null.
        assertNull(CraftEngineFurnitureData.parse("craftengine:furniture[ZGVtbzpjaGFpcg||1|2|3|4]"));
        assertNull(CraftEngineFurnitureData.parse("craftengine:furniture[ZGVtbzpjaGFpcg||NaN|2|3|4|5]"));
        assertNull(CraftEngineFurnitureData.parse("craftengine:furniture[|x|1|2|3|4|5]"));
        // Empty brackets are not recognised as a marker.
        assertFalse(CraftEngineFurnitureData.isFurnitureMarker("craftengine:furniture[]"));

        byte[] pdc = {1, 2, 3};
        // The PDC bytes are wrapped as a one-element list holding a map under META_PDC_KEY.
        List<Object> meta = CraftEngineFurnitureData.wrapPdcMeta(pdc);
        assertEquals(List.of(Map.of(CraftEngineFurnitureData.META_PDC_KEY, pdc)), meta);
        // extractPdcMeta still finds metadata when the list also holds a non-map entry and an
        // entry with empty bytes.
        assertNotNull(CraftEngineFurnitureData.extractPdcMeta(List.of("x", Map.of(CraftEngineFurnitureData.META_PDC_KEY, new byte[0]), meta.get(0))));
        // Empty PDC bytes give null instead of a wrapper.
        assertNull(CraftEngineFurnitureData.wrapPdcMeta(new byte[0]));
    }
}
