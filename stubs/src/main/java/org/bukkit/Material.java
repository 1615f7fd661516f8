// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;

/**
 * The stand-in keeps the materials the plug-in names plus the ordinary blocks and items a test world needs.
 */
public enum Material implements Keyed {
    AIR("ba"),
    CAVE_AIR("ba"),
    VOID_AIR("ba"),
    STONE("bis"),
    COBBLESTONE("bis"),
    DIRT("bis"),
    GRASS_BLOCK("bis"),
    SAND("bis"),
    GRAVEL("bis"),
    GLASS("bis"),
    BEDROCK("bis"),
    OBSIDIAN("bis"),
    OAK_LOG("bisf"),
    OAK_PLANKS("bisf"),
    OAK_LEAVES("bisf"),
    OAK_SAPLING("bi"),
    OAK_DOOR("bis"),
    OAK_SIGN("bis6"),
    OAK_WALL_SIGN("bs"),
    OAK_HANGING_SIGN("bis6"),
    WHITE_WOOL("bisf"),
    SHORT_GRASS("bif"),
    POPPY("bi"),
    DANDELION("bi"),
    TORCH("bi"),
    WALL_TORCH("b"),
    REDSTONE_TORCH("bi"),
    LEVER("bi"),
    STONE_BUTTON("bi"),
    REDSTONE_WIRE("b"),
    CRAFTING_TABLE("bisf"),
    CHEST("bisf"),
    TRAPPED_CHEST("bisf"),
    BARREL("bisf"),
    ENDER_CHEST("bis"),
    SHULKER_BOX("bis1"),
    HOPPER("bis"),
    DISPENSER("bis"),
    DROPPER("bis"),
    FURNACE("bis"),
    BLAST_FURNACE("bis"),
    SMOKER("bis"),
    JUKEBOX("bisf"),
    LECTERN("bisf"),
    SPAWNER("bis"),
    TNT("bisf"),
    SPONGE("bis"),
    WET_SPONGE("bis"),
    WATER("b"),
    LAVA("b"),
    FIRE("b"),
    SOUL_FIRE("b"),
    NETHER_PORTAL("b"),
    CAULDRON("bis"),
    WATER_CAULDRON("bs"),
    LAVA_CAULDRON("bs"),
    POWDER_SNOW_CAULDRON("bs"),
    FLOWER_POT("bi"),
    POTTED_POPPY("b"),
    POTTED_DANDELION("b"),
    POTTED_OAK_SAPLING("b"),
    CAKE("bis1"),
    WHEAT("bi"),
    WHEAT_SEEDS("bi"),
    FARMLAND("bis"),
    SWEET_BERRY_BUSH("b"),
    CAMPFIRE("bis"),
    SOUL_CAMPFIRE("bis"),
    CANDLE("bi"),
    POINTED_DRIPSTONE("bi"),
    BEE_NEST("bisf"),
    BEEHIVE("bisf"),
    PISTON_HEAD("bs"),
    PLAYER_HEAD("bi"),
    PLAYER_WALL_HEAD("b"),
    WHITE_BANNER("bi6"),
    WHITE_WALL_BANNER("b"),
    COMMAND_BLOCK("bis"),
    CHAIN_COMMAND_BLOCK("bis"),
    REPEATING_COMMAND_BLOCK("bis"),
    DIAMOND("i"),
    IRON_INGOT("i"),
    GOLD_INGOT("i"),
    COAL("i"),
    STICK("i"),
    STRING("i"),
    FEATHER("i"),
    LEATHER("i"),
    BONE("i"),
    GUNPOWDER("i"),
    ROTTEN_FLESH("i"),
    PORKCHOP("i"),
    BEEF("i"),
    COOKED_BEEF("i"),
    BREAD("i"),
    APPLE("i"),
    SWEET_BERRIES("i"),
    BOOK("i"),
    WRITABLE_BOOK("i1"),
    WRITTEN_BOOK("i6"),
    NAME_TAG("i"),
    COMPASS("i"),
    BUCKET("i6"),
    WATER_BUCKET("i1"),
    LAVA_BUCKET("i1"),
    SHEARS("i1"),
    FLINT_AND_STEEL("i1"),
    FIRE_CHARGE("i"),
    DIAMOND_SWORD("i1"),
    DIAMOND_PICKAXE("i1"),
    IRON_AXE("i1"),
    SHIELD("i1"),
    BOW("i1"),
    CROSSBOW("i1"),
    ARROW("i"),
    SPECTRAL_ARROW("i"),
    TIPPED_ARROW("i"),
    TRIDENT("i1"),
    POTION("i1"),
    SPLASH_POTION("i1"),
    LINGERING_POTION("i1"),
    EGG("i6"),
    SNOWBALL("i6"),
    ENDER_PEARL("i6"),
    EXPERIENCE_BOTTLE("i"),
    WIND_CHARGE("i"),
    FIREWORK_ROCKET("i"),
    END_CRYSTAL("i"),
    ARMOR_STAND("i6"),
    ITEM_FRAME("i"),
    GLOW_ITEM_FRAME("i"),
    PAINTING("i"),
    MINECART("i1"),
    OAK_BOAT("i1"),
    SADDLE("i1"),
    PIG_SPAWN_EGG("i");

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final String flags;
    private final NamespacedKey key;

    Material(String flags) {
        this.flags = flags;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return flags.indexOf('b') >= 0;
    }

    public boolean isItem() {
        return flags.indexOf('i') >= 0;
    }

    public boolean isAir() {
        return flags.indexOf('a') >= 0;
    }

    public boolean isBurnable() {
        return flags.indexOf('f') >= 0;
    }

    public int getMaxStackSize() {
        return flags.indexOf('1') >= 0 ? 1 : flags.indexOf('6') >= 0 ? 16 : 64;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    public static Material getMaterial(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    /**
     * Bukkit's matchMaterial throws IllegalArgumentException for a null name, while this stub
     * returns null.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
