package net.coreprotect.utility;

import java.util.Locale;

import net.coreprotect.config.ConfigHandler;

import org.bukkit.Material;

public final class MaterialUtils {

    private MaterialUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Id of a material key such as {@code minecraft:stone} or a custom {@code namespace:block}; a
     * name without namespace is taken as {@code minecraft:}. Returns -1 when unknown and
     * {@code insert} is false.
     */
    public static int getBlockId(String name, boolean insert) {
        if (name == null || name.isBlank()) {
            return -1;
        }
        return ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.MATERIALS, materialKey(name), insert);
    }

    public static int getBlockId(Material material, boolean insert) {
        return material == null ? -1 : getBlockId(material.name(), insert);
    }

    /**
     * Lower-cased and namespaced: "STONE" gives "minecraft:stone".
     */
    public static String materialKey(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return key.indexOf(':') < 0 ? "minecraft:" + key : key;
    }

    /**
     * Id of a painting art name (lower-cased), or -1 when unknown and {@code insert} is false.
     */
    public static int getArtId(String artName, boolean insert) {
        if (artName == null || artName.isBlank()) {
            return -1;
        }
        return ConfigHandler.resolveIdentifierId(ConfigHandler.CacheType.ART, artName.trim().toLowerCase(Locale.ROOT), insert);
    }
}
