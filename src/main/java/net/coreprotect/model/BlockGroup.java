package net.coreprotect.model;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * Groups of materials that listeners and lookups treat alike. Members are matched by name, so a
 * material the running version lacks is simply absent.
 */
public final class BlockGroup {

    /** Blocks flint and steel or a fire charge lights in place: campfires, candles, candle cakes. */
    public static final Set<Material> LIGHTABLES = of(name -> name.endsWith("CAMPFIRE") || name.equals("CANDLE") || name.endsWith("_CANDLE")
            || name.endsWith("CANDLE_CAKE"));
    /** Blocks on which fire burns as soul fire. */
    public static final Set<Material> SOUL_BLOCKS = of(name -> name.equals("SOUL_SAND") || name.equals("SOUL_SOIL"));
    public static final Set<Material> SHULKER_BOXES = of(name -> name.endsWith("SHULKER_BOX"));
    /** Blocks and entities whose contents are logged as container transactions. */
    public static final Set<Material> CONTAINERS = of(name -> name.endsWith("SHULKER_BOX") || Set.of("CHEST", "TRAPPED_CHEST", "BARREL",
            "DISPENSER", "DROPPER", "HOPPER", "FURNACE", "BLAST_FURNACE", "SMOKER", "BREWING_STAND", "JUKEBOX", "LECTERN",
            "CHISELED_BOOKSHELF", "CRAFTER", "DECORATED_POT", "ARMOR_STAND", "ITEM_FRAME", "GLOW_ITEM_FRAME").contains(name));
    /** Blocks a right click uses without changing what is placed: doors, gates, buttons, levers. */
    public static final Set<Material> INTERACT_BLOCKS = of(name -> name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR")
            || name.endsWith("FENCE_GATE") || name.endsWith("_BUTTON") || name.equals("LEVER") || name.endsWith("PRESSURE_PLATE")
            || name.equals("REPEATER") || name.equals("COMPARATOR") || name.equals("NOTE_BLOCK") || name.equals("DAYLIGHT_DETECTOR"));

    private BlockGroup() {
        throw new IllegalStateException("Utility class");
    }

    private static Set<Material> of(Predicate<String> name) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (name.test(material.name())) {
                set.add(material);
            }
        }
        return Set.copyOf(set);
    }
}
