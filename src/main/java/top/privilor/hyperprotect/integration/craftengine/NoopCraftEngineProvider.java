/*
 * Implements the provider for when the integration cannot be used: a single shared instance
 * reports isAvailable as false, answers every lookup with false, null or an empty set, and ignores
 * both mutating void calls. It does not override loadedCounts, so the interface default of zero
 * counts applies.
 */
package top.privilor.hyperprotect.integration.craftengine;

import java.util.Collections;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * 静默的 noop 实现：不可用，所有查询返回 false / null / 空。
 */
final class NoopCraftEngineProvider implements CraftEngineProvider {

    /**
     * The only instance; the private constructor below keeps any other from being created.
     */
    static final NoopCraftEngineProvider INSTANCE = new NoopCraftEngineProvider();

    private NoopCraftEngineProvider() {
    }

    @Override public boolean isAvailable() { return false; }

    @Override public String getCustomItemId(ItemStack item) { return null; }
    @Override public ItemStack buildCustomItem(String customId, int amount) { return null; }
    @Override public boolean isCustomItemId(String id) { return false; }
    @Override public boolean isCustomBlock(Block block) { return false; }
    @Override public boolean isCustomBlockId(String id) { return false; }

    @Override public String getCustomBlockStateString(Block block) { return null; }
    @Override public BlockData getCustomBlockBukkitData(String blockStateString, String blockId) { return null; }
    @Override public boolean placeCustomBlock(Location location, String blockStateString, String blockId) { return false; }
    @Override public boolean removeCustomBlock(Block block, boolean clearInventories) { return false; }
    /**
     * Returns null rather than an empty array, so callers must check for null before iterating.
     */
    @Override public ItemStack[] getCustomBlockStorageContents(Block block) { return null; }

    @Override public boolean isCustomFurnitureId(String id) { return false; }
    @Override public boolean placeFurniture(Location location, String furnitureId, String variant, byte[] pdcBytes) { return false; }
    @Override public boolean removeFurniture(Location location, String furnitureId, boolean clearInventories) { return false; }
    @Override public boolean isFurnitureEntity(Entity entity) { return false; }

    @Override public boolean isVirtualContainer(InventoryHolder holder) { return false; }
    @Override public Location resolveContainerLocation(Inventory inventory) { return null; }
    @Override public Inventory resolveBlockOrFurnitureInventory(Block block) { return null; }
    @Override public void markContainerChanged(Block block, Inventory inventory) { /* no-op */ }

    @Override public boolean hasDisplayFurniture(Block block) { return false; }
    @Override public ItemStack getDisplayFurnitureItem(Block block) { return null; }
    @Override public boolean setDisplayFurnitureItem(Block block, ItemStack item) { return false; }

    /**
     * Returns the shared empty snapshot, so every id lookup on it gives null or false, and
     * resolveChineseAlias returns null for any input.
     */
    @Override public CraftEngineLocaleSnapshot localeSnapshot() { return CraftEngineLocaleSnapshot.EMPTY; }
    @Override public boolean isKnownLoadedId(String id) { return false; }
    /**
     * The returned set is immutable, and any attempt to add to it throws
     * UnsupportedOperationException.
     */
    @Override public Set<String> loadedIds() { return Collections.emptySet(); }

    /**
     * Does nothing, so localeSnapshot keeps returning the empty snapshot after a refresh.
     */
    @Override public void refreshLocaleSnapshot() { /* no-op */ }
}
