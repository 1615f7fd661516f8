// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.item;

import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.ItemDefinition;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.item.processor.NetworkItemProcessor;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A custom item built on a vanilla material; its stacks carry the custom id in their meta. */
public class BukkitItemDefinition extends ItemDefinition {

    private final Material material;

    public BukkitItemDefinition(Key id, Material material, ItemProcessor[] processors, NetworkItemProcessor[] clientBoundProcessors) {
        super(id, processors, clientBoundProcessors);
        this.material = material;
    }

    public ItemStack buildBukkitItem(ItemBuildContext context, int amount) {
        ItemStack item = new ItemStack(material, amount);
        item.setItemMeta(new CustomItemMeta(id()));
        return item;
    }

    /** The meta of a custom item's stack: its custom id (CraftEngine keeps it in the item's data). */
    public record CustomItemMeta(Key id) implements ItemMeta {

        @Override
        public CustomItemMeta clone() {
            return this;
        }
    }
}
