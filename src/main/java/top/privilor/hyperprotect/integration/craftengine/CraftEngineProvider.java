/*
 * Declares every operation the plugin uses to reach CraftEngine. The operations fall into groups:
 * checking availability, recognising custom items, blocks and furniture by id, placing and
 * removing blocks and furniture, bridging container inventories, reading and writing display
 * furniture, and reading the locale and loaded-id data. Locale data is exposed as an immutable
 * CraftEngineLocaleSnapshot, with refreshLocaleSnapshot as the call that rebuilds it. The no-op
 * implementation reports itself unavailable and answers every query with false, null or an empty
 * result.
 */
package top.privilor.hyperprotect.integration.craftengine;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * CraftEngine 集成的轻量接口。
 */
public interface CraftEngineProvider {

    // ---------------- 可用性 ----------------

    boolean isAvailable();

    // ---------------- 识别 ----------------

    /** @return 自定义物品 id；非 CE 物品返回 null */
    String getCustomItemId(ItemStack item);

    /** 构建一份 CE 自定义物品；失败返回 null。 */
    ItemStack buildCustomItem(String customId, int amount);

    boolean isCustomItemId(String id);

    boolean isCustomBlock(Block block);

    boolean isCustomBlockId(String id);

    // ---------------- 方块 ----------------

    String getCustomBlockStateString(Block block);

    BlockData getCustomBlockBukkitData(String blockStateString, String blockId);

    boolean placeCustomBlock(Location location, String blockStateString, String blockId);

    boolean removeCustomBlock(Block block, boolean clearInventories);

    ItemStack[] getCustomBlockStorageContents(Block block);

    // ---------------- 家具 ----------------

    boolean isCustomFurnitureId(String id);

    boolean placeFurniture(Location location, String furnitureId, String variant, byte[] pdcBytes);

    boolean removeFurniture(Location location, String furnitureId, boolean clearInventories);

    boolean isFurnitureEntity(Entity entity);

    // ---------------- 容器桥 ----------------

    boolean isVirtualContainer(InventoryHolder holder);

    Location resolveContainerLocation(Inventory inventory);

    Inventory resolveBlockOrFurnitureInventory(Block block);

    void markContainerChanged(Block block, Inventory inventory);

    // ---------------- 展示家具 ----------------

    boolean hasDisplayFurniture(Block block);

    ItemStack getDisplayFurnitureItem(Block block);

    boolean setDisplayFurnitureItem(Block block, ItemStack item);

    // ---------------- 本地化 / ID 快照 ----------------

    CraftEngineLocaleSnapshot localeSnapshot();

    boolean isKnownLoadedId(String id);

    Set<String> loadedIds();

    /** 分类别已注册条目数。 */
    default LoadedCounts loadedCounts() {
        // Implementations that do not count entries need not override this; callers then get zero
        // for every category, and total() is 0.
        return LoadedCounts.EMPTY;
    }

    /** 刷新本地化快照。 */
    void refreshLocaleSnapshot();

    /**
     * 分类别 CE 条目计数。
     */
    record LoadedCounts(int items, int blocks, int furniture) {
        public static final LoadedCounts EMPTY = new LoadedCounts(0, 0, 0);

        /**
         * Plain int sum of the three categories: for example, 4 items, 2 blocks and 1 furniture
         * give 7.
         */
        public int total() { return items + blocks + furniture; }
    }
}
