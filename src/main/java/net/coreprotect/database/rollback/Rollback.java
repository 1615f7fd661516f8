package net.coreprotect.database.rollback;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.database.Database;
import net.coreprotect.database.Lookup;
import net.coreprotect.database.LookupRaw;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.model.SignState;
import net.coreprotect.model.lookup.LookupOutputMode;
import net.coreprotect.model.lookup.LookupRollbackState;
import net.coreprotect.model.lookup.StandardLookupRequest;
import net.coreprotect.model.rollback.RollbackRowSnapshot;
import net.coreprotect.model.rollback.RollbackUpdateTargets;
import net.coreprotect.model.rollback.SignRollbackChange;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CommandBlock;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.integration.craftengine.CraftEngineBridge;
import top.privilor.hyperprotect.integration.craftengine.CraftEngineFurnitureData;
import top.privilor.hyperprotect.integration.craftengine.CraftEngineFurnitureRollback;

/**
 * The rollback and restore engine. On the calling (rollback lane) thread it reads the block,
 * container and sign rows that match the options, then hands them, chunk by chunk, to the thread
 * that owns the chunk (pinned by a {@link RollbackSectionLoader}, watched by a {@link WorldBatch}),
 * which changes the world and queues the rolled_back marks through the consumer.
 *
 * <p>Block rows: 0 rowid, 1 time, 2 user id, 3-5 x/y/z, 6 type, 7 data, 8 meta (decoded list; for
 * a kill the entity data), 9 action (0 removed, 1 placed, 3 kill), 10 block data string, 11 world
 * id, 14 for a head its skull row's {owner, skin}. Container rows: 0-7 the same, 8 item meta
 * bytes, 9 action (0 removed, 1 added), 10 amount, 11 world id. Sign rows as
 * {@link RollbackSignHandler} reads them: 3-5 x/y/z, 9 the row's rolled_back state (so that it
 * equals the rollback type of the run that picked it), 11 world id, 14 the
 * {@link SignRollbackChange}.</p>
 */
public final class Rollback extends Queue {

    private static final int QUERY_TIMEOUT_SECONDS = 60;

    private Rollback() {
    }

    /** What a run changes; built by the rollback command. */
    public static final class Options {
        /** 0 rollback, 1 restore. */
        public int rollbackType;
        /** Show the change to the sender only (sendBlockChange); nothing is written or marked. */
        public boolean preview;
        public List<String> users = List.of();
        public List<Material> includedBlocks = List.of();
        public List<Material> excludedBlocks = List.of();
        /** Tables to touch ("block", "container", "sign", "kill"); empty = all. */
        public Set<String> actions = Set.of();
        /** Null = every world. */
        public World world;
        public Location center;
        /** {x, y or null, z} half sizes around {@link #center}; null = no radius. */
        public Integer[] radius;
        public long startTime;
        /** 0 = now. */
        public long endTime;
        /** Undo: only these rows, whatever their rolled_back state. */
        public RollbackRowSnapshot only;
    }

    /** Outcome of a run. {@code aborted} holds the reason when a stop ended it early. */
    public static final class Result {
        public final RollbackCounters counters = new RollbackCounters();
        public final RollbackRowSnapshot.Builder snapshot = RollbackRowSnapshot.builder();
        public final List<Location> previewed = new ArrayList<>();
        public volatile String aborted;
        public int rows;
    }

    public static Result run(CommandSender sender, Options options) throws SQLException, InterruptedException {
        Result result = new Result();
        List<Object[]> blocks = new ArrayList<>();
        List<Object[]> containers = new ArrayList<>();
        List<Object[]> signs = new ArrayList<>();
        Connection raw = Database.getReadOnlyConnection();
        try (Connection connection = CoreProtectRuntime.acquirePostOpenReadConnection(raw)) {
            if (connection == null) {
                throw new SQLException("Database reads are not admitted now");
            }
            List<Integer> userIds = Lookup.userIds(connection, options.users);
            int worldId = options.world == null ? -1 : ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.WORLDS, options.world.getName(), false);
            if ((options.world != null && worldId < 0) || (!options.users.isEmpty() && userIds.isEmpty())) {
                return result;
            }
            readBlocks(connection, options, worldId, blocks, containers);
            if (wanted(options, "sign") && !options.preview) {
                readSigns(connection, options, worldId, userIds, signs);
            }
            readLinkedData(connection, blocks);
        }
        Map<Long, ChunkWork> work = new LinkedHashMap<>();
        group(work, blocks, 0);
        group(work, containers, 1);
        group(work, signs, 2);
        for (ChunkWork chunk : work.values()) {
            result.rows += chunk.blocks.size() + chunk.containers.size() + chunk.signs.size();
        }
        if (work.isEmpty()) {
            return result;
        }
        apply(sender, options, work, result);
        return result;
    }

    private static boolean wanted(Options options, String table) {
        return options.actions.isEmpty() || options.actions.contains(table);
    }

    /**
     * The lookup request of a run: the wanted block (0, 1), kill (3) and container (10, 11)
     * actions and every sign action (49); for signs the whole area up to the end of the range,
     * whatever the user and state.
     */
    private static StandardLookupRequest request(Options options, int worldId, boolean signs) {
        List<Integer> actions = new ArrayList<>(List.of(49));
        actions.addAll(wanted(options, "block") ? List.of(0, 1) : List.of());
        actions.addAll(wanted(options, "kill") ? List.of(3) : List.of());
        actions.addAll(wanted(options, "container") ? List.of(10, 11) : List.of());
        long start = options.only != null && options.only.hasTimeBounds() ? options.only.minTime() : options.startTime;
        long end = options.only != null && options.only.hasTimeBounds() ? options.only.maxTime() : options.endTime;
        Location center = options.center;
        StandardLookupRequest.Filters filters = new StandardLookupRequest.Filters(signs ? List.of() : options.users, List.of(), Map.of(),
                List.of(), actions, null, List.of());
        StandardLookupRequest.Scope scope = new StandardLookupRequest.Scope(null, center == null ? 0 : center.getBlockX(),
                center == null ? 0 : center.getBlockY(), center == null ? 0 : center.getBlockZ(), worldId, 0, null, signs ? 0L : start, end,
                center == null ? null : options.radius);
        LookupRollbackState state = signs || options.only != null ? LookupRollbackState.ANY
                : options.rollbackType == 0 ? LookupRollbackState.NOT_ROLLED_BACK : LookupRollbackState.ROLLED_BACK;
        return new StandardLookupRequest(filters, scope, 1, 0, LookupOutputMode.DETAIL, state);
    }

    private static boolean allowed(Options options, Material material) {
        if (material == null) {
            return options.includedBlocks.isEmpty();
        }
        return (options.includedBlocks.isEmpty() || options.includedBlocks.contains(material)) && !options.excludedBlocks.contains(material);
    }

    /** Block and container rows; rollbacks walk newest first, restores oldest first. */
    private static void readBlocks(Connection connection, Options options, int worldId, List<Object[]> blocks, List<Object[]> containers)
            throws SQLException {
        StandardLookupRequest request = request(options, worldId, false);
        for (Object[] row : Lookup.queryRows(connection, "block", request, options.rollbackType != 0,
                options.only == null ? null : options.only.blockRowIds(), QUERY_TIMEOUT_SECONDS)) {
            int action = (int) row[9];
            String blockData = decodeBlockData((byte[]) row[13]);
            if (action != 3 && !allowed(options, material((int) row[6], blockData))) {
                continue;
            }
            row[8] = action == 3 ? null : decode((byte[]) row[8]);
            row[10] = blockData;
            blocks.add(row);
        }
        for (Object[] row : Lookup.queryRows(connection, "container", request, options.rollbackType != 0,
                options.only == null ? null : options.only.containerRowIds(), QUERY_TIMEOUT_SECONDS)) {
            Material material = material((int) row[6], null);
            if (material != null && allowed(options, material)) {
                row[10] = row[12];
                containers.add(row);
            }
        }
    }

    /**
     * Sign rows of the area up to the end of the range, oldest first, so that each picked row
     * gets the text shown before it (the previous row at its position; empty for the first).
     */
    private static void readSigns(Connection connection, Options options, int worldId, List<Integer> userIds, List<Object[]> signs)
            throws SQLException {
        long[] only = options.only == null ? null : options.only.signRowIds();
        Map<String, SignState> previous = new HashMap<>();
        long start = options.only != null && options.only.hasTimeBounds() ? options.only.minTime() : options.startTime;
        for (Object[] row : Lookup.queryRows(connection, "sign", request(options, worldId, true), true, null, QUERY_TIMEOUT_SECONDS)) {
            int[] face = (int[]) row[14];
            int data = (int) row[7];
            SignState after = new SignState((String[]) row[13], face[1], face[2], (data & 1) != 0, (data & 2) != 0, face[3] != 0);
            SignState before = previous.put(row[11] + ":" + row[3] + ":" + row[4] + ":" + row[5], after);
            int rolledBack = (int) row[10];
            boolean picked = only != null ? Arrays.binarySearch(only, (long) row[0]) >= 0
                    : (long) row[1] >= start && (userIds.isEmpty() || userIds.contains((int) row[2])) && rolledBack == (options.rollbackType == 0 ? 0 : 1);
            // A text-as-found row (action 2, logged with a player's sign break) is only the state before the next row.
            if (!picked || (int) row[9] == 2) {
                continue;
            }
            // The handler lets a row through when row[9] equals the rollback type; an undo passes
            // its rows whatever their state.
            row[9] = options.only != null ? options.rollbackType : rolledBack;
            row[14] = new SignRollbackChange(before != null ? before : new SignState(null, 0, 0, false, false, false), after, face[0] == 0);
            signs.add(row);
        }
        if (options.rollbackType == 0) {
            Collections.reverse(signs);
        }
    }

    /**
     * Replaces slot 8 of each kill row by the logged entity data (the entity table's row), and sets
     * slot 14 of each head row to the owner and skin of its skull row (the row's data).
     */
    private static void readLinkedData(Connection connection, List<Object[]> blockRows) throws SQLException {
        for (Object[] row : blockRows) {
            boolean kill = (int) row[9] == 3;
            if (!kill && ((int) row[7] <= 0 || !BlockUtils.isSkull(material((int) row[6], (String) row[10])))) {
                continue;
            }
            String select = kill ? "SELECT data FROM " + TablePrefix.current().table("entity")
                    : "SELECT owner, skin FROM " + TablePrefix.current().readTable("skull", LookupRaw.currentType());
            LookupRaw.BoundSql sql = new LookupRaw.SqlBuilder().append(select).append(" WHERE rowid = ?").addInt((int) row[7]).build();
            try (PreparedStatement statement = sql.prepare(connection, QUERY_TIMEOUT_SECONDS); ResultSet rs = statement.executeQuery()) {
                if (kill) {
                    row[8] = rs.next() ? decode(rs.getBytes(1)) : null;
                }
                else if (rs.next()) {
                    row[14] = new String[] { rs.getString(1), rs.getString(2) };
                }
            }
        }
    }

    private static Object decode(byte[] bytes) {
        try {
            return BinaryCodecSupport.decode(bytes);
        }
        catch (IOException e) {
            return null;
        }
    }

    /** The block data string of a stored blockdata_map id, or null. */
    private static String decodeBlockData(byte[] bytes) {
        Object id = decode(bytes);
        return id instanceof Number number ? ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.BLOCKDATA, number.intValue()) : null;
    }

    private static Material material(int typeId, String blockData) {
        String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.MATERIALS, typeId);
        if (name == null && blockData != null) {
            int bracket = blockData.indexOf('[');
            name = bracket < 0 ? blockData : blockData.substring(0, bracket);
        }
        return name == null ? null : Material.matchMaterial(name);
    }

    private static final class ChunkWork {
        private final World world;
        private final int chunkX;
        private final int chunkZ;
        private final List<Object[]> blocks = new ArrayList<>();
        private final List<Object[]> containers = new ArrayList<>();
        private final List<Object[]> signs = new ArrayList<>();

        private ChunkWork(World world, int chunkX, int chunkZ) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }

    private static void group(Map<Long, ChunkWork> work, List<Object[]> rows, int kind) {
        for (Object[] row : rows) {
            int worldId = (int) row[11];
            String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.WORLDS, worldId);
            World world = name == null ? null : Bukkit.getWorld(name);
            if (world == null) {
                continue;
            }
            int chunkX = (int) row[3] >> 4;
            int chunkZ = (int) row[5] >> 4;
            long key = ((long) worldId << 48) ^ ((long) (chunkX & 0xFFFFFF) << 24) ^ (chunkZ & 0xFFFFFF);
            ChunkWork chunk = work.computeIfAbsent(key, k -> new ChunkWork(world, chunkX, chunkZ));
            (kind == 0 ? chunk.blocks : kind == 1 ? chunk.containers : chunk.signs).add(row);
        }
    }

    /**
     * Runs one task per chunk on the thread owning it and waits for all of them; a stop of the
     * server, the plug-in or a world aborts the wait (the remaining tasks then do nothing).
     */
    private static void apply(CommandSender sender, Options options, Map<Long, ChunkWork> work, Result result) throws InterruptedException {
        CoreProtect plugin = CoreProtect.getInstance();
        CompletableFuture<Void> completion = new CompletableFuture<>();
        List<World> worlds = new ArrayList<>();
        for (ChunkWork chunk : work.values()) {
            if (!worlds.contains(chunk.world)) {
                worlds.add(chunk.world);
            }
        }
        AtomicReference<String> reason = new AtomicReference<>();
        WorldBatch<Void> batch = new WorldBatch<>(completion, worlds, (message, worldName, failure) -> reason.set(worldName == null ? message
                : message + " (" + worldName + ")"), null);
        AtomicInteger remaining = new AtomicInteger(work.size());
        String user = sender.getName();
        Player viewer = sender instanceof Player ? (Player) sender : null;
        try (RollbackSectionLoader loader = new RollbackSectionLoader(plugin)) {
            for (ChunkWork chunk : work.values()) {
                RollbackSectionLoader.Pin pin = loader.pin(chunk.world, chunk.chunkX, chunk.chunkZ);
                Runnable done = () -> {
                    pin.close();
                    if (remaining.decrementAndGet() == 0) {
                        completion.complete(null);
                    }
                };
                Runnable task = () -> {
                    try {
                        if (batch.canRun()) {
                            applyChunk(chunk, options, user, viewer, result);
                        }
                    }
                    catch (RuntimeException e) {
                        completion.completeExceptionally(e);
                    }
                    finally {
                        done.run();
                    }
                };
                Scheduler.scheduleSyncDelayedTask(plugin, task, done, new Location(chunk.world, chunk.chunkX << 4, 0, chunk.chunkZ << 4), 0L);
            }
            batch.await(0L, result.counters::total);
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            result.aborted = reason.get() != null ? reason.get() : cause != null ? String.valueOf(cause.getMessage()) : "aborted";
        }
        catch (TimeoutException e) {
            result.aborted = "timed out";
        }
    }

    private static void applyChunk(ChunkWork chunk, Options options, String user, Player viewer, Result result) {
        World world = chunk.world;
        List<Object[]> doneBlocks = new ArrayList<>();
        List<Object[]> doneContainers = new ArrayList<>();
        try {
            // A sign row applies only while its sign stands: a restored break or a rolled back
            // placement before the blocks change, the rest after them (a row done is not done again).
            if (!options.preview && !chunk.signs.isEmpty()) {
                RollbackSignHandler.processSlice(world, chunk.signs, options.rollbackType, user, result.counters, result.snapshot, Long.MAX_VALUE);
            }
            for (Object[] row : chunk.blocks) {
                if (applyBlock(world, row, options, viewer, result)) {
                    doneBlocks.add(row);
                }
            }
            if (!options.preview) {
                for (Object[] row : chunk.containers) {
                    if (applyContainer(world, row, options.rollbackType, result)) {
                        doneContainers.add(row);
                    }
                }
                if (!chunk.signs.isEmpty()) {
                    RollbackSignHandler.processSlice(world, chunk.signs, options.rollbackType, user, result.counters, result.snapshot, Long.MAX_VALUE);
                }
            }
            else {
                doneContainers.addAll(chunk.containers);
            }
        }
        finally {
            if (!options.preview) {
                // Undo may pass rows whose mark was already flipped; the update just sets it again.
                if (!doneBlocks.isEmpty()) {
                    queueRollbackUpdate(user, null, doneBlocks, RollbackUpdateTargets.ACTION_BASE + RollbackUpdateTargets.BLOCK, options.rollbackType);
                }
                if (!doneContainers.isEmpty()) {
                    queueRollbackUpdate(user, null, doneContainers, RollbackUpdateTargets.ACTION_BASE + RollbackUpdateTargets.CONTAINER,
                            options.rollbackType);
                }
            }
            result.snapshot.recordRows(RollbackUpdateTargets.BLOCK, doneBlocks);
            result.snapshot.recordRows(RollbackUpdateTargets.CONTAINER, doneContainers);
        }
    }

    /**
     * A removal (0) is undone by setting the logged block, a placement (1) by air; a restore does
     * the reverse. A kill (3) is undone by spawning the logged entity; restores leave it.
     */
    @SuppressWarnings("unchecked")
    private static boolean applyBlock(World world, Object[] row, Options options, Player viewer, Result result) {
        int action = (int) row[9];
        Block block = world.getBlockAt((int) row[3], (int) row[4], (int) row[5]);
        if (action == 3) {
            if (options.rollbackType != 0 || options.preview) {
                return options.rollbackType != 0 && !options.preview;
            }
            EntityType type = EntityUtils.getEntityType((int) row[6]);
            if (type == null) {
                return false;
            }
            Entity entity = world.spawnEntity(new Location(world, block.getX() + 0.5, block.getY(), block.getZ() + 0.5), type);
            restoreEntity(entity, row[8]);
            result.counters.addEntities(1);
            return true;
        }
        boolean setLogged = (action == 0) == (options.rollbackType == 0);
        String blockData = (String) row[10];
        if (blockData != null && CraftEngineFurnitureData.isFurnitureMarker(blockData)) {
            if (options.preview) {
                return false;
            }
            List<Object> meta = row[8] instanceof List ? (List<Object>) row[8] : null;
            boolean changed = CraftEngineFurnitureRollback.apply(world, blockData, meta, !setLogged, false);
            result.counters.addBlocks(changed ? 1 : 0);
            return changed;
        }
        String customId = blockData == null ? null : blockData.replaceFirst("\\[.*$", "");
        if (customId != null && CraftEngineBridge.isCustomBlockId(customId)) {
            if (options.preview) {
                return false;
            }
            boolean changed = setLogged ? CraftEngineBridge.placeCustomBlock(block.getLocation(), blockData, customId) : CraftEngineBridge.removeCustomBlock(block, false);
            result.counters.addBlocks(changed ? 1 : 0);
            return changed;
        }
        BlockData data;
        if (setLogged) {
            Material material = material((int) row[6], blockData);
            if (material == null) {
                return false;
            }
            data = blockData != null ? Bukkit.createBlockData(blockData) : Bukkit.createBlockData(material);
        }
        else {
            data = Bukkit.createBlockData(Material.AIR);
        }
        if (options.preview) {
            if (viewer != null) {
                viewer.sendBlockChange(block.getLocation(), data);
                synchronized (result.previewed) {
                    result.previewed.add(block.getLocation());
                }
            }
        }
        else {
            block.setBlockData(data, false);
            if (setLogged) {
                applyState(block.getState(), row);
            }
        }
        result.counters.addBlocks(1);
        return true;
    }

    /**
     * Puts back what the row of a set block keeps beside its block data: a spawner's mob (the row's
     * data), a banner's pattern layers and a command block's command (the meta) and a head's owner and skin (slot 14).
     */
    @SuppressWarnings("unchecked")
    private static void applyState(BlockState state, Object[] row) {
        if (state instanceof CreatureSpawner spawner && (int) row[7] > 0) {
            spawner.setSpawnedType(EntityUtils.getSpawnerType((int) row[7]));
        }
        else if (state instanceof Banner banner && row[8] instanceof List<?> meta) {
            List<Pattern> patterns = new ArrayList<>();
            for (Object layer : meta) {
                if (layer instanceof Map) {
                    patterns.add(new Pattern((Map<String, Object>) layer));
                }
            }
            banner.setPatterns(patterns);
        }
        else if (state instanceof CommandBlock commandBlock && row[8] instanceof List<?> meta && !meta.isEmpty() && meta.get(0) instanceof String command) {
            commandBlock.setCommand(command);
        }
        else if (state instanceof Skull skull && row[14] instanceof String[] profile && PaperAdapter.ADAPTER != null) {
            PaperAdapter.ADAPTER.setSkullOwner(skull, profile[0]);
            PaperAdapter.ADAPTER.setSkullSkin(skull, profile[1]);
        }
        else {
            return;
        }
        state.update(true, false);
    }

    /**
     * An added stack (1) is taken out again on rollback, a removed one (0) put back; a restore does
     * the reverse. The row counts only if the block still holds an inventory.
     */
    private static boolean applyContainer(World world, Object[] row, int rollbackType, Result result) {
        BlockState state = world.getBlockAt((int) row[3], (int) row[4], (int) row[5]).getState();
        Material material = material((int) row[6], null);
        if (!(state instanceof Container) || material == null) {
            return false;
        }
        Inventory inventory = ((Container) state).getInventory();
        int amount = (int) row[10];
        ItemStack item = row[8] instanceof byte[] bytes ? ItemStack.deserializeBytes(bytes) : new ItemStack(material, amount);
        item.setAmount(amount);
        boolean add = ((int) row[9] == 0) == (rollbackType == 0);
        if (add) {
            inventory.addItem(item);
        }
        else {
            int left = amount;
            for (int slot = 0; slot < inventory.getSize() && left > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack == null || !stack.isSimilar(item)) {
                    continue;
                }
                int taken = Math.min(left, stack.getAmount());
                left -= taken;
                if (taken == stack.getAmount()) {
                    inventory.setItem(slot, null);
                }
                else {
                    stack.setAmount(stack.getAmount() - taken);
                    inventory.setItem(slot, stack);
                }
            }
        }
        result.counters.addItems(amount);
        return true;
    }

    /**
     * Applies the logged entity data ({@code [uuid, reputations, restocks, gossip decay time]}, as
     * EntityDeathListener logs it): a villager gets them back through the Paper adapter.
     */
    private static void restoreEntity(Entity entity, Object data) {
        if (!(data instanceof List<?> list) || list.size() < 4 || !(entity instanceof Villager villager) || PaperAdapter.ADAPTER == null) {
            return;
        }
        if (list.get(1) instanceof List<?> reputations) {
            PaperAdapter.ADAPTER.setVillagerReputations(villager, reputations);
        }
        PaperAdapter.ADAPTER.setVillagerRestocksToday(villager, list.get(2));
        PaperAdapter.ADAPTER.setVillagerGossipDecayTime(villager, list.get(3));
    }
}
