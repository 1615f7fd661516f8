// Stand-in host server: a snapshot of a block (data plus tile data: container contents, sign text, banner patterns, spawner type, head profile, command); update() writes it back.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.CommandBlock;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Furnace;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;

/**
 * A snapshot taken from a world entry: the block data is cloned, and of picks a subclass that
 * takes the tile's inventory, sign text, patterns, command, spawner type or profile. Getters and
 * setters change only the snapshot; update writes the data back to the world and, when that spot
 * still holds a tile, applyTile copies the subclass's fields into it.
 */
public class StandInBlockState implements BlockState {

    protected final StandInBlock block;
    protected StandInBlockData data;

    StandInBlockState(StandInBlock block, StandInBlockData data) {
        this.block = block;
        this.data = data;
    }

    static StandInBlockState of(StandInBlock block, StandInWorld.Entry entry) {
        if (entry == null) {
            return new StandInBlockState(block, StandInBlockData.of(Material.AIR));
        }
        StandInBlockData data = entry.data().clone();
        StandInWorld.Tile tile = entry.tile();
        if (tile == null) {
            return new StandInBlockState(block, data);
        }
        // The class is chosen by which tile field is filled, checked in this order, with the
        // material looked at only for containers and the spawner test; Paper chooses it from the
        // block's type.
        if (tile.inventory != null) {
            return switch (data.getMaterial()) {
                case CHEST, TRAPPED_CHEST -> new ChestState(block, data, tile);
                case BARREL -> new BarrelState(block, data, tile);
                case FURNACE, BLAST_FURNACE, SMOKER -> new FurnaceState(block, data, tile);
                default -> new ContainerState(block, data, tile);
            };
        }
        if (tile.lines != null) {
            return new SignState(block, data, tile);
        }
        if (tile.patterns != null) {
            return new BannerState(block, data, tile);
        }
        if (tile.command != null) {
            return new CommandBlockState(block, data, tile);
        }
        return data.getMaterial() == Material.SPAWNER ? new SpawnerState(block, data, tile) : new SkullState(block, data, tile);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (type != data.getMaterial()) {
            data = StandInBlockData.of(type);
        }
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData blockData) {
        data = ((StandInBlockData) blockData).clone();
    }

    @Override
    public World getWorld() {
        return block.world();
    }

    @Override
    public Chunk getChunk() {
        return block.getChunk();
    }

    @Override
    public int getX() {
        return block.x();
    }

    @Override
    public int getY() {
        return block.y();
    }

    @Override
    public int getZ() {
        return block.z();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Without force, only a block still of this state's material is written. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType()) {
            return false;
        }
        // applyPhysics is ignored, so no neighbour physics runs as it can in Paper.
        block.world().set(block.x(), block.y(), block.z(), data);
        StandInWorld.Entry entry = block.world().entry(block.x(), block.y(), block.z());
        if (entry != null && entry.tile() != null) {
            applyTile(entry.tile());
        }
        return true;
    }

    /** Writes this snapshot's tile part into the block's live tile. */
    void applyTile(StandInWorld.Tile tile) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + block.world().getName() + " " + getX() + "," + getY() + "," + getZ() + " " + data.getAsString() + "}";
    }

    /** getInventory() is the block's live inventory; getSnapshotInventory() the contents when the state was taken, written back by update(). */
    static class ContainerState extends StandInBlockState implements Container {

        private final StandInInventory live;
        private final StandInInventory snapshot;

        ContainerState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            this.live = tile.inventory;
            this.snapshot = live instanceof StandInInventory.FurnaceLike
                    ? new StandInInventory.FurnaceLike(live.getType(), () -> (Furnace) this, this::getLocation)
                    : new StandInInventory(live.getType(), live.getSize(), () -> this, this::getLocation);
            snapshot.setContents(copy(live.getContents()));
        }

        @Override
        public Inventory getInventory() {
            return live;
        }

        @Override
        public Inventory getSnapshotInventory() {
            return snapshot;
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            if (tile.inventory.getSize() == snapshot.getSize()) {
                tile.inventory.setContents(copy(snapshot.getContents()));
            }
        }

        private static org.bukkit.inventory.ItemStack[] copy(org.bukkit.inventory.ItemStack[] items) {
            return Arrays.stream(items).map(item -> item == null ? null : item.clone()).toArray(org.bukkit.inventory.ItemStack[]::new);
        }
    }

    static final class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data, tile);
        }
    }

    static final class BarrelState extends ContainerState implements Barrel {
        BarrelState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data, tile);
        }
    }

    static final class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data, tile);
        }

        @Override
        public FurnaceInventory getInventory() {
            return (FurnaceInventory) super.getInventory();
        }

        @Override
        public FurnaceInventory getSnapshotInventory() {
            return (FurnaceInventory) super.getSnapshotInventory();
        }
    }

    static final class SignState extends StandInBlockState implements Sign {

        private final Component[][] lines = new Component[2][];
        private final DyeColor[] colors;
        private final boolean[] glowing;
        private boolean waxed;

        SignState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            lines[0] = tile.lines[0].clone();
            lines[1] = tile.lines[1].clone();
            colors = tile.colors.clone();
            glowing = tile.glowing.clone();
            waxed = tile.waxed;
        }

        @Override
        public SignSide getSide(Side side) {
            Component[] sideLines = lines[side.ordinal()];
            int sideIndex = side.ordinal();
            return new SignSide() {
                @Override
                public DyeColor getColor() {
                    return colors[sideIndex];
                }

                @Override
                public void setColor(DyeColor color) {
                    colors[sideIndex] = color;
                }

                @Override
                public boolean isGlowingText() {
                    return glowing[sideIndex];
                }

                @Override
                public void setGlowingText(boolean glow) {
                    glowing[sideIndex] = glow;
                }

                @Override
                public Component line(int index) {
                    return sideLines[index];
                }

                @Override
                public void line(int index, Component line) {
                    sideLines[index] = line;
                }

                @Override
                public String getLine(int index) {
                    return LegacyComponentSerializer.legacySection().serialize(sideLines[index]);
                }

                @Override
                public void setLine(int index, String line) {
                    sideLines[index] = LegacyComponentSerializer.legacySection().deserialize(line);
                }
            };
        }

        @Override
        public Side getInteractableSideFor(Entity entity) {
            return getInteractableSideFor(entity.getLocation().getX(), entity.getLocation().getZ());
        }

        /** The stand-in's signs face south: the front is read from the +z side. */
        @Override
        public Side getInteractableSideFor(double x, double z) {
            // The sign's own facing or rotation is not read, unlike Paper: a point at z = getZ() +
            // 0.6 counts as front even for a sign turned north.
            return z >= getZ() + 0.5 ? Side.FRONT : Side.BACK;
        }

        @Override
        public boolean isWaxed() {
            return waxed;
        }

        @Override
        public void setWaxed(boolean wax) {
            waxed = wax;
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            tile.lines = new Component[][] {lines[0].clone(), lines[1].clone()};
            tile.colors = colors.clone();
            tile.glowing = glowing.clone();
            tile.waxed = waxed;
        }
    }

    static final class BannerState extends StandInBlockState implements Banner {

        private List<Pattern> patterns;

        BannerState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            patterns = new ArrayList<>(tile.patterns);
        }

        /** The colour the banner's material names (WHITE_BANNER is white). */
        @Override
        public DyeColor getBaseColor() {
            return DyeColor.valueOf(getType().name().replace("_WALL_BANNER", "").replace("_BANNER", ""));
        }

        @Override
        public List<Pattern> getPatterns() {
            return new ArrayList<>(patterns);
        }

        @Override
        public void setPatterns(List<Pattern> list) {
            patterns = new ArrayList<>(list);
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            tile.patterns = new ArrayList<>(patterns);
        }
    }

    static final class CommandBlockState extends StandInBlockState implements CommandBlock {

        private String command;

        CommandBlockState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            command = tile.command;
        }

        @Override
        public String getCommand() {
            return command;
        }

        @Override
        public void setCommand(String text) {
            command = text;
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            tile.command = command;
        }
    }

    static final class SpawnerState extends StandInBlockState implements CreatureSpawner {

        private EntityType spawnedType;

        SpawnerState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            spawnedType = tile.spawnedType;
        }

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            tile.spawnedType = spawnedType;
        }
    }

    static final class SkullState extends StandInBlockState implements Skull {

        private PlayerProfile profile;

        SkullState(StandInBlock block, StandInBlockData data, StandInWorld.Tile tile) {
            super(block, data);
            profile = tile.profile;
        }

        @Override
        public PlayerProfile getPlayerProfile() {
            return profile;
        }

        @Override
        public void setPlayerProfile(PlayerProfile playerProfile) {
            profile = playerProfile;
        }

        @Override
        void applyTile(StandInWorld.Tile tile) {
            tile.profile = profile;
        }
    }
}
