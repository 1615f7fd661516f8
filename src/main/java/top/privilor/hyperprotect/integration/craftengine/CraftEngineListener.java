/*
 * Bridges CraftEngine custom block and furniture events into CoreProtect's inspector lookups and
 * logging queue. The LOWEST-priority handlers act for players in inspect mode: they cancel the
 * action, mark a recent-inspect window through CraftEngineBridge and run a container, interaction
 * or block lookup. A PlayerInteractEvent handler uses that window to cancel the vanilla interact
 * from the same click. The MONITOR handlers skip cancelled events and queue placements, breaks,
 * interactions and container contents, each gated by the world's Config flags, while
 * FarmControlEngine is told of block changes and decides which interactions to log. Furniture is
 * stored as a block entry at its block-aligned location, with an encoded marker string and
 * stripped PDC bytes as metadata, and some furniture records are deferred to a scheduled task so
 * they see the state after the event.
 */
package top.privilor.hyperprotect.integration.craftengine;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.language.Phrase;
import net.coreprotect.listener.block.BlockBreakListener;
import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.listener.player.inspector.BlockInspector;
import net.coreprotect.listener.player.inspector.ContainerInspector;
import net.coreprotect.listener.player.inspector.InteractionInspector;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.ItemUtils;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureHitEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.FurniturePlaceEvent;
import net.momirealms.craftengine.bukkit.entity.furniture.BukkitFurniture;
import net.momirealms.craftengine.bukkit.entity.furniture.behavior.DisplayItemFurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.item.Item;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.FarmControlEngine;

public final class CraftEngineListener implements Listener {

    /**
     * Shared by all handlers; it supplies storage inventories, display-item controllers, displayed
     * items and stripped PDC bytes for blocks and furniture.
     */
    private final CraftEngineHook hook;
    /**
     * The three inspectors are created once per listener and reused for every lookup.
     */
    private final BlockInspector blockInspector = new BlockInspector();
    private final ContainerInspector containerInspector = new ContainerInspector();
    private final InteractionInspector interactionInspector = new InteractionInspector();

    public CraftEngineListener(CraftEngineHook hook) {
        this.hook = hook;
    }

    // ─── 配置重载 ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCraftEngineReload(CraftEngineReloadEvent event) {
        // Runs at MONITOR, so the hook refreshes its snapshot after other listeners have seen the
        // reload.
        hook.refreshLocaleSnapshot();
    }

    // ─── 退出时清理查询状态 ─────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops the player's recent-inspect mark when they leave, so the bridge does not keep
        // entries for offline players.
        CraftEngineBridge.clearRecentInspect(event.getPlayer().getUniqueId());
    }

    // ─── 查询器：吸收交互事件，防止二次触发 ─────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteractAbsorb(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Reads the inspecting map directly, unlike isInspecting, so no permission check or
        // message happens here; a missing entry counts as false through Boolean.TRUE.equals.
        if (Boolean.TRUE.equals(ConfigHandler.inspecting.get(player.getName()))
            && CraftEngineBridge.isWithinRecentInspectWindow(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ─── 查询器：自定义方块交互查询 ─────────────────────────
    // 右键时按配置执行容器、交互或方块查询，其他操作执行方块查询

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCustomBlockInteractInspect(CustomBlockInteractEvent event) {
        Player player = event.player();
        // isInspecting also turns inspect mode off and sends a no-permission message when the
        // player lacks coreprotect.inspect.
        if (!isInspecting(player)) return;

        // The event is cancelled and the window marked before the null check below, so even a
        // click without a usable block still suppresses the matching vanilla interact.
        event.setCancelled(true);
        CraftEngineBridge.markRecentInspect(player.getUniqueId());

        Block block = event.bukkitBlock();
        if (block == null || block.getWorld() == null) return;

        // Right click picks a container lookup when container transactions are logged and the
        // block has a storage inventory, otherwise an interaction lookup when interactions are
        // logged, otherwise a block lookup; any other action always does a block lookup.
        if (event.action() == CustomBlockInteractEvent.Action.RIGHT_CLICK) {
            Config config = Config.getConfig(block.getWorld());
            if (config.CONTAINER_TRANSACTIONS && hook.getBlockStorageInventory(block) != null) {
                containerInspector.performContainerLookup(player, block.getLocation());
            } else if (config.PLAYER_INTERACTIONS) {
                interactionInspector.performInteractionLookup(player, block);
            } else {
                blockInspector.performBlockLookup(player, block.getState());
            }
        } else {
            blockInspector.performBlockLookup(player, block.getState());
        }
    }

    // ─── 查询器：家具敲击查询 ───────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onFurnitureHitInspect(FurnitureHitEvent event) {
        Player player = event.player();
        if (!isInspecting(player)) return;

        event.setCancelled(true);
        CraftEngineBridge.markRecentInspect(player.getUniqueId());

        Location loc = event.location();
        if (loc == null || loc.getWorld() == null) return;
        // A furniture hit always does a block lookup on the block that contains the furniture's
        // location.
        blockInspector.performBlockLookup(player, loc.getBlock().getState());
    }

    // ─── 查询器：家具交互查询 ───────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onFurnitureInteractInspect(FurnitureInteractEvent event) {
        Player player = event.player();
        if (!isInspecting(player)) return;

        event.setCancelled(true);
        CraftEngineBridge.markRecentInspect(player.getUniqueId());

        BukkitFurniture furniture = event.furniture();
        Location loc = event.location();
        if (loc == null || loc.getWorld() == null) return;

        // Furniture with a display-item controller also counts as a container, so display
        // furniture goes to the container lookup at the floored block coordinates.
        boolean hasContainer = hook.getFurnitureStorageInventory(furniture) != null
                || hook.findDisplayController(furniture) != null;
        Config config = Config.getConfig(loc.getWorld());
        if (hasContainer && config.CONTAINER_TRANSACTIONS) {
            containerInspector.performContainerLookup(player, loc.getBlock().getLocation());
        } else if (config.PLAYER_INTERACTIONS) {
            interactionInspector.performInteractionLookup(player, loc.getBlock());
        } else {
            blockInspector.performBlockLookup(player, loc.getBlock().getState());
        }
    }

    // ─── 自定义方块放置 ─────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCustomBlockPlace(CustomBlockPlaceEvent event) {
        Block block = event.bukkitBlock();
        World world = block.getWorld();
        // Called before the BLOCK_PLACE check, so it runs whether or not placement logging is on.
        BlockState replacedState = CraftEngineBridge.consumeReplacedBlockState(block.getLocation());
        if (!Config.getConfig(world).BLOCK_PLACE) return;
        Player player = event.player();
        // Placements notify the farm engine only when BLOCK_PLACE is enabled, because of the
        // return above.
        FarmControlEngine.active().onPlayerBlockMutation(world, block.getX(), block.getY(), block.getZ());

        // 以 CraftEngine 状态字符串作为 blockData 记录
        ImmutableBlockState state = event.blockState();
        // The CraftEngine state string goes into the blockData slot, so the entry keeps the custom
        // state rather than the vanilla block's data.
        String stateString = state.toString();

        BlockState snapshot = block.getState();
        Queue.queueBlockPlace(player.getName(), snapshot, null, replacedState, null, -1, 0, stateString);
    }

    // ─── 自定义方块破坏 ─────────────────────────────────────
    // 以 blockState.toString() 作为 blockData 记录

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCustomBlockBreak(CustomBlockBreakEvent event) {
        Block block = event.bukkitBlock();
        World world = block.getWorld();
        Config config = Config.getConfig(world);
        Player player = event.getPlayer();
        String user = player.getName();
        // Unlike placement, a break notifies the farm engine whatever the config flags are.
        FarmControlEngine.active().onPlayerBlockMutation(world, block.getX(), block.getY(), block.getZ());

        // 记录被破坏方块存储中的物品
        if (config.CONTAINER_TRANSACTIONS) {
            Inventory storage = hook.getBlockStorageInventory(block);
            if (storage != null) {
                ItemStack[] contents = ItemUtils.getContainerState(storage.getContents());
                // A storage with only null, air or zero-amount stacks queues nothing.
                if (hasNonEmptyItem(contents)) {
                    // Custom storage is logged as a CHEST container break at the block's location.
                    InventoryChangeListener.queueContainerBreak(user, block.getLocation(), Material.CHEST, contents);
                }
            }
        }

        if (config.BLOCK_BREAK) {
            ImmutableBlockState state = event.blockState();
            String stateString = state.toString();
            // The Bukkit snapshot is taken at event time, with the CraftEngine state string as
            // blockData.
            Queue.queueBlockBreak(user, block.getState(), null, stateString, 0);
        }

        // Runs for every break after the custom entries are queued, whichever flags are on.
        BlockBreakListener.processBlockBreak(player, user, block, false, 0);
    }

    // ─── 自定义方块交互（仅用于 PLAYER_INTERACTIONS）────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCustomBlockInteract(CustomBlockInteractEvent event) {
        // Only right clicks are logged as interactions.
        if (event.action() != CustomBlockInteractEvent.Action.RIGHT_CLICK) return;

        Block block = event.bukkitBlock();
        World world = block.getWorld();
        if (!Config.getConfig(world).PLAYER_INTERACTIONS) return;

        Player player = event.player();
        // Inspecting players are skipped so their lookups are not recorded as interactions.
        if (isInspecting(player)) return;

        String user = player.getName();
        // The farm engine decides per position, user and material whether this interaction is
        // logged.
        if (FarmControlEngine.active().shouldLogPlayerInteraction(
                world,
                block.getX(),
                block.getY(),
                block.getZ(),
                user,
                block.getType())) {
            // Falls back to the Bukkit block data string when the event carries no CraftEngine
            // state.
            String stateString = event.blockState() != null
                    ? event.blockState().toString()
                    : block.getBlockData().getAsString();
            Queue.queuePlayerInteraction(user, block.getLocation(), block.getType(), stateString);
        }
    }

    // ─── 家具放置 ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurniturePlace(FurniturePlaceEvent event) {
        Location loc = event.location();
        if (loc == null || loc.getWorld() == null) return;
        if (!Config.getConfig(loc.getWorld()).BLOCK_PLACE) return;

        Player player = event.player();
        String user = player.getName();
        BukkitFurniture furniture = event.furniture();

        // 在调度任务中延后记录，使用家具当时的位置和变体
        CoreProtect plugin = CoreProtect.getInstance();
        // Without a CoreProtect instance there is no plugin to schedule on, so the placement is
        // logged at once at the event location.
        if (plugin == null) {
            logFurniturePlace(user, furniture, loc);
            return;
        }
        // The deferred task skips furniture that became invalid, prefers the furniture's current
        // location over the event's, and reports runtime exceptions instead of letting them escape
        // the task.
        Scheduler.runTask(plugin, () -> {
            try {
                if (!furniture.isValid()) return;
                Location current = furniture.location() != null ? furniture.location() : loc;
                logFurniturePlace(user, furniture, current);
            } catch (RuntimeException e) {
                ErrorReporter.report(e);
            }
        }, loc);
    }

    private void logFurniturePlace(String user, BukkitFurniture furniture,
                                    Location loc) {
        // The entry sits at the floored block location while the marker keeps exact coordinates
        // and rotation; for x = 10.5 the entry uses block 10 and the marker keeps 10.5.
        Location blockLocation = loc.getBlock().getLocation();
        String marker = encodeFurnitureMarker(furniture, loc);
        byte[] pdcBytes = hook.captureStrippedFurniturePdcBytes(furniture);
        List<Object> meta = CraftEngineFurnitureData.wrapPdcMeta(pdcBytes);
        // Same shape as the break entry in onFurnitureBreak: a meta block state holding the
        // wrapped PDC bytes plus the marker as data.
        CraftEngineMetaBlockState state = new CraftEngineMetaBlockState(blockLocation, null, null, meta);
        Queue.queueBlockPlace(user, state, null, null, null, -1, 0, marker);
    }

    private static String encodeFurnitureMarker(BukkitFurniture furniture, Location loc) {
        // Lowercasing with Locale.ROOT keeps the id independent of the server's default locale; a
        // furniture without a current variant encodes an empty variant name.
        String id = furniture.id().asString().toLowerCase(Locale.ROOT);
        String variant = furniture.currentVariant() != null ? furniture.currentVariant().name() : "";
        return CraftEngineFurnitureData.encode(id, variant,
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    private static byte[] captureSourceItemBytes(BukkitFurniture furniture) {
        // Any Throwable becomes null; since Arrays.equals treats two nulls as equal, a failed read
        // before and after counts as no change.
        try {
            Item sourceItem = furniture.sourceItem();
            return sourceItem == null ? null : sourceItem.toBytes();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ─── 家具破坏 ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureBreak(FurnitureBreakEvent event) {
        BukkitFurniture furniture = event.furniture();
        Location loc = event.location();
        if (loc == null || loc.getWorld() == null) return;

        World world = loc.getWorld();
        Config config = Config.getConfig(world);
        String user = event.player().getName();
        Location blockLocation = loc.getBlock().getLocation();

        // Storage contents and the displayed item are logged as two separate CHEST container
        // breaks at the same block location.
        if (config.CONTAINER_TRANSACTIONS) {
            Inventory storage = hook.getFurnitureStorageInventory(furniture);
            if (storage != null) {
                ItemStack[] contents = ItemUtils.getContainerState(storage.getContents());
                if (hasNonEmptyItem(contents)) {
                    InventoryChangeListener.queueContainerBreak(user, blockLocation, Material.CHEST, contents);
                }
            }

            DisplayItemFurnitureBehaviorTemplate.DisplayItemFurnitureController display =
                    hook.findDisplayController(furniture);
            if (display != null) {
                ItemStack displayed = hook.getDisplayItem(display);
                // The displayed item is logged only when it is a non-air stack with a positive
                // amount.
                if (displayed != null && !displayed.getType().isAir() && displayed.getAmount() > 0) {
                    InventoryChangeListener.queueContainerBreak(user, blockLocation, Material.CHEST,
                            new ItemStack[]{displayed});
                }
            }
        }

        // The break uses the same marker and metadata shape as the placement record, so the two
        // entries line up.
        if (config.BLOCK_BREAK) {
            String marker = encodeFurnitureMarker(furniture, loc);
            byte[] pdcBytes = hook.captureStrippedFurniturePdcBytes(furniture);
            List<Object> meta = CraftEngineFurnitureData.wrapPdcMeta(pdcBytes);
            CraftEngineMetaBlockState state =
                    new CraftEngineMetaBlockState(blockLocation, null, null, meta);
            Queue.queueBlockBreak(user, state, null, marker, 0);
        }
    }

    // ─── 家具交互 ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureInteract(FurnitureInteractEvent event) {
        BukkitFurniture furniture = event.furniture();
        Location loc = event.location();
        if (loc == null || loc.getWorld() == null) return;

        CoreProtect plugin = CoreProtect.getInstance();
        // Without a CoreProtect instance this returns before any logging, including the immediate
        // interaction entry, because the deferred checks need the plugin.
        if (plugin == null) return;

        World world = loc.getWorld();
        Config config = Config.getConfig(world);
        String user = event.player().getName();
        Location blockLocation = loc.getBlock().getLocation();

        // Furniture interactions are logged under ARMOR_STAND with the furniture marker as data.
        if (config.PLAYER_INTERACTIONS && FarmControlEngine.active().shouldLogPlayerInteraction(
                world,
                blockLocation.getBlockX(),
                blockLocation.getBlockY(),
                blockLocation.getBlockZ(),
                user,
                Material.ARMOR_STAND)) {
            Queue.queuePlayerInteraction(user, blockLocation, Material.ARMOR_STAND,
                    encodeFurnitureMarker(furniture, loc));
        }

        DisplayItemFurnitureBehaviorTemplate.DisplayItemFurnitureController display =
                hook.findDisplayController(furniture);
        if (display != null && config.CONTAINER_TRANSACTIONS) {
            // The displayed item is read now and read again one tick later, after the interaction
            // has been applied.
            ItemStack beforeItem = hook.getDisplayItem(display);
            Scheduler.scheduleSyncDelayedTask(plugin, () -> {
                try {
                    if (!furniture.isValid()) return;
                    ItemStack afterItem = hook.getDisplayItem(display);
                    ItemStack[] beforeArr = beforeItem == null
                            ? new ItemStack[0] : new ItemStack[]{beforeItem};
                    ItemStack[] afterArr = afterItem == null
                            ? new ItemStack[0] : new ItemStack[]{afterItem};
                    // The comparison uses a one-element array holding null for a missing item,
                    // while the queued arrays are empty in that case; when the two compare equal
                    // nothing is logged.
                    if (ItemUtils.compareContainers(
                            beforeItem == null ? new ItemStack[]{null} : beforeArr,
                            afterItem == null ? new ItemStack[]{null} : afterArr)) {
                        return;
                    }
                    // A changed display item is queued as a CHEST container transaction with the
                    // before and after arrays.
                    Queue.queueSpecifiedContainerTransaction(
                            user, blockLocation, Material.CHEST, null, beforeArr, afterArr);
                } catch (RuntimeException e) {
                    ErrorReporter.report(e);
                }
            }, loc, 1);
        }

        // Source-item tracking needs both flags because it writes one break and one place.
        if (config.BLOCK_PLACE && config.BLOCK_BREAK) {
            byte[] beforeSourceBytes = captureSourceItemBytes(furniture);
            byte[] beforePdcBytes = hook.captureStrippedFurniturePdcBytes(furniture);
            String beforeMarker = encodeFurnitureMarker(furniture, loc);
            // source_item 变化时，在同一位置记录一次破坏和一次放置
            Scheduler.scheduleSyncDelayedTask(plugin, () -> {
                try {
                    if (!furniture.isValid()) return;
                    byte[] afterSourceBytes = captureSourceItemBytes(furniture);
                    // Only a changed source item is logged; for example, null before and null
                    // after compare equal and return here.
                    if (Arrays.equals(beforeSourceBytes, afterSourceBytes)) return;

                    Location current = furniture.location() != null ? furniture.location() : loc;
                    Location currentBlockLoc = current.getBlock().getLocation();
                    String afterMarker = encodeFurnitureMarker(furniture, current);
                    byte[] afterPdcBytes = hook.captureStrippedFurniturePdcBytes(furniture);
                    // Both states use the current block location, but beforeMarker was encoded
                    // from the event-time location while afterMarker uses the current one.
                    CraftEngineMetaBlockState oldState = new CraftEngineMetaBlockState(
                            currentBlockLoc, null, null,
                            CraftEngineFurnitureData.wrapPdcMeta(beforePdcBytes));
                    CraftEngineMetaBlockState newState = new CraftEngineMetaBlockState(
                            currentBlockLoc, null, null,
                            CraftEngineFurnitureData.wrapPdcMeta(afterPdcBytes));
                    // The break is queued before the place so the log reads as removal then
                    // replacement at the same spot.
                    Queue.queueBlockBreak(user, oldState, null, beforeMarker, 0);
                    Queue.queueBlockPlace(user, newState, null, null, null, -1, 0, afterMarker);
                } catch (RuntimeException e) {
                    ErrorReporter.report(e);
                }
            }, loc, 1);
        }
    }

    // ─── 辅助 ─────────────────────────────────────────────

    private static boolean hasNonEmptyItem(ItemStack[] items) {
        // A null array counts as having no items.
        if (items == null) return false;
        for (ItemStack item : items) {
            // A stack counts only when it is non-null, not air and has a positive amount.
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) return true;
        }
        return false;
    }

    private static boolean isInspecting(Player player) {
        // A missing map entry or false means the player is not inspecting.
        if (player == null || !Boolean.TRUE.equals(ConfigHandler.inspecting.get(player.getName()))) {
            return false;
        }
        // Without permission, inspect mode is switched off for the player, so their later events
        // are handled as normal actions.
        if (!player.hasPermission("coreprotect.inspect")) {
            Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
            ConfigHandler.inspecting.put(player.getName(), false);
            return false;
        }
        return true;
    }
}
