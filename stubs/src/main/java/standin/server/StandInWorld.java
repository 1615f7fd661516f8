// Stand-in host server: a world as a sparse map of non-air blocks (block data plus tile data), loaded chunks, plugin chunk tickets and entities.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.banner.Pattern;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.Plugin;

public final class StandInWorld implements World {

    record Pos(int x, int y, int z) {
    }

    record Entry(StandInBlockData data, Tile tile) {
    }

    /** The block-entity part of a block: a container's inventory, a sign's lines (colour and glow by side, wax), a banner's patterns, a spawner's type, a head's profile or a command block's command. */
    static final class Tile {
        StandInInventory inventory;
        Component[][] lines;
        DyeColor[] colors;
        boolean[] glowing;
        boolean waxed;
        EntityType spawnedType;
        PlayerProfile profile;
        List<Pattern> patterns;
        String command;
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Pos, Entry> blocks = new ConcurrentHashMap<>();
    /**
     * Chunks are only ever added to this set, so a chunk stays loaded once touched, unlike the
     * server, which unloads chunks that nothing keeps loaded.
     */
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        // The UID is derived from the name, so a world of a given name always gets the same UID
        // here, unlike Bukkit, which creates a random UID for a new world and keeps it in the
        // world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        loadedChunks.add(chunkKey(x >> 4, z >> 4));
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public StandInBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(chunkKey(x, z));
        return new StandInChunk(this, x, z);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Loads the chunk on the main thread, as Paper does, and completes there. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        if (isChunkLoaded(x, z)) {
            return CompletableFuture.completedFuture(new StandInChunk(this, x, z));
        }
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.scheduler().onMain(() -> future.complete(getChunkAt(x, z)));
        return future;
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        // Any plugin is accepted here, enabled or not, unlike Bukkit, which rejects a plugin that
        // is not enabled.
        loadedChunks.add(chunkKey(x, z));
        return tickets.computeIfAbsent(chunkKey(x, z), key -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(x, z));
        return holders != null && holders.remove(plugin);
    }

    /** How many plugin chunk tickets are held in this world, over all chunks and plug-ins. */
    public int pluginChunkTicketCount() {
        return tickets.values().stream().mapToInt(Set::size).sum();
    }

    /** Adds an entity of that type (a villager for VILLAGER, else a plain stand-in entity) at the location. */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity entity = type == EntityType.VILLAGER ? new StandInVillager(server, UUID.randomUUID(), location)
                : new StandInEntity(server, StandInEntity.typeName(type), UUID.randomUUID(), type, location);
        entities.add(entity);
        return entity;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    Entry entry(int x, int y, int z) {
        return blocks.get(new Pos(x, y, z));
    }

    /** Sets a block; its tile data is kept while the material stays the same and made anew otherwise. */
    void set(int x, int y, int z, StandInBlockData data) {
        Pos pos = new Pos(x, y, z);
        loadedChunks.add(chunkKey(x >> 4, z >> 4));
        if (data.getMaterial().isAir()) {
            blocks.remove(pos);
            return;
        }
        Entry old = blocks.get(pos);
        Tile tile = old != null && old.data().getMaterial() == data.getMaterial() ? old.tile() : newTile(x, y, z, data.getMaterial());
        blocks.put(pos, new Entry(data.clone(), tile));
    }

    /**
     * Only oak signs and white banners get sign or banner data, and only the undyed shulker box
     * gets an inventory; other woods, colours and dyed boxes get no tile here, unlike the game,
     * where each of them is a block entity.
     */
    private Tile newTile(int x, int y, int z, Material material) {
        Tile tile = new Tile();
        Location location = new Location(this, x, y, z);
        InventoryType type = switch (material) {
            case CHEST, TRAPPED_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case SHULKER_BOX -> InventoryType.SHULKER_BOX;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            case HOPPER -> InventoryType.HOPPER;
            case FURNACE -> InventoryType.FURNACE;
            case BLAST_FURNACE -> InventoryType.BLAST_FURNACE;
            case SMOKER -> InventoryType.SMOKER;
            default -> null;
        };
        if (type == InventoryType.FURNACE || type == InventoryType.BLAST_FURNACE || type == InventoryType.SMOKER) {
            tile.inventory = new StandInInventory.FurnaceLike(type, () -> (org.bukkit.block.Furnace) getBlockAt(x, y, z).getState(), location::clone);
        }
        else if (type != null) {
            tile.inventory = new StandInInventory(type, type.getDefaultSize(), () -> (org.bukkit.inventory.InventoryHolder) getBlockAt(x, y, z).getState(), location::clone);
        }
        else if (material == Material.OAK_SIGN || material == Material.OAK_WALL_SIGN || material == Material.OAK_HANGING_SIGN) {
            tile.lines = new Component[2][4];
            for (Component[] side : tile.lines) {
                java.util.Arrays.fill(side, Component.empty());
            }
            tile.colors = new DyeColor[] {DyeColor.BLACK, DyeColor.BLACK};
            tile.glowing = new boolean[2];
        }
        else if (material == Material.WHITE_BANNER || material == Material.WHITE_WALL_BANNER) {
            tile.patterns = new ArrayList<>();
        }
        else if (material == Material.COMMAND_BLOCK || material == Material.CHAIN_COMMAND_BLOCK || material == Material.REPEATING_COMMAND_BLOCK) {
            tile.command = "";
        }
        else if (material != Material.SPAWNER && material != Material.PLAYER_HEAD && material != Material.PLAYER_WALL_HEAD) {
            return null;
        }
        return tile;
    }

    static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInWorld other && other.uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
