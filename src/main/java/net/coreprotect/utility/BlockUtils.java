package net.coreprotect.utility;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.worldedit.WorldEditBlockState;

import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.banner.Pattern;

import top.privilor.hyperprotect.integration.craftengine.CraftEngineMetaBlockState;

public final class BlockUtils {

    private BlockUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean isAir(Material type) {
        return type == null || type.isAir();
    }

    /**
     * Player heads, mob skulls and their wall variants.
     */
    public static boolean isSkull(Material type) {
        if (type == null) {
            return false;
        }
        String name = type.name();
        return type != Material.PISTON_HEAD && (name.endsWith("_HEAD") || name.endsWith("_SKULL"));
    }

    /**
     * Extra state a block row keeps beside its block data, or null when the state has none. A
     * banner keeps its base colour followed by its serialized pattern layers; a WorldEdit or
     * CraftEngine state keeps the meta captured with it.
     */
    public static List<Object> processMeta(BlockState block) {
        if (block instanceof WorldEditBlockState state) {
            return state.getCapturedMetadata();
        }
        if (block instanceof CraftEngineMetaBlockState state) {
            return state.getMeta();
        }
        if (block instanceof Banner banner) {
            List<Object> meta = new ArrayList<>();
            meta.add(banner.getBaseColor());
            for (Pattern pattern : banner.getPatterns()) {
                meta.add(pattern.serialize());
            }
            return meta;
        }
        return null;
    }
}
