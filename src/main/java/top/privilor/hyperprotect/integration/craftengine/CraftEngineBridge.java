/*
 * Routes most CraftEngine queries through a swappable provider that starts as the no-op instance,
 * so callers get null, false or empty answers whenever the integration is not attached. init
 * registers a lifecycle listener once, and it attaches when CraftEngine enables and detaches when
 * it disables. attach builds the hook and its listener by reflection and publishes them. detach
 * unregisters the listener and restores the no-op provider. Two concurrent maps hold short-lived
 * per-player inspect timestamps and per-block replaced states, and shutdown clears both.
 */
package top.privilor.hyperprotect.integration.craftengine;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.MaterialUtils;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Integration facade for CraftEngine.
 *
 * <p>The CraftEngine hook and listener are loaded reflectively, so CraftEngine stays an
 * optional runtime integration.</p>
 */
public final class CraftEngineBridge {

    private static final String PLUGIN_NAME = "CraftEngine";
    /**
     * Loaded by name at attach time; the listener class must declare a constructor whose single
     * parameter type is exactly the hook class.
     */
    private static final String HOOK_CLASS = "top.privilor.hyperprotect.integration.craftengine.CraftEngineHook";
    private static final String LISTENER_CLASS = "top.privilor.hyperprotect.integration.craftengine.CraftEngineListener";
    /**
     * isWithinRecentInspectWindow accepts a mark for 100 ms. markRecentInspect prunes marks older
     * than ten times this (1000 ms), but only once the map holds more than 256 entries.
     */
    private static final long INSPECT_ABSORB_WINDOW_MS = 100L;
    /**
     * consumeReplacedBlockState ignores entries older than 5000 ms. recordReplacedBlockState
     * prunes such entries only once the map holds more than 256.
     */
    private static final long REPLACED_STATE_TTL_MS = 5_000L;
    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    /**
     * Volatile so the unsynchronized query methods see swaps that attach and detach make under the
     * class lock; the test setters write it without the lock.
     */
    private static volatile CraftEngineProvider provider = NoopCraftEngineProvider.INSTANCE;
    /**
     * When this is non-null and the provider is not the no-op instance, attach returns at once, so
     * repeated enable events do not register a second listener.
     */
    private static volatile Listener activeListener;
    /**
     * Set once by init and removed only by shutdown, so it outlives any number of attach and
     * detach cycles.
     */
    private static volatile Listener lifecycleListener;
    private static final Map<UUID, Long> RECENT_INSPECTS = new ConcurrentHashMap<>();
    /**
     * Keyed by locationKey, one entry per block position; a newer record for the same block
     * replaces the older one.
     */
    private static final Map<String, ReplacedStateEntry> RECENT_REPLACED_STATES = new ConcurrentHashMap<>();

    /**
     * The timestamp is epoch milliseconds from System.currentTimeMillis, compared against
     * REPLACED_STATE_TTL_MS.
     */
    private record ReplacedStateEntry(BlockState state, long timestamp) {}

    private CraftEngineBridge() {
        throw new IllegalStateException("Utility class");
    }

    /** Initialize during CoreProtect startup. Safe when CraftEngine is absent. */
    public static synchronized void init(CoreProtect plugin) {
        // Without a server nothing can be registered, so init quietly does nothing.
        if (plugin == null || plugin.getServer() == null) {
            return;
        }
        // Register the lifecycle listener exactly once, even if init() is called repeatedly.
        if (lifecycleListener == null) {
            Listener lifecycle = new LifecycleListener(plugin);
            plugin.getServer().getPluginManager().registerEvents(lifecycle, plugin);
            lifecycleListener = lifecycle;
        }
        // If CraftEngine is already enabled, attach now; otherwise the lifecycle listener attaches
        // when CraftEngine's enable event arrives.
        Plugin cePlugin = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        if (cePlugin != null && cePlugin.isEnabled()) {
            attach(plugin);
        }
    }

    public static synchronized void shutdown() {
        // Detaching first drops the CraftEngine listener and provider before the lifecycle
        // listener goes, so no enable event can re-attach in between.
        detach();
        Listener lifecycle = lifecycleListener;
        if (lifecycle != null) {
            HandlerList.unregisterAll(lifecycle);
            lifecycleListener = null;
        }
        RECENT_INSPECTS.clear();
        RECENT_REPLACED_STATES.clear();
    }

    private static synchronized void attach(CoreProtect plugin) {
        // Makes attach idempotent for both the init path and the lifecycle listener path.
        if (provider != NoopCraftEngineProvider.INSTANCE && activeListener != null) {
            return;
        }
        try {
            Class<?> hookClass = Class.forName(HOOK_CLASS);
            CraftEngineProvider hook = (CraftEngineProvider) hookClass.getDeclaredConstructor().newInstance();

            Class<?> listenerClass = Class.forName(LISTENER_CLASS);
            Constructor<?> listenerCtor = listenerClass.getDeclaredConstructor(hookClass);
            Listener listener = (Listener) listenerCtor.newInstance(hook);

            // The provider is published only after registration succeeds, so a failure here leaves
            // the no-op provider in place.
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            provider = hook;
            activeListener = listener;
            // Refresh the locale snapshot of the provider that was just activated.
            hook.refreshLocaleSnapshot();
            Chat.console(Phrase.build(Phrase.INTEGRATION_SUCCESS, PLUGIN_NAME, "\0{1}"));
        } catch (Throwable t) {
            detach();
            Chat.console(Phrase.build(Phrase.INTEGRATION_ERROR, PLUGIN_NAME, "\0{1}"));
            LOGGER.warning("CraftEngine integration error details: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
        }
    }

    private static synchronized void detach() {
        Listener listener = activeListener;
        if (listener != null) {
            try {
                HandlerList.unregisterAll(listener);
            } catch (Throwable ignored) {
                // Best-effort unregistration.
            }
            activeListener = null;
        }
        // Reset even when no listener was registered, so a half-finished attach always ends on the
        // no-op provider.
        provider = NoopCraftEngineProvider.INSTANCE;
    }

    /** Visible for unit tests. Production code should not call this. */
    public static void setProviderForTest(CraftEngineProvider testProvider) {
        // A null argument falls back to the no-op provider. activeListener is left untouched, so a
        // later attach still sees its own state.
        provider = testProvider == null ? NoopCraftEngineProvider.INSTANCE : testProvider;
        RECENT_INSPECTS.clear();
        RECENT_REPLACED_STATES.clear();
    }

    /** Visible for unit tests. Production code should not call this. */
    public static void resetForTest() {
        provider = NoopCraftEngineProvider.INSTANCE;
        RECENT_INSPECTS.clear();
        RECENT_REPLACED_STATES.clear();
    }

    public static boolean isAvailable() {
        // Each delegating method below checks its arguments for null, and usually
        // provider.isAvailable(), before calling the provider, so the provider never sees a null
        // block, item or location from these paths.
        return provider.isAvailable();
    }

    public static String getCustomItemId(ItemStack item) {
        if (item == null || !provider.isAvailable()) {
            return null;
        }
        return provider.getCustomItemId(item);
    }

    public static ItemStack buildCustomItem(String customId, int amount) {
        if (customId == null || customId.isEmpty() || amount <= 0 || !provider.isAvailable()) {
            return null;
        }
        return provider.buildCustomItem(customId, amount);
    }

    public static boolean isCustomItemId(String id) {
        // Unlike the block and item lookups, the id checks skip isAvailable and leave availability
        // to the provider itself.
        return id != null && !id.isEmpty() && provider.isCustomItemId(id);
    }

    public static boolean isCustomBlock(Block block) {
        return block != null && provider.isAvailable() && provider.isCustomBlock(block);
    }

    public static boolean isCustomBlockId(String id) {
        return id != null && !id.isEmpty() && provider.isCustomBlockId(id);
    }

    public static String getCustomBlockStateString(Block block) {
        if (block == null || !provider.isAvailable()) {
            return null;
        }
        return provider.getCustomBlockStateString(block);
    }

    public static BlockData getCustomBlockBukkitData(String blockStateString, String blockId) {
        if (!provider.isAvailable()) {
            return null;
        }
        return provider.getCustomBlockBukkitData(blockStateString, blockId);
    }

    public static boolean placeCustomBlock(Location location, String blockStateString, String blockId) {
        if (location == null || !provider.isAvailable()) {
            return false;
        }
        return provider.placeCustomBlock(location, blockStateString, blockId);
    }

    public static boolean removeCustomBlock(Block block, boolean clearInventories) {
        if (block == null || !provider.isAvailable()) {
            return false;
        }
        return provider.removeCustomBlock(block, clearInventories);
    }

    /**
     * Container storage of a custom block, or {@code null} if the provider cannot resolve one.
     */
    public static ItemStack[] getCustomBlockStorageContents(Block block) {
        if (block == null || !provider.isAvailable()) {
            return null;
        }
        return provider.getCustomBlockStorageContents(block);
    }

    public static boolean isCustomFurnitureId(String id) {
        return id != null && !id.isEmpty() && provider.isCustomFurnitureId(id);
    }

    public static boolean placeFurniture(Location location, String furnitureId, String variant, byte[] pdcBytes) {
        if (location == null || furnitureId == null || furnitureId.isEmpty() || !provider.isAvailable()) {
            return false;
        }
        return provider.placeFurniture(location, furnitureId, variant, pdcBytes);
    }

    public static boolean removeFurniture(Location location, String furnitureId, boolean clearInventories) {
        if (location == null || furnitureId == null || furnitureId.isEmpty() || !provider.isAvailable()) {
            return false;
        }
        return provider.removeFurniture(location, furnitureId, clearInventories);
    }

    public static boolean isFurnitureEntity(Entity entity) {
        return entity != null && provider.isAvailable() && provider.isFurnitureEntity(entity);
    }

    public static boolean isVirtualContainer(InventoryHolder holder) {
        return holder != null && provider.isAvailable() && provider.isVirtualContainer(holder);
    }

    public static Location resolveContainerLocation(Inventory inventory) {
        if (inventory == null || !provider.isAvailable()) {
            return null;
        }
        return provider.resolveContainerLocation(inventory);
    }

    /**
     * Resolves the inventory of a custom block or furniture at the given block, or {@code null}
     * if the provider cannot resolve one.
     */
    public static Inventory resolveBlockOrFurnitureInventory(Block block) {
        if (block == null || !provider.isAvailable()) {
            return null;
        }
        return provider.resolveBlockOrFurnitureInventory(block);
    }

    /**
     * Tells the provider that the container's inventory was changed.
     */
    public static void markContainerChanged(Block block, Inventory inventory) {
        // No null check here; block and inventory are handed to the provider as given.
        if (provider.isAvailable()) {
            provider.markContainerChanged(block, inventory);
        }
    }

    /**
     * Whether the block is a custom block with a displayed furniture item.
     */
    public static boolean hasDisplayFurniture(Block block) {
        return block != null && provider.isAvailable() && provider.hasDisplayFurniture(block);
    }

    /**
     * The item currently displayed by the block's furniture, or null.
     */
    public static ItemStack getDisplayFurnitureItem(Block block) {
        if (block == null || !provider.isAvailable()) {
            return null;
        }
        return provider.getDisplayFurnitureItem(block);
    }

    /**
     * Changes the item displayed by the block's furniture.
     *
     * @return the provider's result; false when the block is null or no provider is available
     */
    public static boolean setDisplayFurnitureItem(Block block, ItemStack item) {
        if (block == null || !provider.isAvailable()) {
            return false;
        }
        return provider.setDisplayFurnitureItem(block, item);
    }

    public static CraftEngineLocaleSnapshot localeSnapshot() {
        CraftEngineLocaleSnapshot snapshot = provider.localeSnapshot();
        // A null snapshot becomes EMPTY, so the locale helpers below can call it without their own
        // null checks.
        return snapshot == null ? CraftEngineLocaleSnapshot.EMPTY : snapshot;
    }

    public static String getClientTranslationKey(String identifier) {
        return localeSnapshot().getClientTranslationKey(identifier);
    }

    public static String getChineseName(String identifier) {
        return localeSnapshot().getChineseName(identifier);
    }

    public static String resolveChineseAlias(String input) {
        return localeSnapshot().resolveChineseAlias(input);
    }

    public static Set<String> loadedIds() {
        // Returned straight from the provider, with no availability check or null substitution.
        return provider.loadedIds();
    }

    public static CraftEngineProvider.LoadedCounts loadedCounts() {
        if (!provider.isAvailable()) {
            return CraftEngineProvider.LoadedCounts.EMPTY;
        }
        CraftEngineProvider.LoadedCounts counts = provider.loadedCounts();
        // A null result is turned into EMPTY just like the unavailable case, so callers never
        // receive null counts.
        return counts == null ? CraftEngineProvider.LoadedCounts.EMPTY : counts;
    }

    public static Set<String> loadedChineseNames() {
        return localeSnapshot().chineseNames();
    }

    public static boolean isKnownId(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        // For example, " Example:Chair " becomes "example:chair" with the colon at index 7 and
        // passes. "ns:", ":x" and "a:b:c" all fail the check below.
        String normalized = identifier.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon <= 0 || colon >= normalized.length() - 1 || normalized.indexOf(':', colon + 1) >= 0) {
            return false;
        }
        // minecraft:* ids are never treated as known custom ids.
        if (normalized.startsWith("minecraft:")) {
            return false;
        }
        // First the provider's loaded ids, then the locale snapshot's ids, both matched against
        // the normalized lowercase form.
        if (provider.isKnownLoadedId(normalized) || localeSnapshot().containsLoadedId(normalized)) {
            return true;
        }
        // The last fallback accepts any id for which CoreProtect's material table returns a
        // positive block id.
        return MaterialUtils.getBlockId(normalized, false) > 0;
    }

    public static boolean isCustomNamespace(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        int colon = identifier.indexOf(':');
        // Only the namespace shape is checked: there is no trimming and no test for a second
        // colon, so "a:b:c" is accepted here even though isKnownId rejects it.
        return colon > 0 && colon < identifier.length() - 1
                && !identifier.toLowerCase(Locale.ROOT).startsWith("minecraft:");
    }

    /**
     * Records that a player just used inspection mode; the flag stays valid for a short window.
     */
    public static void markRecentInspect(UUID playerId) {
        if (playerId != null) {
            long now = System.currentTimeMillis();
            RECENT_INSPECTS.put(playerId, now);
            // Marks between 100 and 1000 ms old survive this pruning, but
            // isWithinRecentInspectWindow still treats them as expired.
            if (RECENT_INSPECTS.size() > 256) {
                // Best-effort eviction of stale entries.
                RECENT_INSPECTS.values().removeIf(ts -> now - ts > INSPECT_ABSORB_WINDOW_MS * 10);
            }
        }
    }

    public static boolean isWithinRecentInspectWindow(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        Long ts = RECENT_INSPECTS.get(playerId);
        if (ts == null) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - ts;
        // A negative elapsed time, as when the clock moves backwards, counts as expired. The
        // two-argument remove deletes only this exact timestamp, so a newer mark stored
        // concurrently is kept.
        if (elapsed < 0 || elapsed > INSPECT_ABSORB_WINDOW_MS) {
            RECENT_INSPECTS.remove(playerId, ts);
            return false;
        }
        return true;
    }

    public static void clearRecentInspect(UUID playerId) {
        if (playerId != null) {
            // Removes the mark whatever its age, ending the window early.
            RECENT_INSPECTS.remove(playerId);
        }
    }

    /**
     * Remembers, for a short time, the state a block had before it was replaced at the given
     * location.
     */
    public static void recordReplacedBlockState(Location location, BlockState replacedState) {
        if (location == null || location.getWorld() == null || replacedState == null) {
            return;
        }
        long now = System.currentTimeMillis();
        RECENT_REPLACED_STATES.put(locationKey(location), new ReplacedStateEntry(replacedState, now));
        if (RECENT_REPLACED_STATES.size() > 256) {
            // Entries still inside the TTL are kept even when the map stays above 256.
            RECENT_REPLACED_STATES.values().removeIf(entry -> now - entry.timestamp > REPLACED_STATE_TTL_MS);
        }
    }

    public static BlockState consumeReplacedBlockState(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        // The entry is removed before its age is checked, so each recorded state is returned at
        // most once and an expired entry is discarded on lookup.
        ReplacedStateEntry entry = RECENT_REPLACED_STATES.remove(locationKey(location));
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.timestamp > REPLACED_STATE_TTL_MS) {
            return null;
        }
        return entry.state;
    }

    private static String locationKey(Location location) {
        World world = location.getWorld();
        // Block coordinates are floored, so for example x = 10.2 and x = 10.7 both map to "<world
        // uid>:10:64:-3" when y is 64 and z is -3. Callers already rule out a null world, so the
        // empty branch does not occur on these paths.
        return (world == null ? "" : world.getUID().toString())
                + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Bridges Bukkit plugin lifecycle events to attach and detach; it keeps the CoreProtect
     * instance so that attach can register the CraftEngine listener under it.
     */
    private static final class LifecycleListener implements Listener {

        private final CoreProtect plugin;

        private LifecycleListener(CoreProtect plugin) {
            this.plugin = plugin;
        }

        /**
         * MONITOR priority and an exact, case-sensitive name comparison; events for any other
         * plugin are ignored.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginEnable(PluginEnableEvent event) {
            if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
                attach(plugin);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPluginDisable(PluginDisableEvent event) {
            if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
                // Detach is the only step taken, so the lifecycle listener stays registered and a
                // later re-enable of CraftEngine attaches again.
                detach();
            }
        }
    }
}
