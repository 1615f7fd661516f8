// Stand-in plug-in: "WorldEdit", which fills WorldEdit's item type registry from the host's item materials.
package standin.worldedit;

import com.sk89q.worldedit.world.item.ItemType;

import org.bukkit.Material;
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
}
