// Stand-in plug-in "WorldEdit": its world, an extent over a host world that reads and writes blocks with their tile
// data (sign lines, container items, spawner type; a sign's colour, glow and wax, banner patterns, head owner and
// command block command when read) in WorldEdit's NBT form.
package standin.worldedit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.sk89q.jnbt.ByteTag;
import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.IntTag;
import com.sk89q.jnbt.ListTag;
import com.sk89q.jnbt.StringTag;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CommandBlock;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class WorldEditWorld implements World {

    private final org.bukkit.World world;

    public WorldEditWorld(org.bukkit.World world) {
        this.world = world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) {
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        return new BaseBlock(block.getBlockData().getAsString(), tileData(block.getState()));
    }

    /** Sets the block data, then the tile data the block carries (a block without NBT gets an empty tile). */
    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 position, T holder) {
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        String before = block.getBlockData().getAsString();
        CompoundTag beforeTile = tileData(block.getState());
        block.setBlockData(BukkitAdapter.adapt(holder));
        CompoundTag data = holder.toBaseBlock().getNbtData();
        // Only the three kinds handled below take anything from the NBT, and any other keys are
        // dropped, unlike WorldEdit, which writes the block's whole block-entity NBT through its
        // platform adapter.
        BlockState state = block.getState();
        if (state instanceof Sign sign) {
            for (Side side : Side.values()) {
                CompoundTag text = data == null ? null : child(data, side == Side.FRONT ? "front_text" : "back_text");
                List<? extends Tag<?, ?>> messages = text == null ? List.of() : text.getList("messages");
                for (int line = 0; line < 4; line++) {
                    sign.getSide(side).setLine(line, line < messages.size() && messages.get(line) instanceof StringTag tag ? tag.getValue() : "");
                }
            }
        }
        else if (state instanceof Container container) {
            Inventory inventory = container.getSnapshotInventory();
            inventory.clear();
            for (CompoundTag item : data == null ? List.<CompoundTag>of() : data.getList("Items", CompoundTag.class)) {
                Material material = Material.matchMaterial(item.getString("id"));
                int slot = item.asInt("Slot");
                if (material != null && slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, new ItemStack(material, Math.max(1, item.asInt("count"))));
                }
            }
        }
        else if (state instanceof CreatureSpawner spawner) {
            CompoundTag entity = data == null ? null : child(child(data, "SpawnData"), "entity");
            spawner.setSpawnedType(entity == null ? null : EntityType.fromName(entity.getString("id").replace("minecraft:", "")));
        }
        state.update(true, false);
        return !before.equals(block.getBlockData().getAsString()) || !String.valueOf(beforeTile).equals(String.valueOf(tileData(block.getState())));
    }

    /** The tile data of a sign, command block, container, spawner, banner or head state in WorldEdit's form; null for other blocks. */
    static CompoundTag tileData(BlockState state) {
        Map<String, Tag<?, ?>> data = new LinkedHashMap<>();
        if (state instanceof Sign sign) {
            for (Side side : Side.values()) {
                List<StringTag> messages = new ArrayList<>();
                for (int line = 0; line < 4; line++) {
                    messages.add(new StringTag(sign.getSide(side).getLine(line)));
                }
                data.put(side == Side.FRONT ? "front_text" : "back_text", new CompoundTag(Map.of("messages", new ListTag<>(messages),
                        "color", new StringTag(sign.getSide(side).getColor().name().toLowerCase(Locale.ROOT)),
                        "has_glowing_text", new ByteTag((byte) (sign.getSide(side).isGlowingText() ? 1 : 0)))));
            }
            data.put("is_waxed", new ByteTag((byte) (sign.isWaxed() ? 1 : 0)));
        }
        else if (state instanceof CommandBlock commandBlock) {
            data.put("Command", new StringTag(commandBlock.getCommand()));
        }
        else if (state instanceof Container container) {
            List<CompoundTag> items = new ArrayList<>();
            ItemStack[] contents = container.getInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null && !contents[slot].getType().isAir()) {
                    items.add(item(slot, contents[slot].getType().getKey().toString(), contents[slot].getAmount()));
                }
            }
            data.put("Items", new ListTag<>(items));
        }
        else if (state instanceof CreatureSpawner spawner && spawner.getSpawnedType() != null) {
            data.put("SpawnData", new CompoundTag(Map.of("entity", new CompoundTag(Map.of("id", new StringTag(spawner.getSpawnedType().getKey().toString()))))));
        }
        else if (state instanceof Banner banner) {
            List<CompoundTag> layers = new ArrayList<>();
            for (Pattern pattern : banner.getPatterns()) {
                layers.add(new CompoundTag(Map.of("pattern", new StringTag(pattern.getPattern().getKey().toString()),
                        "color", new StringTag(pattern.getColor().name().toLowerCase(Locale.ROOT)))));
            }
            data.put("patterns", new ListTag<>(layers));
        }
        else if (state instanceof Skull skull && skull.getPlayerProfile() != null) {
            PlayerProfile profile = skull.getPlayerProfile();
            Map<String, Tag<?, ?>> owner = new LinkedHashMap<>();
            if (profile.getName() != null) {
                owner.put("name", new StringTag(profile.getName()));
            }
            if (profile.getId() != null) {
                owner.put("id", new StringTag(profile.getId().toString()));
            }
            data.put("profile", new CompoundTag(owner));
        }
        else {
            return null;
        }
        data.put("id", new StringTag(state.getType().getKey().toString()));
        return new CompoundTag(data);
    }

    static CompoundTag item(int slot, String id, int count) {
        return new CompoundTag(Map.of("Slot", new ByteTag((byte) slot), "id", new StringTag(id.toLowerCase(Locale.ROOT)), "count", new IntTag(count)));
    }

    private static CompoundTag child(CompoundTag data, String key) {
        return data != null && data.getValue().get(key) instanceof CompoundTag child ? child : null;
    }
}
