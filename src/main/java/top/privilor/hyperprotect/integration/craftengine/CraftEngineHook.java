/*
 * Adapts CraftEngine's custom items, blocks and furniture to the CraftEngineProvider interface.
 * Each public method checks its arguments, calls the CraftEngine API and turns any Throwable into
 * null or false; placement and removal also pass the error to ErrorReporter. Private fields of
 * CraftEngine controller classes are read through Field handles resolved once in the static
 * initializer, and a null handle turns off only the paths that need it. Furniture is found by
 * scanning the entities of the loaded chunk that holds a location, while block storage goes
 * through CraftEngine's block entity for that position. refreshLocaleSnapshot builds a snapshot of
 * loaded ids, client translation keys, Chinese names and counts; the readers return the EMPTY
 * defaults until it has run once.
 */
package top.privilor.hyperprotect.integration.craftengine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.ItemUtils;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineFurniture;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.block.entity.SimpleStorageBlockEntityController;
import net.momirealms.craftengine.bukkit.entity.furniture.BukkitFurniture;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.DisplayItemFurnitureBehaviorTemplate;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.DisplayItemFurnitureBehaviorTemplate.DisplayItemFurnitureController;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.SimpleStorageFurnitureBehaviorTemplate;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.SimpleStorageFurnitureBehaviorTemplate.SimpleStorageFurnitureController;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.world.BukkitWorldManager;
import net.momirealms.craftengine.bukkit.world.WorldlyContainerHolder;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.parser.BlockStateParser;
import net.momirealms.craftengine.core.entity.furniture.FurnitureDefinition;
import net.momirealms.craftengine.core.entity.furniture.FurniturePersistentData;
import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.ItemDefinition;
import net.momirealms.craftengine.core.item.processor.CustomNameProcessor;
import net.momirealms.craftengine.core.item.processor.ItemNameProcessor;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.item.processor.NetworkItemProcessor;
import net.momirealms.craftengine.core.item.processor.OverwritableItemNameProcessor;
import net.momirealms.craftengine.core.plugin.locale.ClientLangData;
import net.momirealms.craftengine.core.plugin.locale.ServerLangData;
import net.momirealms.craftengine.core.plugin.locale.TranslationManager;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * CraftEngine integration hook. Failures inside CraftEngine calls are caught
 * and turned into null / false results.
 */
public final class CraftEngineHook implements CraftEngineProvider {

    /**
     * Fallback custom-data key for storage furniture. collectContainerDataKeys strips it from
     * captured data when the storage behavior template has no key of its own.
     */
    private static final String DEFAULT_FURNITURE_STORAGE_KEY = "craftengine:simple_storage_contents";
    /**
     * Fallback custom-data key for display furniture, used the same way when the display behavior
     * template has no key of its own.
     */
    private static final String DEFAULT_FURNITURE_DISPLAY_KEY = "craftengine:display_item";

    /**
     * Matches client-translation tags such as <lang:KEY>, <tr:KEY> or <translate:KEY:args>. Group
     * 1 is the key and stops at the first ':' or '>'. Any trailing ":..." part is consumed but
     * discarded, so "<tr:item.ns.cup:x>" yields "item.ns.cup".
     */
    private static final Pattern LANG_TAG_PATTERN =
            Pattern.compile("<(?:lang|tr|translate):([^:>]+)(?::[^>]*)?>");
    /**
     * Same tag shape for <l10n:KEY> and <i18n:KEY>. expandTemplateToZh resolves these against
     * server-side language data only, and does so before the client-style tags.
     */
    private static final Pattern L10N_TAG_PATTERN =
            Pattern.compile("<(?:l10n|i18n):([^:>]+)(?::[^>]*)?>");

    /**
     * Handles to private CraftEngine fields that have no public accessor in use here. Each one is
     * null when its lookup failed, and every reader checks for null before use.
     */
    private static final Field SIMPLE_STORAGE_INVENTORY_FIELD;
    private static final Field SIMPLE_STORAGE_TEMPLATE_FIELD;
    private static final Field DISPLAY_SAVED_ITEM_FIELD;
    private static final Field DISPLAY_BEHAVIOR_FIELD;
    private static final Field OVERWRITABLE_MODIFIER_FIELD;
    static {
        // Each lookup is independent, so one missing field leaves the other handles usable.
        SIMPLE_STORAGE_INVENTORY_FIELD = findField(SimpleStorageFurnitureController.class, "inventory");
        SIMPLE_STORAGE_TEMPLATE_FIELD = findField(SimpleStorageFurnitureController.class, "template");
        DISPLAY_SAVED_ITEM_FIELD = findField(DisplayItemFurnitureController.class, "savedItem");
        DISPLAY_BEHAVIOR_FIELD = findField(DisplayItemFurnitureController.class, "behavior");
        OVERWRITABLE_MODIFIER_FIELD = findField(OverwritableItemNameProcessor.class, "modifier");
    }

    /**
     * Resolves a field declared directly on the owner (inherited fields are not searched) and
     * makes it accessible. Any failure, including a missing field or a refused setAccessible,
     * yields null instead of breaking class initialization.
     */
    private static Field findField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Replaced as a whole by refreshLocaleSnapshot and never changed in place. It is volatile, so
     * readers on other threads see the newest snapshot without locking.
     */
    private volatile CraftEngineLocaleSnapshot localeSnapshot = CraftEngineLocaleSnapshot.EMPTY;
    /**
     * Written right after localeSnapshot in the same refresh, and only when the whole refresh
     * succeeds.
     */
    private volatile LoadedCounts loadedCounts = LoadedCounts.EMPTY;

    // ------------------------------------------------------------------
    // Availability
    // ------------------------------------------------------------------

    @Override
    public boolean isAvailable() {
        // Always true. This class refers to CraftEngine types directly, including in its static
        // initializer outside any try, so it cannot be initialized without them.
        return true;
    }

    // ------------------------------------------------------------------
    // Items
    // ------------------------------------------------------------------

    @Override
    public String getCustomItemId(ItemStack item) {
        // Null and air stacks are never custom. Ids are lower-cased with Locale.ROOT so they match
        // the lower-cased ids that refreshLocaleSnapshot registers.
        if (item == null || item.getType().isAir()) return null;
        try {
            Key id = CraftEngineItems.getCustomItemId(item);
            return id == null ? null : id.asString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public ItemStack buildCustomItem(String customId, int amount) {
        // Null or empty ids and non-positive amounts return before the item registry is touched.
        if (customId == null || customId.isEmpty() || amount <= 0) return null;
        try {
            // Looked up by the raw string. Block and furniture ids go through parseKey instead.
            BukkitItemDefinition def = CraftEngineItems.byId(customId);
            if (def == null) return null;
            ItemStack built = def.buildBukkitItem(ItemBuildContext.empty(), amount);
            // The amount is forced afterwards in case the definition builds a different stack
            // size. For example, asking for 64 from a definition that builds 1 gives a stack set
            // to 64.
            if (built != null && built.getAmount() != amount) {
                built.setAmount(amount);
            }
            return built;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public boolean isCustomItemId(String id) {
        if (id == null || id.isEmpty()) return false;
        try {
            // The raw string is passed as is: it is not trimmed or lower-cased, and a namespace
            // separator is not required.
            return CraftEngineItems.byId(id) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Blocks
    // ------------------------------------------------------------------

    @Override
    public boolean isCustomBlock(Block block) {
        if (block == null) return false;
        try {
            return CraftEngineBlocks.isCustomBlock(block);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean isCustomBlockId(String id) {
        // parseKey rejects ids without ':', so "chair" is false while "NS:Chair" is looked up as
        // "ns:chair".
        Key k = parseKey(id);
        if (k == null) return false;
        try {
            return CraftEngineBlocks.byId(k) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public String getCustomBlockStateString(Block block) {
        if (block == null) return null;
        try {
            ImmutableBlockState state = CraftEngineBlocks.getCustomBlockState(block);
            // Null and empty states both mean the block is not a custom block. The string returned
            // here is what resolveBlockState parses back with BlockStateParser.
            if (state == null || state.isEmpty()) return null;
            return state.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public BlockData getCustomBlockBukkitData(String blockStateString, String blockId) {
        // Prefers the serialized state string and falls back to the default state of the block id.
        // A null result means neither could be resolved.
        ImmutableBlockState state = resolveBlockState(blockStateString, blockId);
        if (state == null) return null;
        try {
            return CraftEngineBlocks.getBukkitBlockData(state);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public boolean placeCustomBlock(Location location, String blockStateString, String blockId) {
        // A location without a world cannot be placed into, so it is rejected before any state is
        // resolved.
        if (location == null || location.getWorld() == null) return false;
        ImmutableBlockState state = resolveBlockState(blockStateString, blockId);
        if (state == null) return false;
        try {
            // Unlike the lookup methods, placement failures are passed to ErrorReporter before
            // returning false.
            return CraftEngineBlocks.place(location, state, 18, false, false);
        } catch (Throwable error) {
            ErrorReporter.report(error);
            return false;
        }
    }

    @Override
    public boolean removeCustomBlock(Block block, boolean clearInventories) {
        if (block == null) return false;
        try {
            // Vanilla blocks are left untouched and report false, even when clearInventories is
            // set.
            if (!CraftEngineBlocks.isCustomBlock(block)) return false;
            if (clearInventories) {
                Inventory storage = getBlockStorageInventory(block);
                if (storage != null) {
                    // Pending container changes for this position are flushed while the storage
                    // still holds its items. Clearing first would make that flush see an empty
                    // inventory.
                    InventoryChangeListener.flushPendingContainer(storage, block.getLocation());
                    storage.clear();
                    // Marks the block entity changed so CraftEngine picks up the emptied inventory
                    // before the block itself is removed.
                    markBlockEntityChanged(block);
                }
            }
            return CraftEngineBlocks.remove(block, false);
        } catch (Throwable error) {
            ErrorReporter.report(error);
            return false;
        }
    }

    @Override
    public ItemStack[] getCustomBlockStorageContents(Block block) {
        // Null here means there is no storage block entity, which callers can tell apart from an
        // empty storage that yields an array.
        Inventory storage = getBlockStorageInventory(block);
        if (storage == null) return null;
        return ItemUtils.getContainerState(storage.getContents());
    }

    /**
     * Order of resolution: a non-empty state string is parsed first. If parsing gives null or an
     * empty state, the default state of the block id's definition is used. For example, an empty
     * state string together with "ns:table" returns the default state of ns:table. Any exception,
     * such as a malformed state string, yields null rather than falling through to the id.
     */
    private ImmutableBlockState resolveBlockState(String blockStateString, String blockId) {
        try {
            if (blockStateString != null && !blockStateString.isEmpty()) {
                ImmutableBlockState parsed = BlockStateParser.deserialize(blockStateString);
                if (parsed != null && !parsed.isEmpty()) return parsed;
            }
            Key k = parseKey(blockId);
            if (k == null) return null;
            BlockDefinition def = CraftEngineBlocks.byId(k);
            if (def == null) return null;
            return def.defaultState();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Furniture — placement
    // ------------------------------------------------------------------

    @Override
    public boolean isCustomFurnitureId(String id) {
        // Same key rules as isCustomBlockId, checked against the furniture registry.
        Key k = parseKey(id);
        if (k == null) return false;
        try {
            return CraftEngineFurniture.byId(k) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean placeFurniture(Location location, String furnitureId, String variant, byte[] pdcBytes) {
        if (location == null || location.getWorld() == null) return false;
        Key k = parseKey(furnitureId);
        if (k == null) return false;
        try {
            FurnitureDefinition def = CraftEngineFurniture.byId(k);
            if (def == null) return false;
            FurniturePersistentData pd = null;
            // Decode failures are swallowed in their own try, so a corrupt payload falls back to
            // placement by variant only instead of failing the whole placement.
            if (pdcBytes != null && pdcBytes.length > 0) {
                try {
                    pd = FurniturePersistentData.fromBytes(pdcBytes);
                } catch (Throwable ignored) {
                    pd = null;
                }
            }
            if (pd == null) {
                // Without usable data, an explicit variant is used; otherwise the definition's
                // anyVariantName is used.
                String effectiveVariant = (variant == null || variant.isEmpty()) ? def.anyVariantName() : variant;
                pd = FurniturePersistentData.ofVariant(effectiveVariant);
            } else if ((variant != null && !variant.isEmpty()) && pd.variant().isEmpty()) {
                pd.setVariant(variant);
            }
            // Reports true once place returns without throwing. Its return value is not inspected.
            CraftEngineFurniture.place(location, def, pd, false);
            return true;
        } catch (Throwable error) {
            ErrorReporter.report(error);
            return false;
        }
    }

    @Override
    public boolean removeFurniture(Location location, String furnitureId, boolean clearInventories) {
        if (location == null || location.getWorld() == null) return false;
        if (furnitureId == null || furnitureId.isEmpty()) return false;
        // Ids are compared case-insensitively by lower-casing both the target and each furniture
        // id.
        String targetId = furnitureId.toLowerCase(Locale.ROOT);
        try {
            World world = location.getWorld();
            // Shifting by 4 turns block coordinates into chunk coordinates, and the arithmetic
            // shift floors negatives. For example, x=33 gives chunk 2 and x=-1 gives chunk -1.
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            // An unloaded chunk is not loaded here; the call simply reports false.
            if (!world.isChunkLoaded(chunkX, chunkZ)) return false;

            Chunk chunk = world.getChunkAt(chunkX, chunkZ);
            BukkitFurniture bestMatch = null;
            double bestDistSq = Double.MAX_VALUE;

            // Only the chunk that holds the location is scanned. Each entity is mapped to its
            // loaded furniture, if any.
            for (Entity entity : chunk.getEntities()) {
                BukkitFurniture furniture = CraftEngineFurniture.getLoadedFurnitureByMetaEntity(entity);
                if (furniture == null || !furniture.isValid()) continue;
                if (!targetId.equals(furniture.id().asString().toLowerCase(Locale.ROOT))) continue;

                Location fLoc = furniture.location();
                if (fLoc == null) continue;
                if (!world.equals(fLoc.getWorld())) continue;
                double distSq = fLoc.distanceSquared(location);
                // Candidates must lie within one block, since the squared distance must be at most
                // 1.0. The nearest one wins, and on a tie the first one found is kept because the
                // comparison is strict. For example, candidates at 0.25 and 0.81 pick the 0.25
                // one.
                if (distSq > 1.0) continue;
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestMatch = furniture;
                }
            }
            if (bestMatch == null) return false;

            // Inventories are cleared before removal, while the furniture and its controllers
            // still exist.
            if (clearInventories) {
                clearFurnitureInventories(bestMatch);
            }
            CraftEngineFurniture.remove(bestMatch, false, false);
            return true;
        } catch (Throwable error) {
            ErrorReporter.report(error);
            return false;
        }
    }

    @Override
    public boolean isFurnitureEntity(Entity entity) {
        if (entity == null) return false;
        try {
            // Collision entities count as furniture too, so a hit on either kind of entity is
            // recognized.
            return CraftEngineFurniture.isFurniture(entity) || CraftEngineFurniture.isCollisionEntity(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Furniture — container / entity inventory
    // ------------------------------------------------------------------

    @Override
    public boolean isVirtualContainer(InventoryHolder holder) {
        // Any inventory held by CraftEngine's WorldlyContainerHolder is treated as virtual. No
        // CraftEngine call is made, so this cannot throw.
        return holder instanceof WorldlyContainerHolder;
    }

    @Override
    public Location resolveContainerLocation(Inventory inventory) {
        if (inventory == null) return null;
        try {
            // Uses the Paper adapter's holder lookup when an adapter is installed; otherwise it
            // falls back to Inventory.getHolder.
            InventoryHolder holder = PaperAdapter.ADAPTER != null
                    ? PaperAdapter.ADAPTER.getHolder(inventory, false)
                    : inventory.getHolder();
            if (!(holder instanceof WorldlyContainerHolder worldlyHolder)) return null;
            WorldPosition pos = worldlyHolder.pos();
            if (pos == null || pos.world == null) return null;
            Object platformWorld = pos.world.platformWorld();
            if (!(platformWorld instanceof World bukkitWorld)) return null;
            // Position components are floored to the block grid. For example, (10.5, 64.0, -3.2)
            // becomes block (10, 64, -4).
            return new Location(bukkitWorld,
                    (int) Math.floor(pos.x),
                    (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z));
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public Inventory resolveBlockOrFurnitureInventory(Block block) {
        if (block == null) return null;
        // A storage block entity takes precedence over furniture at the same block.
        Inventory blockInv = getBlockStorageInventory(block);
        if (blockInv != null) return blockInv;

        BukkitFurniture furniture = findFurnitureAtBlock(block);
        if (furniture != null) {
            return getFurnitureStorageInventory(furniture);
        }
        return null;
    }

    @Override
    public void markContainerChanged(Block block, Inventory inventory) {
        if (block == null) return;
        try {
            // Prefer the block entity path for CraftEngine custom blocks.
            if (markBlockEntityChanged(block)) return;

            // Fallback: mark CraftEngine furniture dirty and save persistent data immediately.
            BukkitFurniture furniture = findFurnitureAtBlock(block);
            // Only valid furniture is touched. The dirty flag is set first because saveIfDirty
            // writes only when the furniture is marked unsaved.
            if (furniture != null && furniture.isValid()) {
                furniture.setUnsaved();
                furniture.saveIfDirty();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean hasDisplayFurniture(Block block) {
        // Only the first furniture that findFurnitureAtBlock returns is considered, even if
        // several share the block.
        BukkitFurniture furniture = findFurnitureAtBlock(block);
        return furniture != null && findDisplayController(furniture) != null;
    }

    @Override
    public ItemStack getDisplayFurnitureItem(Block block) {
        BukkitFurniture furniture = findFurnitureAtBlock(block);
        if (furniture == null) return null;
        DisplayItemFurnitureController controller = findDisplayController(furniture);
        // The item returned is a clone, so changing it does not change the furniture.
        return controller == null ? null : getDisplayItem(controller);
    }

    @Override
    public boolean setDisplayFurnitureItem(Block block, ItemStack item) {
        BukkitFurniture furniture = findFurnitureAtBlock(block);
        if (furniture == null) return false;
        DisplayItemFurnitureController controller = findDisplayController(furniture);
        if (controller == null) return false;
        // Persistence and the client refresh are handled inside setDisplayItem.
        return setDisplayItem(furniture, controller, item);
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    Inventory getBlockStorageInventory(Block block) {
        // Goes through CraftEngine's storage world for the Bukkit world. A missing world, block
        // entity or controller, or an invalid block entity, all yield null.
        if (block == null || block.getWorld() == null) return null;
        try {
            CEWorld ceWorld = BukkitWorldManager.instance().getStorageWorld(block.getWorld());
            if (ceWorld == null) return null;
            BlockEntity blockEntity = ceWorld.getBlockEntityAtIfLoaded(
                    new BlockPos(block.getX(), block.getY(), block.getZ()), false);
            if (blockEntity == null || !blockEntity.isValid() || blockEntity.controller == null) {
                return null;
            }
            // Take the inventory of the first SimpleStorageBlockEntityController on the block entity.
            Inventory[] found = new Inventory[1];
            // A one-element array serves as a mutable holder, because the lambda may only capture
            // effectively final locals. The null check keeps the first inventory if several
            // controllers match.
            blockEntity.controller.let(SimpleStorageBlockEntityController.class, ctrl -> {
                if (found[0] == null) {
                    found[0] = ctrl.inventory();
                }
            });
            return found[0];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true only when a valid block entity exists and was marked changed.
     * markContainerChanged uses this result to decide whether to try furniture instead.
     */
    private boolean markBlockEntityChanged(Block block) {
        try {
            CEWorld ceWorld = BukkitWorldManager.instance().getStorageWorld(block.getWorld());
            if (ceWorld == null) return false;
            BlockPos pos = new BlockPos(block.getX(), block.getY(), block.getZ());
            BlockEntity blockEntity = ceWorld.getBlockEntityAtIfLoaded(pos, false);
            if (blockEntity == null || !blockEntity.isValid()) return false;
            ceWorld.blockEntityChanged(pos);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches furniture whose anchor location falls in the same block as the given block, not by
     * distance. The first match in the chunk's entity order is returned, and any exception yields
     * null.
     */
    BukkitFurniture findFurnitureAtBlock(Block block) {
        if (block == null || block.getWorld() == null) return null;
        World world = block.getWorld();
        // Same block-to-chunk shift as in removeFurniture. Unloaded chunks return null without
        // loading them.
        int chunkX = block.getX() >> 4;
        int chunkZ = block.getZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return null;

        try {
            Chunk chunk = world.getChunkAt(chunkX, chunkZ);
            for (Entity entity : chunk.getEntities()) {
                BukkitFurniture furniture = CraftEngineFurniture.getLoadedFurnitureByMetaEntity(entity);
                if (furniture == null || !furniture.isValid()) continue;
                Location fLoc = furniture.location();
                if (fLoc == null) continue;
                if (fLoc.getBlockX() == block.getX()
                        && fLoc.getBlockY() == block.getY()
                        && fLoc.getBlockZ() == block.getZ()) {
                    return furniture;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks one index per configured behavior and asks the controller for a storage controller at
     * each index. The first non-null controller is returned, and null means the furniture has no
     * storage behavior.
     */
    SimpleStorageFurnitureController findStorageController(BukkitFurniture furniture) {
        if (furniture == null || furniture.config == null || furniture.controller == null) return null;
        List<FurnitureBehaviorTemplate> behaviors = furniture.config.behaviors();
        for (int i = 0; i < behaviors.size(); i++) {
            SimpleStorageFurnitureController ctrl = furniture.controller.get(SimpleStorageFurnitureController.class, i);
            if (ctrl != null) return ctrl;
        }
        return null;
    }

    /**
     * Same index walk as findStorageController, but for the display-item controller.
     */
    DisplayItemFurnitureController findDisplayController(BukkitFurniture furniture) {
        if (furniture == null || furniture.config == null || furniture.controller == null) return null;
        List<FurnitureBehaviorTemplate> behaviors = furniture.config.behaviors();
        for (int i = 0; i < behaviors.size(); i++) {
            DisplayItemFurnitureController ctrl = furniture.controller.get(DisplayItemFurnitureController.class, i);
            if (ctrl != null) return ctrl;
        }
        return null;
    }

    /**
     * Reads the controller's private inventory field reflectively. It returns null when there is
     * no storage controller or the field handle could not be resolved.
     */
    Inventory getFurnitureStorageInventory(BukkitFurniture furniture) {
        SimpleStorageFurnitureController ctrl = findStorageController(furniture);
        if (ctrl == null || SIMPLE_STORAGE_INVENTORY_FIELD == null) return null;
        try {
            return (Inventory) SIMPLE_STORAGE_INVENTORY_FIELD.get(ctrl);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * An empty saved item, or a saved item that is not a BukkitItem, counts as no display item. A
     * clone is returned so callers cannot change the live item.
     */
    ItemStack getDisplayItem(DisplayItemFurnitureController ctrl) {
        if (ctrl == null || DISPLAY_SAVED_ITEM_FIELD == null) return null;
        try {
            Object raw = DISPLAY_SAVED_ITEM_FIELD.get(ctrl);
            if (!(raw instanceof BukkitItem bukkit)) return null;
            if (bukkit.isEmpty()) return null;
            ItemStack stack = bukkit.getBukkitItem();
            return stack == null ? null : stack.clone();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null, air or non-positive stack clears the display with Item.empty(). Otherwise a clone is
     * adapted, so the caller's stack stays separate from the furniture.
     */
    boolean setDisplayItem(BukkitFurniture furniture, DisplayItemFurnitureController ctrl, ItemStack stack) {
        if (ctrl == null || DISPLAY_SAVED_ITEM_FIELD == null) return false;
        try {
            Object newItem;
            if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
                newItem = Item.empty();
            } else {
                newItem = BukkitAdaptor.adapt(stack.clone());
            }
            // The field is written before saving, so the saved data contains the new item.
            // setUnsaved is needed because saveIfDirty writes only dirty furniture.
            DISPLAY_SAVED_ITEM_FIELD.set(ctrl, newItem);
            // Persist the new state.
            furniture.setUnsaved();
            furniture.saveIfDirty();
            // Re-render display entities so client sees the new item.
            furniture.refreshElements();
            // refreshElements re-renders the display entities; it runs only after the save has
            // succeeded.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Storage is flushed at the furniture's location and then cleared, so the flush sees the old
     * contents. If the location is null, the flush is skipped but the clear still happens.
     */
    void clearFurnitureInventories(BukkitFurniture furniture) {
        Inventory storage = getFurnitureStorageInventory(furniture);
        if (storage != null) {
            Location fLoc = furniture.location();
            if (fLoc != null) {
                InventoryChangeListener.flushPendingContainer(storage, fLoc);
            }
            storage.clear();
        }
        DisplayItemFurnitureController display = findDisplayController(furniture);
        if (display != null && DISPLAY_SAVED_ITEM_FIELD != null) {
            try {
                // Unlike setDisplayItem, this write does not save or refresh the furniture. A
                // failure here is ignored and does not undo the storage clear above.
                DISPLAY_SAVED_ITEM_FIELD.set(display, Item.empty());
            } catch (Throwable ignored) {
            }
        }
    }

    // ------------------------------------------------------------------
    // PDC capture
    // ------------------------------------------------------------------

    byte[] captureStrippedFurniturePdcBytes(BukkitFurniture furniture) {
        // Saves first so the bytes reflect the current in-memory state. Null or empty bytes return
        // null.
        if (furniture == null || furniture.persistentData == null) return null;
        try {
            furniture.saveIfDirty();
            byte[] raw = furniture.persistentData.toBytes();
            if (raw == null || raw.length == 0) return null;

            List<String> keysToStrip = collectContainerDataKeys(furniture);
            // Without storage or display behaviors, nothing is stripped and the original bytes are
            // returned as is.
            if (keysToStrip.isEmpty()) return raw;

            // Strips from a freshly decoded copy, so the live persistentData keeps its container
            // contents. The result can be decoded again with FurniturePersistentData.fromBytes, as
            // placeFurniture does.
            FurniturePersistentData copy = FurniturePersistentData.fromBytes(raw);
            // The "data" tag comes back untyped, which is why removal and the emptiness check use
            // reflection.
            Object customData = copy.getTag("data");
            if (customData != null) {
                stripKeysFromTag(customData, keysToStrip);
                // A tag left empty after stripping is removed entirely instead of being kept as an
                // empty entry.
                if (isTagEmpty(customData)) {
                    copy.removeTag("data");
                }
            }
            return copy.toBytes();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects at most two keys, the storage key and then the display key. Each behavior
     * template's customDataKey overrides the default, and a failed reflective read keeps the
     * default.
     */
    private List<String> collectContainerDataKeys(BukkitFurniture furniture) {
        List<String> keys = new ArrayList<>(2);

        SimpleStorageFurnitureController storage = findStorageController(furniture);
        if (storage != null) {
            String customKey = DEFAULT_FURNITURE_STORAGE_KEY;
            if (SIMPLE_STORAGE_TEMPLATE_FIELD != null) {
                try {
                    Object tpl = SIMPLE_STORAGE_TEMPLATE_FIELD.get(storage);
                    if (tpl instanceof SimpleStorageFurnitureBehaviorTemplate t && t.customDataKey != null) {
                        customKey = t.customDataKey;
                    }
                } catch (Throwable ignored) {
                }
            }
            keys.add(customKey);
        }

        DisplayItemFurnitureController display = findDisplayController(furniture);
        if (display != null) {
            String customKey = DEFAULT_FURNITURE_DISPLAY_KEY;
            if (DISPLAY_BEHAVIOR_FIELD != null) {
                try {
                    Object tpl = DISPLAY_BEHAVIOR_FIELD.get(display);
                    if (tpl instanceof DisplayItemFurnitureBehaviorTemplate t && t.customDataKey != null) {
                        customKey = t.customDataKey;
                    }
                } catch (Throwable ignored) {
                }
            }
            keys.add(customKey);
        }

        return keys;
    }

    /**
     * Finds a public remove(String) on the tag's runtime class and calls it once per key. A
     * failure part way through keeps the removals already made and skips the rest.
     */
    private static void stripKeysFromTag(Object compoundTag, List<String> keys) {
        try {
            Method removeMethod = compoundTag.getClass().getMethod("remove", String.class);
            for (String key : keys) {
                removeMethod.invoke(compoundTag, key);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any failure, or a non-Boolean result, reports not empty, so the "data" tag is kept.
     */
    private static boolean isTagEmpty(Object compoundTag) {
        try {
            Method isEmptyMethod = compoundTag.getClass().getMethod("isEmpty");
            Object result = isEmptyMethod.invoke(compoundTag);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Locale snapshot
    // ------------------------------------------------------------------

    @Override
    public CraftEngineLocaleSnapshot localeSnapshot() {
        return localeSnapshot;
    }

    @Override
    public boolean isKnownLoadedId(String id) {
        // The snapshot is checked first. The live registries then cover ids loaded since the last
        // refresh, or ids checked before any refresh has run.
        if (id == null || id.isEmpty()) return false;
        String normalized = id.toLowerCase(Locale.ROOT);
        if (localeSnapshot.containsLoadedId(normalized)) return true;
        return isCustomItemId(normalized) || isCustomBlockId(normalized) || isCustomFurnitureId(normalized);
    }

    @Override
    public Set<String> loadedIds() {
        // Reads the volatile field once, so the null check and the call use the same snapshot.
        CraftEngineLocaleSnapshot snapshot = localeSnapshot;
        return snapshot == null ? Collections.emptySet() : snapshot.loadedIds();
    }

    @Override
    public LoadedCounts loadedCounts() {
        return loadedCounts;
    }

    /**
     * Items are processed before blocks and furniture because resolveBlockOrFurnitureFallback
     * copies names from a furniture's linked item, which must already be in the builder.
     */
    @Override
    public void refreshLocaleSnapshot() {
        try {
            TranslationManager tm = TranslationManager.instance();
            // zh_cn client language data supplies both the client key checks and the Chinese
            // names; null when the translation manager or its client data is missing.
            ClientLangData zhClientLang = null;
            if (tm != null && tm.clientLangData() != null) {
                zhClientLang = tm.clientLangData().get("zh_cn");
            }
            Map<String, ServerLangData> serverLangData =
                    tm == null ? Collections.emptyMap() : tm.serverLangData();

            CraftEngineLocaleSnapshot.Builder builder = CraftEngineLocaleSnapshot.builder();

            Map<Key, ItemDefinition> loadedItems = CraftEngineItems.loadedItems();
            for (Map.Entry<Key, ItemDefinition> entry : loadedItems.entrySet()) {
                Key key = entry.getKey();
                ItemDefinition def = entry.getValue();
                String id = key.asString().toLowerCase(Locale.ROOT);
                // Every loaded id is registered even when no name can be resolved, so
                // isKnownLoadedId still recognizes it.
                builder.registerId(id);
                resolveItemLocalization(builder, id, key, def, tm, zhClientLang, serverLangData);
            }

            Map<Key, BlockDefinition> loadedBlocks = CraftEngineBlocks.loadedBlocks();
            for (Map.Entry<Key, BlockDefinition> entry : loadedBlocks.entrySet()) {
                Key key = entry.getKey();
                String id = key.asString().toLowerCase(Locale.ROOT);
                builder.registerId(id);
                // The client key is built from the key parts. For example, ns:oak_chair becomes
                // "block.ns.oak_chair".
                String blockClientKey = "block." + key.namespace() + "." + key.value();
                resolveBlockOrFurnitureFallback(builder, id, blockClientKey, null, tm, zhClientLang, serverLangData);
            }

            Map<Key, FurnitureDefinition> loadedFurniture = CraftEngineFurniture.loadedFurniture();
            for (Map.Entry<Key, FurnitureDefinition> entry : loadedFurniture.entrySet()) {
                Key key = entry.getKey();
                FurnitureDefinition def = entry.getValue();
                String id = key.asString().toLowerCase(Locale.ROOT);
                builder.registerId(id);
                String furnitureClientKey = "furniture." + key.namespace() + "." + key.value();
                String fallbackItemId = null;
                // The linked item id is used only when the definition, its settings and the item
                // id are all present. It is lower-cased to match the item ids registered above.
                if (def != null && def.settings() != null && def.settings().itemId() != null) {
                    fallbackItemId = def.settings().itemId().asString().toLowerCase(Locale.ROOT);
                }
                resolveBlockOrFurnitureFallback(builder, id, furnitureClientKey, fallbackItemId, tm, zhClientLang, serverLangData);
            }

            // Snapshot and counts are published only after all three registries were processed. If
            // an exception occurs, both keep their previous values.
            this.localeSnapshot = builder.build();
            this.loadedCounts = new LoadedCounts(loadedItems.size(), loadedBlocks.size(), loadedFurniture.size());
        } catch (Throwable ignored) {
            // snapshot refresh is best-effort
            // never crash callers
        }
    }

    /**
     * Resolves a client key and a Chinese name for an item, in this order: the name template's
     * tags; then the default "item.ns.value" and "block.ns.value" client keys; then the server
     * language data. For example, a template "<tr:item.ns.cup>" sets clientKey to "item.ns.cup",
     * and zhName comes from expanding the template. Only non-null results are stored.
     */
    private void resolveItemLocalization(CraftEngineLocaleSnapshot.Builder builder, String id,
                                         Key key, ItemDefinition def,
                                         TranslationManager tm, ClientLangData zhClientLang,
                                         Map<String, ServerLangData> serverLangData) {
        String rawTemplate = extractItemNameTemplate(def);
        String clientKey = null;
        String zhName = null;

        if (rawTemplate != null && !rawTemplate.isEmpty()) {
            Matcher langMatcher = LANG_TAG_PATTERN.matcher(rawTemplate);
            if (langMatcher.find()) {
                // Only the first client-style tag in the template becomes the client key.
                clientKey = langMatcher.group(1);
            }
            String expanded = expandTemplateToZh(rawTemplate, tm, zhClientLang, serverLangData);
            zhName = CraftEngineLocaleSnapshot.stripFormatting(expanded);
        }

        String defaultItemKey = "item." + key.namespace() + "." + key.value();
        String defaultBlockKey = "block." + key.namespace() + "." + key.value();

        // Without a tag-derived key, the default item key is preferred over the block key, and
        // either is chosen only if the zh_cn client data knows it.
        if (clientKey == null && zhClientLang != null) {
            if (zhClientLang.translate(defaultItemKey) != null) {
                clientKey = defaultItemKey;
            } else if (zhClientLang.translate(defaultBlockKey) != null) {
                clientKey = defaultBlockKey;
            }
        } else if (clientKey != null && zhClientLang != null && zhClientLang.translate(clientKey) == null) {
            if (zhName == null && zhClientLang.translate(defaultItemKey) != null) {
                zhName = zhClientLang.translate(defaultItemKey);
            }
        }

        if (zhName == null && zhClientLang != null) {
            // The client fallback chain is: the chosen key, then the default item key, then the
            // default block key.
            String fromClient = clientKey != null ? zhClientLang.translate(clientKey) : null;
            if (fromClient == null) fromClient = zhClientLang.translate(defaultItemKey);
            if (fromClient == null) fromClient = zhClientLang.translate(defaultBlockKey);
            zhName = CraftEngineLocaleSnapshot.stripFormatting(fromClient);
        }

        // Server lookups are the last resort and try the item key before the block key.
        if (zhName == null) {
            zhName = lookupServerZh(defaultItemKey, tm, serverLangData);
            if (zhName == null) {
                zhName = lookupServerZh(defaultBlockKey, tm, serverLangData);
            }
        }

        if (clientKey != null) builder.putClientKey(id, clientKey);
        if (zhName != null) builder.putChineseName(id, zhName);
    }

    /**
     * Fallback order: the client translation of the primary key (stores both key and name), else
     * the server translation (stores the name only), else whatever the linked item already has in
     * the builder. For example, furniture ns:chair with no translations of its own, linked to item
     * ns:chair_item, takes that item's key and name.
     */
    private void resolveBlockOrFurnitureFallback(CraftEngineLocaleSnapshot.Builder builder, String id,
                                                 String primaryClientKey, String linkedItemId,
                                                 TranslationManager tm, ClientLangData zhClientLang,
                                                 Map<String, ServerLangData> serverLangData) {
        if (zhClientLang != null) {
            String direct = zhClientLang.translate(primaryClientKey);
            if (direct != null) {
                builder.putClientKey(id, primaryClientKey);
                builder.putChineseName(id, direct);
                return;
            }
        }
        String serverZh = lookupServerZh(primaryClientKey, tm, serverLangData);
        if (serverZh != null) {
            builder.putChineseName(id, serverZh);
            return;
        }
        if (linkedItemId != null) {
            // These values exist only because refreshLocaleSnapshot registers items before
            // furniture.
            String linkedClientKey = builder.getClientKey(linkedItemId);
            String linkedZh = builder.getChineseName(linkedItemId);
            if (linkedClientKey != null) {
                builder.putClientKey(id, linkedClientKey);
            }
            if (linkedZh != null) {
                builder.putChineseName(id, linkedZh);
            }
        }
    }

    /**
     * Client-bound processors are searched before the regular processors, so a client-side name
     * wins.
     */
    private String extractItemNameTemplate(ItemDefinition def) {
        if (def == null) return null;
        String found = findNameInProcessors(def.clientBoundProcessors());
        if (found != null) return found;
        return findNameInProcessors(def.processors());
    }

    /**
     * Returns the name of the first processor that has one, scanning in array order.
     */
    private String findNameInProcessors(ItemProcessor[] processors) {
        if (processors == null) return null;
        for (ItemProcessor processor : processors) {
            String name = extractProcessorName(processor);
            if (name != null) return name;
        }
        return null;
    }

    /**
     * Same scan for the client-bound processor array type.
     */
    private String findNameInProcessors(NetworkItemProcessor[] processors) {
        if (processors == null) return null;
        for (NetworkItemProcessor processor : processors) {
            String name = extractProcessorName(processor);
            if (name != null) return name;
        }
        return null;
    }

    /**
     * Recognizes three processor kinds. Any other kind, or an unreadable wrapped modifier, yields
     * null.
     */
    private String extractProcessorName(Object processor) {
        if (processor instanceof ItemNameProcessor itemName) {
            return itemName.itemName();
        }
        if (processor instanceof CustomNameProcessor customName) {
            return customName.customName();
        }
        // Overwritable item name: unwrap the inner modifier if it is an ItemNameProcessor.
        if (processor instanceof OverwritableItemNameProcessor && OVERWRITABLE_MODIFIER_FIELD != null) {
            try {
                Object inner = OVERWRITABLE_MODIFIER_FIELD.get(processor);
                if (inner instanceof ItemNameProcessor innerName) {
                    return innerName.itemName();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Expands the template in two passes. Pass one resolves <l10n>/<i18n> tags through server
     * data. Pass two resolves <lang>/<tr>/<translate> tags through the client data and then the
     * server data. Unresolved tags become empty strings. For example, "<l10n:a> <tr:b>" with only
     * b known yields " B".
     */
    private String expandTemplateToZh(String template, TranslationManager tm,
                                      ClientLangData zhClientLang,
                                      Map<String, ServerLangData> serverLangData) {
        String current = template;
        // Pass 1: <l10n:KEY> / <i18n:KEY> via server lang data.
        Matcher l10nMatcher = L10N_TAG_PATTERN.matcher(current);
        StringBuffer l10nBuf = new StringBuffer();
        while (l10nMatcher.find()) {
            String key = l10nMatcher.group(1);
            String resolved = lookupServerZh(key, tm, serverLangData);
            // quoteReplacement is needed because translations may contain '$' or '\', which
            // appendReplacement would otherwise read as group references.
            l10nMatcher.appendReplacement(l10nBuf, Matcher.quoteReplacement(resolved != null ? resolved : ""));
        }
        l10nMatcher.appendTail(l10nBuf);
        current = l10nBuf.toString();

        // Pass 2: <lang:KEY> / <tr:KEY> / <translate:KEY> via client lang, then server lang.
        Matcher langMatcher = LANG_TAG_PATTERN.matcher(current);
        StringBuffer langBuf = new StringBuffer();
        while (langMatcher.find()) {
            String key = langMatcher.group(1);
            String resolved = zhClientLang != null ? zhClientLang.translate(key) : null;
            if (resolved == null) {
                resolved = lookupServerZh(key, tm, serverLangData);
            }
            langMatcher.appendReplacement(langBuf, Matcher.quoteReplacement(resolved != null ? resolved : ""));
        }
        langMatcher.appendTail(langBuf);
        return langBuf.toString();
    }

    /**
     * Looks up the key in the server language map and translates it to Simplified Chinese.
     * Otherwise it falls back to the translation manager's plain translation. Empty results, and a
     * plain result equal to the key itself, count as no translation. Each hit is stripped of
     * formatting.
     */
    private String lookupServerZh(String key, TranslationManager tm,
                                  Map<String, ServerLangData> serverLangData) {
        if (key == null || key.isEmpty()) return null;
        if (serverLangData != null) {
            ServerLangData serverData = serverLangData.get(key);
            if (serverData != null) {
                String translated = serverData.translate(Locale.SIMPLIFIED_CHINESE);
                if (translated != null && !translated.isEmpty()) {
                    return CraftEngineLocaleSnapshot.stripFormatting(translated);
                }
            }
        }
        // Fallback: plain translation through the TranslationManager.
        if (tm != null) {
            try {
                String plain = tm.plainTranslation(key, Locale.SIMPLIFIED_CHINESE);
                if (plain == null || plain.isEmpty() || plain.equals(key)) return null;
                return CraftEngineLocaleSnapshot.stripFormatting(plain);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The ':' check runs before trimming and lower-casing. For example, " NS:Chair " is accepted
     * and becomes "ns:chair", while "chair" returns null. A value that Key.of rejects also yields
     * null.
     */
    private static Key parseKey(String id) {
        if (id == null || id.isEmpty() || !id.contains(":")) return null;
        try {
            return Key.of(id.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return null;
        }
    }
}
