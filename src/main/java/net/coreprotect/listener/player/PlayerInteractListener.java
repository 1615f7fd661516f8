package net.coreprotect.listener.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.language.Phrase;
import net.coreprotect.listener.player.inspector.BlockInspector;
import net.coreprotect.listener.player.inspector.ContainerInspector;
import net.coreprotect.listener.player.inspector.InteractionInspector;
import net.coreprotect.listener.player.inspector.SignInspector;
import net.coreprotect.model.BlockGroup;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.FarmControlEngine;

/**
 * Block clicks. In inspect mode a click is a lookup instead: a left click shows the block's
 * history; a right click shows a sign's text, a container's transactions, a door's or button's
 * uses, the history of the space a held block would be placed in, or else the block's history.
 * Otherwise right clicks on doors, buttons and the like are logged as interactions, and a cake
 * click is handed to {@link FoodLevelChangeListener}.
 */
public final class PlayerInteractListener implements Listener {

    /** Both hands fire an event for one click; a second inspection of the same block this soon is skipped. */
    private static final long INSPECT_REPEAT_MILLIS = 250L;
    /** Player name to {block key, time in millis} of the last inspection. */
    private static final Map<String, Object[]> INSPECTOR_EVENTS = new ConcurrentHashMap<>();

    private final BlockInspector blockInspector = new BlockInspector();
    private final ContainerInspector containerInspector = new ContainerInspector();
    private final InteractionInspector interactionInspector = new InteractionInspector();
    private final SignInspector signInspector = new SignInspector();

    /**
     * A player without coreprotect.inspect is told so and leaves inspect mode.
     */
    public static boolean hasInspectPermission(Player player) {
        if (player.hasPermission("coreprotect.inspect")) {
            return true;
        }
        Chat.sendMessage(player, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NO_PERMISSION));
        ConfigHandler.inspecting.put(player.getName(), false);
        return false;
    }

    public static void clearExpiredInspectorEvents(long nowMillis) {
        INSPECTOR_EVENTS.values().removeIf(value -> nowMillis - (long) value[1] > INSPECT_REPEAT_MILLIS);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    protected void onInspect(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        Action action = event.getAction();
        if (block == null || action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK
                || !Boolean.TRUE.equals(ConfigHandler.inspecting.get(player.getName())) || !hasInspectPermission(player)) {
            return;
        }
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        String key = action + "." + CacheHandler.locationKey(block.getLocation());
        Object[] previous = INSPECTOR_EVENTS.put(player.getName(), new Object[] { key, now });
        if (previous != null && key.equals(previous[0]) && now - (long) previous[1] <= INSPECT_REPEAT_MILLIS) {
            return;
        }

        BlockState state = block.getState();
        ItemStack held = event.getItem();
        if (action == Action.LEFT_CLICK_BLOCK) {
            blockInspector.performBlockLookup(player, state);
        }
        else if (state instanceof Sign) {
            signInspector.performSignLookup(player, block.getLocation());
        }
        else if (state instanceof Container || BlockGroup.CONTAINERS.contains(block.getType())) {
            containerInspector.performContainerLookup(player, block.getLocation());
        }
        else if (BlockGroup.INTERACT_BLOCKS.contains(block.getType())) {
            interactionInspector.performInteractionLookup(player, block);
        }
        else if (held != null && held.getType().isBlock() && !held.getType().isAir()) {
            blockInspector.performAirBlockLookup(player, block.getRelative(event.getBlockFace()).getState());
        }
        else {
            blockInspector.performBlockLookup(player, state);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.useInteractedBlock() == Event.Result.DENY || block == null) {
            return;
        }
        Player player = event.getPlayer();
        Material type = block.getType();
        if (type == Material.CAKE || type.name().endsWith("CANDLE_CAKE")) {
            FoodLevelChangeListener.recordCakeUse(player, block.getState());
        }
        else if (BlockGroup.INTERACT_BLOCKS.contains(type) && Config.getConfig(block.getWorld()).PLAYER_INTERACTIONS
                && FarmControlEngine.active().shouldLogPlayerInteraction(block.getWorld(), block.getX(), block.getY(), block.getZ(),
                        player.getName(), type)) {
            Queue.queuePlayerInteraction(player.getName(), block.getLocation(), type, block.getBlockData().getAsString());
        }
    }
}
