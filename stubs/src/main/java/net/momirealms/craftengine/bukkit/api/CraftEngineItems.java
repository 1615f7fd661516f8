// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.item.ItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

/** The custom item registry. */
public final class CraftEngineItems {

    private static final Map<Key, BukkitItemDefinition> ITEMS = new ConcurrentHashMap<>();

    private CraftEngineItems() {
    }

    /** Adds a definition (done by the CraftEngine stand-in plug-in when it loads). */
    public static void register(BukkitItemDefinition definition) {
        ITEMS.put(definition.id(), definition);
    }

    /** The custom id of the stack, or null for a vanilla item. */
    public static Key getCustomItemId(ItemStack item) {
        return item.getItemMeta() instanceof BukkitItemDefinition.CustomItemMeta meta ? meta.id() : null;
    }

    public static BukkitItemDefinition byId(String id) {
        return ITEMS.get(Key.of(id));
    }

    public static Map<Key, ItemDefinition> loadedItems() {
        return Collections.unmodifiableMap(ITEMS);
    }
}
