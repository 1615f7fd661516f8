// Stand-in plug-in: "WorldEdit", which fills WorldEdit's item type registry from the host's item materials and lets
// the console and tests make an edit as a player would, through an EditSession (so hooks on its event see it).
package standin.worldedit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.ListTag;
import com.sk89q.jnbt.StringTag;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.item.ItemType;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldEditStandInPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        for (Material material : Material.values()) {
            if (material.isItem()) {
                String id = material.getKey().toString();
                ItemType.REGISTRY.register(id, new ItemType(id));
            }
        }
    }

    @Override
    public void onDisable() {
        ItemType.REGISTRY.clear();
    }

    /** The player sets one block (a block state such as "oak_sign[rotation=4]") with its tile data (may be null); true when it changed. */
    public static boolean setBlock(Player player, World world, int x, int y, int z, String state, CompoundTag data) throws WorldEditException {
        String id = state.contains(":") ? state : "minecraft:" + state;
        return new EditSession(new WorldEditWorld(world), player::getName).setBlock(BlockVector3.at(x, y, z), new BaseBlock(id.toLowerCase(Locale.ROOT), data));
    }

    /**
     * Tile data from plain arguments: {@code lines=a|b|c|d} (front sign lines, '_' for a space), {@code items=slot:material:amount,...}
     * (container items) and {@code mob=<entity>} (spawner type); null when none is given.
     */
    public static CompoundTag tileData(List<String> args) {
        Map<String, Tag<?, ?>> data = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            switch (pair[0].toLowerCase(Locale.ROOT)) {
                case "lines" -> {
                    List<StringTag> lines = new ArrayList<>();
                    for (String line : pair[1].split("\\|", -1)) {
                        lines.add(new StringTag(line.replace('_', ' ')));
                    }
                    data.put("front_text", new CompoundTag(Map.of("messages", new ListTag<>(lines))));
                }
                case "items" -> {
                    List<CompoundTag> items = new ArrayList<>();
                    for (String item : pair[1].split(",")) {
                        String[] part = item.split(":");
                        items.add(WorldEditWorld.item(Integer.parseInt(part[0]), "minecraft:" + part[1], part.length > 2 ? Integer.parseInt(part[2]) : 1));
                    }
                    data.put("Items", new ListTag<>(items));
                }
                case "mob" -> data.put("SpawnData", new CompoundTag(Map.of("entity", new CompoundTag(Map.of("id", new StringTag("minecraft:" + pair[1].toLowerCase(Locale.ROOT)))))));
                default -> throw new IllegalArgumentException("unknown tile argument " + arg + " (lines=, items=, mob=)");
            }
        }
        return data.isEmpty() ? null : new CompoundTag(data);
    }
}
