package top.privilor.hyperprotect.farm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.config.MemoryConfig;
import net.coreprotect.thread.CacheHandler;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Spots farms: a player using one block again and again (a lever clock, a trading hall door).
 * Interactions are counted per player and block; while the gap between uses stays within the
 * window, the count grows, and past the threshold (mode SUPPRESS) further uses are not logged. A
 * player changing the block itself starts its count again.
 */
public final class FarmControlEngine {

    private static final long BASE_HOTSPOTS = 4096L;
    private static final FarmControlEngine ACTIVE = new FarmControlEngine();

    /** Key "user@world.x.y.z" to {epoch second of the last use, count}. */
    private final Map<String, int[]> hotspots = new ConcurrentHashMap<>();
    private final AtomicLong suppressed = new AtomicLong();

    private FarmControlEngine() {
    }

    public static FarmControlEngine active() {
        return ACTIVE;
    }

    public FarmControlConfig config() {
        return FarmControlConfig.active();
    }

    public boolean shouldLogPlayerInteraction(World world, int x, int y, int z, String user, Material type) {
        FarmControlConfig config = config();
        if (config.getMode() == FarmControlConfig.Mode.OFF || world == null || user == null) {
            return true;
        }
        int now = (int) (System.currentTimeMillis() / 1000L);
        String key = user + "@" + CacheHandler.locationKey(world, x, y, z);
        if (!hotspots.containsKey(key) && hotspots.size() >= capacity()) {
            hotspots.values().removeIf(value -> now - value[0] > config.getInteractionWindowSeconds());
        }
        int[] counted = hotspots.compute(key, (k, value) -> {
            int count = value != null && now - value[0] <= config.getInteractionWindowSeconds() ? value[1] + 1 : 1;
            return new int[] { now, Math.min(count, config.getInteractionThreshold() + 1) };
        });
        if (config.getMode() == FarmControlConfig.Mode.SUPPRESS && counted[1] > config.getInteractionThreshold()) {
            suppressed.incrementAndGet();
            return false;
        }
        return true;
    }

    public void onPlayerBlockMutation(World world, int x, int y, int z) {
        if (world == null || hotspots.isEmpty()) {
            return;
        }
        String suffix = "@" + CacheHandler.locationKey(world, x, y, z);
        hotspots.keySet().removeIf(key -> key.endsWith(suffix));
    }

    /** Player-block pairs counted now, including ones whose window has passed. */
    public int trackedHotspotCount() {
        return hotspots.size();
    }

    /** Interactions left unlogged since start. */
    public long totalSuppressedCount() {
        return suppressed.get();
    }

    private long capacity() {
        MemoryConfig memory = MemoryConfig.active();
        return Math.max(256L, Math.round(BASE_HOTSPOTS * (memory == null ? 1.0D : memory.farmTrackerScale())));
    }
}
