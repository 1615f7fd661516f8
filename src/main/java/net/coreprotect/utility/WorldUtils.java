package net.coreprotect.utility;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.paper.PaperAdapter;

import org.bukkit.World;

public final class WorldUtils {

    private WorldUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Whether the current thread may touch the block column at x, z: always off Folia; on Folia only
     * from the region thread that owns its chunk.
     */
    public static boolean ownsBlock(World world, int x, int z) {
        if (!ConfigHandler.isFolia || PaperAdapter.ADAPTER == null) {
            return true;
        }
        return world != null && PaperAdapter.ADAPTER.isOwnedByCurrentRegion(world, x >> 4, z >> 4);
    }

    /** The world name stored under {@code worldId}, or "" when the id is unknown. */
    public static String getWorldName(int worldId) {
        String name = ConfigHandler.getIdentifierValue(ConfigHandler.CacheType.WORLDS, worldId);
        return name != null ? name : "";
    }
}
