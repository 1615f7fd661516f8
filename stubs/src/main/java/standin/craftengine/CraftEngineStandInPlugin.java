// Stand-in plug-in: "CraftEngine", which loads a few demo items, blocks and furniture and lets the console and
// tests place, use and break them as a player would, firing CraftEngine's events.
package standin.craftengine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineFurniture;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureHitEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.FurniturePlaceEvent;
import net.momirealms.craftengine.bukkit.block.entity.SimpleStorageBlockEntityController;
import net.momirealms.craftengine.bukkit.entity.furniture.BukkitFurniture;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.DisplayItemFurnitureBehaviorTemplate;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.SimpleStorageFurnitureBehaviorTemplate;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.world.BukkitWorldManager;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.parser.BlockStateParser;
import net.momirealms.craftengine.core.entity.furniture.FurnitureDefinition;
import net.momirealms.craftengine.core.entity.furniture.FurniturePersistentData;
import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.item.processor.ItemNameProcessor;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.item.processor.NetworkItemProcessor;
import net.momirealms.craftengine.core.plugin.locale.ClientLangData;
import net.momirealms.craftengine.core.plugin.locale.ServerLangData;
import net.momirealms.craftengine.core.plugin.locale.TranslationManager;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CraftEngineStandInPlugin extends JavaPlugin {

    /**
     * Blocks demo:ruby_block (property lit) and demo:crate (27-slot storage); furniture demo:chair (two variants, a
     * hitbox), demo:cabinet (9-slot storage) and demo:pedestal (shows one item); an item of each id plus demo:ruby,
     * with Simplified Chinese names. Then CraftEngineReloadEvent, as CraftEngine fires after loading.
     */
    @Override
    public void onEnable() {
        item("demo:ruby", Material.DIAMOND, new ItemNameProcessor("<lang:item.demo.ruby>"));
        for (String id : List.of("demo:ruby_block", "demo:crate", "demo:chair", "demo:cabinet", "demo:pedestal")) {
            item(id, id.equals("demo:crate") ? Material.BARREL : id.equals("demo:ruby_block") ? Material.OBSIDIAN : Material.STICK);
        }
        CraftEngineBlocks.register(new BlockDefinition(Key.of("demo:ruby_block"), Material.OBSIDIAN, Map.of("lit", List.of("false", "true")), 0));
        CraftEngineBlocks.register(new BlockDefinition(Key.of("demo:crate"), Material.BARREL, Map.of(), 27));
        furniture("demo:chair", List.of("ground", "wall"), List.of(), true);
        furniture("demo:cabinet", List.of("default"), List.of(new SimpleStorageFurnitureBehaviorTemplate("craftengine:simple_storage_contents", 9)), false);
        furniture("demo:pedestal", List.of("default"), List.of(new DisplayItemFurnitureBehaviorTemplate("craftengine:display_item")), false);
        TranslationManager.instance().clientLangData().put("zh_cn", new ClientLangData(Map.of("item.demo.ruby", "红宝石",
                "block.demo.ruby_block", "红宝石块", "block.demo.crate", "板条箱", "furniture.demo.chair", "椅子")));
        TranslationManager.instance().serverLangData().put("furniture.demo.cabinet", new ServerLangData(Map.of(Locale.SIMPLIFIED_CHINESE, "柜子")));
        TranslationManager.instance().serverLangData().put("furniture.demo.pedestal", new ServerLangData(Map.of(Locale.SIMPLIFIED_CHINESE, "展示台")));
        new CraftEngineReloadEvent().callEvent();
    }

    private static void item(String id, Material material, ItemProcessor... processors) {
        CraftEngineItems.register(new BukkitItemDefinition(Key.of(id), material, processors, new NetworkItemProcessor[0]));
    }

    private static void furniture(String id, List<String> variants, List<FurnitureBehaviorTemplate> behaviors, boolean hitbox) {
        CraftEngineFurniture.register(new FurnitureDefinition(Key.of(id), variants.stream().map(FurnitureDefinition.Variant::new).toList(),
                new FurnitureDefinition.Settings(Key.of(id)), behaviors, hitbox));
    }

    /** A player places the custom block state (e.g. "demo:ruby_block[lit=true]"); false when unknown or cancelled. */
    public static boolean placeBlock(Player player, Location location, String state) {
        ImmutableBlockState parsed = BlockStateParser.deserialize(state);
        Block block = location.getBlock();
        return parsed != null && new CustomBlockPlaceEvent(player, block, parsed).callEvent() && CraftEngineBlocks.place(block.getLocation(), parsed, 3, true, true);
    }

    /** A player breaks the custom block; false when it is not one or the break was cancelled. */
    public static boolean breakBlock(Player player, Block block) {
        ImmutableBlockState state = CraftEngineBlocks.getCustomBlockState(block);
        return state != null && new CustomBlockBreakEvent(player, block, state).callEvent() && CraftEngineBlocks.remove(block, true);
    }

    /** A player clicks the custom block; a right click opens its storage. False when it is not one or cancelled. */
    public static boolean interactBlock(Player player, Block block, CustomBlockInteractEvent.Action action) {
        ImmutableBlockState state = CraftEngineBlocks.getCustomBlockState(block);
        if (state == null || !new CustomBlockInteractEvent(player, block, action, state).callEvent()) {
            return false;
        }
        BlockEntity entity = BukkitWorldManager.instance().getStorageWorld(block.getWorld()).getBlockEntityAtIfLoaded(new BlockPos(block.getX(), block.getY(), block.getZ()), true);
        if (action == CustomBlockInteractEvent.Action.RIGHT_CLICK && entity != null) {
            entity.controller.let(SimpleStorageBlockEntityController.class, storage -> player.openInventory(storage.inventory()));
        }
        return true;
    }

    /** A player places the furniture (its first variant); null when unknown or the placement was cancelled. */
    public static BukkitFurniture placeFurniture(Player player, Location location, String id) {
        FurnitureDefinition definition = CraftEngineFurniture.byId(Key.of(id));
        if (definition == null) {
            return null;
        }
        BukkitFurniture furniture = CraftEngineFurniture.place(location, definition, FurniturePersistentData.ofVariant(definition.anyVariantName()), true);
        if (!new FurniturePlaceEvent(player, furniture, furniture.location()).callEvent()) {
            CraftEngineFurniture.remove(furniture, false, false);
            return null;
        }
        return furniture;
    }

    /** A player hits the furniture anchored in the location's block, which breaks it; false when none or cancelled. */
    public static boolean hitFurniture(Player player, Location location) {
        BukkitFurniture furniture = furnitureAt(location);
        return furniture != null && new FurnitureHitEvent(player, furniture.location()).callEvent() && breakFurniture(player, location);
    }

    /** A player uses the furniture anchored in the location's block (opens a storage, swaps a shown item). */
    public static boolean interactFurniture(Player player, Location location) {
        BukkitFurniture furniture = furnitureAt(location);
        if (furniture == null || !new FurnitureInteractEvent(player, furniture, furniture.location()).callEvent()) {
            return false;
        }
        furniture.interact(player);
        return true;
    }

    /** A player breaks the furniture anchored in the location's block; false when none or cancelled. */
    public static boolean breakFurniture(Player player, Location location) {
        BukkitFurniture furniture = furnitureAt(location);
        if (furniture == null || !new FurnitureBreakEvent(player, furniture, furniture.location()).callEvent()) {
            return false;
        }
        CraftEngineFurniture.remove(furniture, true, true);
        return true;
    }

    /** The valid furniture whose anchor is in the location's block, or null. */
    public static BukkitFurniture furnitureAt(Location location) {
        for (Entity entity : location.getChunk().getEntities()) {
            BukkitFurniture furniture = CraftEngineFurniture.getLoadedFurnitureByMetaEntity(entity);
            Location anchor = furniture == null ? null : furniture.location();
            if (anchor != null && furniture.isValid() && anchor.getBlockX() == location.getBlockX() && anchor.getBlockY() == location.getBlockY() && anchor.getBlockZ() == location.getBlockZ()) {
                return furniture;
            }
        }
        return null;
    }
}
