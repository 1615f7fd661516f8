// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.world.CEWorld;

import org.bukkit.World;

public final class BukkitWorldManager {

    private static final BukkitWorldManager INSTANCE = new BukkitWorldManager();

    private final Map<UUID, CEWorld> worlds = new ConcurrentHashMap<>();

    private BukkitWorldManager() {
    }

    public static BukkitWorldManager instance() {
        return INSTANCE;
    }

    public CEWorld getStorageWorld(World world) {
        return worlds.computeIfAbsent(world.getUID(), uid -> new CEWorld(world));
    }
}
