/*
 * Tests logging of WorldEdit edits through a WorldEdit plugin class loaded into a
 * PostgreSQL-backed server (prefix hg3_), plus direct checks of the WorldEditTileData readers. The
 * integration test has carl place a sign, a chest and a spawner through "we set" commands and dave
 * replace all three with air. It waits for the sign, container and block rows, rolls back dave's
 * edits, and reads the restored tile states on the main thread. The second test builds NBT
 * compounds by hand to check how sign text, spawner types and inventories are read and when tile
 * data counts as changed.
 */
package net.coreprotect.worldedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.sk89q.jnbt.ByteTag;
import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.IntTag;
import com.sk89q.jnbt.ListTag;
import com.sk89q.jnbt.StringTag;

import net.coreprotect.TestServer;
import net.coreprotect.model.SignState;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.worldedit.WorldEditStandInPlugin;

/** WorldEdit edits through the stand-in's EditSession and the tile-data reader. */
class WorldEditIntegrationTest {

    /**
     * Shared by both tests; the WorldEdit plugin stays loaded for the whole class.
     */
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        TestServer.dropPrefix("postgresql", "hg3_");
        test = TestServer.start("postgresql", "hg3_");
        // Loaded before plugins are enabled, so the plug-in finds WorldEdit when it enables its
        // hooks.
        test.server.loadStandInPlugin("WorldEdit", WorldEditStandInPlugin.class);
        test.server.enablePlugins();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void editsOfSignChestAndSpawnerAreLoggedAndRolledBack() {
        test.run("op weop");
        test.run("as weop hp status");
        // The status line shows WE with a check mark, so the hook is in place before any edit is
        // made.
        assertTrue(test.awaitMessage(test.server.player("weop"), "WE").contains("WE §a✓"));

        // An underscore in the lines argument becomes a blank line, which is logged as a single
        // space, as the sign row below shows.
        test.run("we set carl world 70 64 70 oak_sign[rotation=4] lines=Hello|World|_|x");
        // Items are given as slot:material:amount: 5 diamonds in slot 0 and 64 stone in slot 3.
        test.run("we set carl world 71 64 71 chest[facing=north] items=0:diamond:5,3:stone:64");
        test.run("we set carl world 72 64 72 spawner mob=zombie");
        // dave's edits replace all three blocks, x 70 to 72, so each tile is logged as removed.
        for (int x = 70; x <= 72; x++) {
            test.run("we set dave world " + x + " 64 " + x + " air");
        }
        assertEquals(List.of("Hello|World| |x"), test.awaitRows(1, "SELECT line_1 || '|' || line_2 || '|' || line_3 || '|' || line_4 FROM hg3_sign WHERE action = 1"));
        // The two stacks give four container rows at x 71 across the two edits.
        assertEquals(4, test.awaitRows(4, "SELECT amount FROM hg3_container WHERE x = 71").size());
        // The data > 0 filter keeps only the spawner rows that carry data: placement (action 1)
        // first, then removal (action 0), in row order.
        assertEquals(List.of("minecraft:spawner:1", "minecraft:spawner:0"), test.awaitRows(2,
                "SELECT m.material || ':' || b.action FROM hg3_block b JOIN hg3_material_map m ON m.id = b.type WHERE b.x = 72 AND b.data > 0 ORDER BY b.rowid"));
        // Waits for all six block rows, three placements and three removals, plus dave's sign
        // removal row, so the rollback sees every write.
        test.awaitRows(6, "SELECT rowid FROM hg3_block WHERE x BETWEEN 70 AND 72");
        test.awaitRows(1, "SELECT rowid FROM hg3_sign WHERE action = 0");

        // Undoes dave's edits of the last hour in all worlds, which puts carl's three blocks back.
        test.run("as weop hp rollback u:dave t:1h r:#global");
        test.awaitMessage(test.server.player("weop"), "Rollback completed");
        World world = test.server.getWorld("world");
        // Block states are read through callOnMain so they are taken on the server's main thread.
        test.server.scheduler().callOnMain(() -> {
            Sign sign = (Sign) world.getBlockAt(70, 64, 70).getState();
            assertEquals("Hello|World| |x", String.join("|", sign.getSide(Side.FRONT).getLine(0), sign.getSide(Side.FRONT).getLine(1),
                    sign.getSide(Side.FRONT).getLine(2), sign.getSide(Side.FRONT).getLine(3)));
            // getContents includes null slots, so the check uses contains rather than exact
            // positions.
            List<ItemStack> items = java.util.Arrays.asList(((Chest) world.getBlockAt(71, 64, 71).getState()).getInventory().getContents());
            assertTrue(items.contains(new ItemStack(Material.DIAMOND, 5)) && items.contains(new ItemStack(Material.STONE, 64)), items.toString());
            assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) world.getBlockAt(72, 64, 72).getState()).getSpawnedType());
            return null;
        });
    }

    @Test
    void readsTileData() {
        // The first line is a JSON component with an extra part, read as the joined text "ab"; the
        // second is plain text and is kept as is.
        CompoundTag front = new CompoundTag(Map.of("messages", new ListTag<>(List.of(new StringTag("{\"text\":\"a\",\"extra\":[{\"text\":\"b\"}]}"), new StringTag("plain"))),
                "color", new StringTag("red"), "has_glowing_text", new ByteTag((byte) 1)));
        SignState sign = WorldEditTileData.readSign(new CompoundTag(Map.of("front_text", front, "is_waxed", new ByteTag((byte) 1))));
        assertEquals("ab", sign.line(0));
        assertEquals("plain", sign.line(1));
        // A line index beyond the four sign lines gives null.
        assertNull(sign.line(4));
        // Front glow comes from the has_glowing_text byte; no back_text compound is given, so back
        // glow is false.
        assertTrue(sign.glowingFront() && !sign.glowingBack() && sign.waxed());
        // A sign with only the old Text1 key is read too.
        SignState legacy = WorldEditTileData.readSign(new CompoundTag(Map.of("Text1", new StringTag("old"))));
        assertEquals("old", legacy.line(0));

        // Modern layout: the entity type sits at SpawnData.entity.id, and a known type gives a
        // positive value.
        CompoundTag zombie = new CompoundTag(Map.of("SpawnData", new CompoundTag(Map.of("entity", new CompoundTag(Map.of("id", new StringTag("minecraft:zombie")))))));
        // An unknown type, like an empty compound, returns the fallback argument, here -7.
        CompoundTag modded = new CompoundTag(Map.of("SpawnData", new CompoundTag(Map.of("id", new StringTag("mod:beast")))));
        assertTrue(WorldEditTileData.readSpawner(zombie, -7) > 0);
        assertEquals(-7, WorldEditTileData.readSpawner(modded, -7));
        assertEquals(-7, WorldEditTileData.readSpawner(new CompoundTag(Map.of()), -7));

        // Slot 2 holds 3 diamonds, slot 300 is out of range and slot 0 has a count of 0; the
        // result has three entries with only index 2 filled.
        CompoundTag chest = new CompoundTag(Map.of("id", new StringTag("minecraft:chest"), "x", new IntTag(1), "Items", new ListTag<>(List.of(
                item(2, "minecraft:diamond", 3), item(300, "minecraft:stone", 1), item(0, "minecraft:stone", 0)))));
        ItemStack[] items = WorldEditTileData.readInventory(chest);
        assertEquals(3, items.length);
        assertEquals(new ItemStack(Material.DIAMOND, 3), items[2]);
        assertNull(items[0]);
        // A single Book tag is read as an inventory whose first entry is that item.
        ItemStack[] book = WorldEditTileData.readInventory(new CompoundTag(Map.of("Book", item(0, "minecraft:writable_book", 1))));
        assertEquals(Material.WRITABLE_BOOK, book[0].getType());
        // A compound with no items gives null rather than an empty array.
        assertNull(WorldEditTileData.readInventory(new CompoundTag(Map.of())));

        // id and coordinates do not count as a change; contents do.
        CompoundTag moved = new CompoundTag(Map.of("id", new StringTag("minecraft:chest"), "x", new IntTag(9), "Items", chest.getValue().get("Items")));
        // The compounds differ only in x, so they do not count as changed; a different diamond
        // count does.
        assertFalse(WorldEditTileData.changed(chest, moved));
        assertTrue(WorldEditTileData.changed(chest, new CompoundTag(Map.of("Items", new ListTag<>(List.of(item(2, "minecraft:diamond", 4)))))));
        // A null second compound does not count as a change.
        assertFalse(WorldEditTileData.changed(chest, null));
    }

    /**
     * Item compound with the Slot, id and count keys that readInventory reads.
     */
    private static CompoundTag item(int slot, String id, int count) {
        return new CompoundTag(Map.of("Slot", new IntTag(slot), "id", new StringTag(id), "count", new IntTag(count)));
    }
}
