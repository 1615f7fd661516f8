/*
 * Starts one server with the plug-in on PostgreSQL under the hc1_ prefix and checks, listener by
 * listener, which rows each in-game action produces. Each test runs commands or fires Bukkit
 * events on the main thread. It then waits for rows in the block, container, item, command or
 * entity_spawn tables, joined to the user, material and entity map tables. Tests use distinct
 * coordinates and player names, so they share one database without reading each other's rows.
 * Three small StandInEntity subclasses at the end give the armor stand, minecart and arrow types
 * some events require.
 */
package net.coreprotect.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Inventory;
import org.bukkit.block.Furnace;
import org.bukkit.projectiles.ProjectileSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.papermc.paper.event.player.PlayerFlowerPotManipulateEvent;
import net.coreprotect.TestServer;
import standin.server.StandInEntity;
import standin.server.StandInPlayer;

/** Each logging listener's job, fired through the stand-in server, and the rules they rest on. */
class ListenerJobsTest {

    private static TestServer test;
    private static StandInPlayer alice;

    @BeforeAll
    static void start() throws Exception {
        // Dropping tables left under hc1_ by an earlier run means waits and counts only see this
        // run's rows.
        TestServer.dropPrefix("postgresql", "hc1_");
        test = TestServer.start("postgresql", "hc1_");
        test.run("op alice");
        alice = test.server.player("alice");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    private static void fire(Event event) {
        // Listeners run on the main thread, and the call returns only after that task has run.
        test.server.scheduler().callOnMain(() -> {
            Bukkit.getPluginManager().callEvent(event);
            return null;
        });
    }

    private static Block block(int x, int z) {
        return test.server.getWorld("world").getBlockAt(x, 64, z);
    }

    /**
     * Changes only the snapshot from getState, not the world, so events can be given the block's
     * after state.
     */
    private static BlockState changed(Block block, String data) {
        BlockState state = block.getState();
        state.setBlockData(Bukkit.createBlockData(data));
        return state;
    }

    /** "user material action" of the block rows at x 64 z, oldest first, once {@code count} are there. */
    private static List<Object> blockRows(int count, int x, int z) {
        // y is fixed at 64, the height block() uses. Ordering by rowid makes the list follow write
        // order.
        return test.awaitRows(count, "SELECT u.\"user\" || ' ' || m.material || ' ' || b.action FROM hc1_block b JOIN hc1_user u ON u.rowid = b.\"user\" "
                + "JOIN hc1_material_map m ON m.id = b.type WHERE b.x = ? AND b.y = 64 AND b.z = ? ORDER BY b.rowid", x, z);
    }

    /** "user material amount action" of the container (or item) rows at x 64 z. */
    private static List<Object> itemRows(String table, int count, int x, int z) {
        // The table argument is concatenated into the SQL, so only the fixed names these tests
        // pass go in.
        return test.awaitRows(count, "SELECT u.\"user\" || ' ' || m.material || ' ' || c.amount || ' ' || c.action FROM hc1_" + table + " c JOIN hc1_user u ON u.rowid = c.\"user\" "
                + "JOIN hc1_material_map m ON m.id = c.type WHERE c.x = ? AND c.y = 64 AND c.z = ? ORDER BY c.rowid", x, z);
    }

    @Test
    void playerBreaksContainersAndKills() {
        test.run("setblock world 1 64 1 stone");
        test.run("break alice world 1 64 1");
        assertEquals(List.of("alice minecraft:stone 0"), blockRows(1, 1, 1));

        test.run("setblock world 2 64 2 chest");
        // Four rows are expected in order, each stack first with action 1 and then 0. The dirt's 0
        // comes from the break, since no command empties slot 1.
        test.run("container alice world 2 64 2 0 diamond 5");
        test.run("container alice world 2 64 2 0 air");
        test.run("container alice world 2 64 2 1 dirt 3");
        test.run("break alice world 2 64 2");
        assertEquals(List.of("alice minecraft:diamond 5 1", "alice minecraft:diamond 5 0", "alice minecraft:dirt 3 1", "alice minecraft:dirt 3 0"),
                itemRows("container", 4, 2, 2));

        test.run("kill alice zombie world 3 64 3");
        // Kill rows sit in the block table, but their type points into the entity map, hence the
        // different join.
        assertEquals(List.of("alice zombie 3"), test.awaitRows(1, "SELECT u.\"user\" || ' ' || e.entity || ' ' || b.action FROM hc1_block b JOIN hc1_user u ON u.rowid = b.\"user\" "
                + "JOIN hc1_entity_map e ON e.id = b.type WHERE b.x = 3 AND b.z = 3"));
    }

    @Test
    void fireIsTracedToThePlayerWhoLitIt() {
        // The block is set to fire by hand after alice's ignite, so the spread to 11 has a burning
        // source at 10.
        fire(new BlockIgniteEvent(block(10, 10), IgniteCause.FLINT_AND_STEEL, alice));
        block(10, 10).setType(Material.FIRE);
        // Lava with nothing burnable around lights nothing (fired first: the rows below show it was passed).
        fire(new BlockIgniteEvent(block(12, 10), IgniteCause.LAVA, (org.bukkit.entity.Entity) null, block(40, 40)));
        fire(new BlockIgniteEvent(block(11, 10), IgniteCause.SPREAD, block(10, 10)));
        // Fire spreading from fire alice lit is logged under her name too.
        assertEquals(List.of("alice minecraft:fire 1"), blockRows(1, 10, 10));
        assertEquals(List.of("alice minecraft:fire 1"), blockRows(1, 11, 10));
        assertTrue(blockRows(0, 12, 10).isEmpty());
    }

    @Test
    void machinesAndNatureActUnderTheirOwnNames() {
        block(20, 20).setType(Material.CAULDRON);
        // Natural filling with no entity is logged under #rain as two rows: the cauldron with
        // action 0, then the water cauldron with 1.
        fire(new CauldronLevelChangeEvent(block(20, 20), null, CauldronLevelChangeEvent.ChangeReason.NATURAL_FILL, changed(block(20, 20), "minecraft:water_cauldron[level=1]")));
        assertEquals(List.of("#rain minecraft:cauldron 0", "#rain minecraft:water_cauldron 1"), blockRows(2, 20, 20));

        block(21, 20).setType(Material.WATER);
        fire(new SpongeAbsorbEvent(block(22, 20), List.of(changed(block(21, 20), "minecraft:air"))));
        assertEquals(List.of("#sponge minecraft:water 0"), blockRows(1, 21, 20));

        // A portal lit by alice is logged under her name with action 1.
        fire(new PortalCreateEvent(List.of(changed(block(23, 20), "minecraft:nether_portal")), block(23, 20).getWorld(), alice, PortalCreateEvent.CreateReason.FIRE));
        assertEquals(List.of("alice minecraft:nether_portal 1"), blockRows(1, 23, 20));

        block(24, 20).setType(Material.TNT);
        // Priming TNT logs the TNT block under the player who primed it, with action 0.
        fire(new TNTPrimeEvent(block(24, 20), TNTPrimeEvent.PrimeCause.PLAYER, alice, null));
        assertEquals(List.of("alice minecraft:tnt 0"), blockRows(1, 24, 20));

        block(25, 20).setType(Material.FURNACE);
        Inventory furnace = ((Furnace) block(25, 20).getState()).getInventory();
        furnace.setItem(1, new ItemStack(Material.COAL, 4));
        // The event and the fuel drop from 4 to 3 coal run in one main-thread task, so the slot
        // change is in place when that task ends. It is logged as one coal under #furnace with
        // action 0.
        test.server.scheduler().callOnMain(() -> {
            Bukkit.getPluginManager().callEvent(new FurnaceBurnEvent(block(25, 20), new ItemStack(Material.COAL), 1600));
            furnace.setItem(1, new ItemStack(Material.COAL, 3));
            return null;
        });
        assertEquals(List.of("#furnace minecraft:coal 1 0"), itemRows("container", 1, 25, 20));
    }

    @Test
    void playerChangesBlocksByHand() {
        block(30, 30).setType(Material.FLOWER_POT);
        // The pot is changed in the same task as the event, after listeners have returned. Two
        // rows are expected: the empty pot with action 0 and the potted poppy with 1.
        test.server.scheduler().callOnMain(() -> {
            Bukkit.getPluginManager().callEvent(new PlayerFlowerPotManipulateEvent(alice, block(30, 30), new ItemStack(Material.POPPY), true));
            block(30, 30).setType(Material.POTTED_POPPY);
            return null;
        });
        assertEquals(List.of("alice minecraft:flower_pot 0", "alice minecraft:potted_poppy 1"), blockRows(2, 30, 30));

        block(31, 30).setType(Material.CAKE);
        alice.setFoodLevel(10);
        // The click, the food rise from 10 to 12 and the first bite all run in one task. The bite
        // is expected as two cake rows under alice, with actions 0 then 1.
        test.server.scheduler().callOnMain(() -> {
            test.run("click alice world 31 64 30");
            Bukkit.getPluginManager().callEvent(new FoodLevelChangeEvent(alice, 12, null));
            block(31, 30).setBlockData(Bukkit.createBlockData("minecraft:cake[bites=1]"));
            return null;
        });
        assertEquals(List.of("alice minecraft:cake 0", "alice minecraft:cake 1"), blockRows(2, 31, 30));

        block(32, 30).setBlockData(Bukkit.createBlockData("minecraft:sweet_berry_bush[age=3]"));
        test.server.scheduler().callOnMain(() -> {
            // Harvesting drops the bush from age 3 to 1, which is expected as a single bush row
            // with action 1.
            Bukkit.getPluginManager().callEvent(new PlayerHarvestBlockEvent(alice, block(32, 30), EquipmentSlot.HAND, List.of(new ItemStack(Material.SWEET_BERRIES, 2))));
            block(32, 30).setBlockData(Bukkit.createBlockData("minecraft:sweet_berry_bush[age=1]"));
            return null;
        });
        assertEquals(List.of("alice minecraft:sweet_berry_bush 1"), blockRows(1, 32, 30));

        Stand stand = new Stand(block(33, 30).getLocation());
        // Putting a diamond on the stand's head is expected as one container row at the stand's
        // block, with amount 1 and action 1.
        fire(new PlayerArmorStandManipulateEvent(alice, stand, new ItemStack(Material.DIAMOND), new ItemStack(Material.AIR), EquipmentSlot.HEAD, EquipmentSlot.HAND));
        assertEquals(List.of("alice minecraft:diamond 1 1"), itemRows("container", 1, 33, 30));
    }

    @Test
    void commandsAreLoggedWithPasswordsRedacted() {
        test.run("as alice me waves");
        // The stored message keeps the command and replaces everything after it with <redacted>.
        test.run("as alice minecraft:login hunter2 hunter2");
        assertEquals(List.of("/me waves", "/minecraft:login <redacted>"), test.awaitRows(2, "SELECT c.message FROM hc1_command c JOIN hc1_user u ON u.rowid = c.\"user\" WHERE u.\"user\" = 'alice' ORDER BY c.rowid"));
    }

    @Test
    void arrowsShotAndPickedUp() {
        alice.teleport(block(40, 40).getLocation());
        Shot arrow = new Shot(block(40, 40).getLocation());
        // Shot keeps this shooter for getShooter, which the events can read.
        arrow.setShooter(alice);
        fire(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, 1.0F, true));
        fire(new ProjectileLaunchEvent(arrow));
        // The arrow is moved before the pickup, so the pickup row lands at 41 with action 3 and
        // the shot row stays at 40 with action 7.
        arrow.teleport(block(41, 40).getLocation());
        fire(new PlayerPickupArrowEvent(alice, null, arrow));
        assertEquals(List.of("alice minecraft:arrow 1 7"), itemRows("item", 1, 40, 40));
        assertEquals(List.of("alice minecraft:arrow 1 3"), itemRows("item", 1, 41, 40));
    }

    @Test
    void aTrackedVehicleMovesItsSpawnRow() {
        Cart cart = new Cart(block(50, 50).getLocation());
        // Placing the cart should write a spawn row. Its rowid is looked up by the cart's UUID,
        // origin x 50, entity minecart and action 13.
        fire(new EntityPlaceEvent(cart, alice, block(50, 49), BlockFace.UP, EquipmentSlot.HAND));
        Object row = test.awaitRows(1, "SELECT s.rowid FROM hc1_entity_spawn s JOIN hc1_block b ON b.rowid = s.block_rowid "
                + "JOIN hc1_entity_map e ON e.id = b.type WHERE b.action = 13 AND e.entity = 'minecart' AND s.origin_x = 50 AND s.uuid = ?", cart.getUniqueId()).get(0);
        fire(new VehicleMoveEvent(cart, block(50, 50).getLocation(), block(51, 50).getLocation()));
        // The assert waits for x 70 from the second move, so it passes once the stored position
        // follows the cart to its latest location.
        fire(new VehicleMoveEvent(cart, block(51, 50).getLocation(), block(70, 50).getLocation()));
        assertEquals(List.of(70.0), test.awaitRows(1, "SELECT x FROM hc1_entity_spawn WHERE rowid = ? AND x = 70", row));

        // A mob from alice's spawn egg gets a spawn row, and its kill is linked to it.
        StandInEntity pig = (StandInEntity) test.server.getWorld("world").spawnEntity(block(52, 50).getLocation(), EntityType.PIG);
        fire(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, new ItemStack(Material.PIG_SPAWN_EGG), block(52, 49), BlockFace.UP));
        fire(new CreatureSpawnEvent(pig, SpawnReason.SPAWNER_EGG));
        test.awaitRows(1, "SELECT rowid FROM hc1_entity_spawn WHERE uuid = ?", pig.getUniqueId());
        pig.setKiller(alice);
        fire(new EntityDeathEvent(pig, new ArrayList<>()));
        // The kill is expected as an action 3 block row whose data equals the spawn row's
        // kill_rowid.
        test.awaitRows(1, "SELECT s.rowid FROM hc1_entity_spawn s JOIN hc1_block b ON b.data = s.kill_rowid AND b.action = 3 WHERE s.uuid = ?", pig.getUniqueId());
    }

    @Test
    void inspectorShowsBlockAndContainerHistory() {
        test.run("op ivy");
        StandInPlayer ivy = test.server.player("ivy");
        test.run("setblock world 60 64 60 stone");
        test.run("break ivy world 60 64 60");
        test.run("setblock world 61 64 60 chest");
        test.run("container ivy world 61 64 60 0 diamond 2");
        test.awaitRows(1, "SELECT rowid FROM hc1_container WHERE x = 61 AND z = 60");
        test.run("as ivy hp inspect");
        test.run("click ivy world 60 64 60");
        // The first wait just needs a message containing broke. The second picks out the location
        // line and expects Lookup in it.
        test.awaitMessage(ivy, "broke");
        assertTrue(test.awaitMessage(ivy, "(x60/y64/z60/world)").contains("Lookup"));
        // Another inspector each time: a player's lookups are throttled.
        test.run("op ivo");
        test.run("as ivo hp inspect");
        test.run("click ivo world 61 64 60");
        assertTrue(test.awaitMessage(test.server.player("ivo"), "diamond").contains("added 2"));
        test.run("setblock world 62 64 60 oak_sign");
        test.run("op iva");
        test.run("as iva hp inspect");
        test.run("click iva world 62 64 60");
        // A sign with no rows yet gives the no-data reply. Breaking it with ivy's inspect still on
        // is reported as cancelled.
        test.awaitMessage(test.server.player("iva"), "No data found at this location");
        assertTrue(test.run("break ivy world 62 64 60").contains("cancelled"));
    }

    @Test
    void gatesTurnedOffInAWorldLogNothingThere() throws Exception {
        // A per-world file for world_nether turns these logging gates off. The reload must be
        // confirmed before anything is done there.
        Files.writeString(test.root.resolve("plugins/HyperProtect/world_nether.yml"), "block-break: false\nblock-ignite: false\ncontainer-transactions: false\nblock-place: false\nbuckets: false\n");
        test.run("hp reload");
        test.awaitMessage(test.server.console(), "reloaded");
        alice.teleport(test.server.getWorld("world_nether").getBlockAt(0, 64, 0).getLocation());
        test.run("setblock world_nether 1 64 1 chest");
        test.run("container alice world_nether 1 64 1 0 diamond 1");
        test.run("break alice world_nether 1 64 1");
        Block nether = test.server.getWorld("world_nether").getBlockAt(2, 64, 1);
        fire(new BlockIgniteEvent(nether, IgniteCause.FLINT_AND_STEEL, alice));
        nether.setType(Material.CAULDRON);
        fire(new CauldronLevelChangeEvent(nether, alice, CauldronLevelChangeEvent.ChangeReason.BUCKET_FILL, changed(nether, "minecraft:water_cauldron[level=3]")));
        alice.teleport(block(0, 0).getLocation());
        // A row after them in the logged world shows the queue has passed them.
        test.run("setblock world 1 64 90 stone");
        test.run("break alice world 1 64 90");
        // The result is discarded: the call only waits until the row at 90 exists.
        blockRows(1, 1, 90);
        // Both world_nether counts must be zero, so nothing from the chest, break, ignite or
        // cauldron fill was written.
        assertEquals(List.of(0L, 0L), List.of(
                test.awaitRows(1, "SELECT count(*) FROM hc1_block b JOIN hc1_world w ON w.id = b.wid WHERE w.world = 'world_nether'").get(0),
                test.awaitRows(1, "SELECT count(*) FROM hc1_container c JOIN hc1_world w ON w.id = c.wid WHERE w.world = 'world_nether'").get(0)));
    }

    private static final class Stand extends StandInEntity implements ArmorStand {
        Stand(Location location) {
            super(test.server, "Armor Stand", UUID.randomUUID(), EntityType.ARMOR_STAND, location);
        }
    }

    private static final class Cart extends StandInEntity implements Vehicle {
        Cart(Location location) {
            super(test.server, "Minecart", UUID.randomUUID(), EntityType.MINECART, location);
        }
    }

    /**
     * getItem always returns an arrow stack. getShooter stays null until setShooter is called.
     */
    private static final class Shot extends StandInEntity implements Arrow {
        private ProjectileSource shooter;

        Shot(Location location) {
            super(test.server, "Arrow", UUID.randomUUID(), EntityType.ARROW, location);
        }

        @Override
        public ItemStack getItem() {
            return new ItemStack(Material.ARROW);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource source) {
            shooter = source;
        }
    }
}
