// Stand-in host server: block data of one material with its properties, kept as the text Minecraft uses (minecraft:name[key=value,...]).
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.Cake;
import org.bukkit.block.data.type.Speleothem;

/**
 * Block data as a material plus a sorted map of property text, which builds getAsString and drives
 * equality; of gives the starting properties and parse overlays parsed ones on them.
 */
public class StandInBlockData implements BlockData {

    private final Material material;
    protected Map<String, String> properties = new TreeMap<>();

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** New data of a material with its default properties. */
    public static StandInBlockData of(Material material) {
        // Only these materials get a typed subclass or any default property, unlike Paper, where
        // each material's data carries all its properties and its matching interface.
        StandInBlockData data = switch (material) {
            case FURNACE, BLAST_FURNACE, SMOKER, CAMPFIRE, SOUL_CAMPFIRE, REDSTONE_TORCH, CANDLE -> new LightableData(material);
            case CAKE -> new CakeData(material);
            case POINTED_DRIPSTONE -> new SpeleothemData(material);
            default -> new StandInBlockData(material);
        };
        switch (material) {
            case FURNACE, BLAST_FURNACE, SMOKER, REDSTONE_TORCH, CANDLE -> data.properties.put("lit", "false");
            case CAMPFIRE, SOUL_CAMPFIRE -> data.properties.put("lit", "true");
            case CAKE -> data.properties.put("bites", "0");
            case WATER_CAULDRON, POWDER_SNOW_CAULDRON -> data.properties.put("level", "1");
            case WHEAT -> data.properties.put("age", "0");
            default -> {
            }
        }
        return data;
    }

    /** Parses "minecraft:name[key=value,...]"; the namespace and the properties are optional. */
    public static StandInBlockData parse(String text) {
        String trimmed = text.trim();
        int bracket = trimmed.indexOf('[');
        String name = bracket < 0 ? trimmed : trimmed.substring(0, bracket);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        StandInBlockData data = of(material);
        if (bracket >= 0) {
            // Keys and values are stored unchecked, where Bukkit rejects an unknown property with
            // IllegalArgumentException.
            for (String pair : trimmed.substring(bracket + 1, trimmed.lastIndexOf(']')).split(",")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    data.properties.put(pair.substring(0, equals).trim().toLowerCase(Locale.ROOT), pair.substring(equals + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            text.append('[');
            properties.forEach((key, value) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(key).append('=').append(value));
            text.append(']');
        }
        return text.toString();
    }

    @Override
    public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlockData other && other.material == material && other.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    static final class LightableData extends StandInBlockData implements Lightable {

        LightableData(Material material) {
            super(material);
        }

        @Override
        public void setLit(boolean lit) {
            properties.put("lit", String.valueOf(lit));
        }
    }

    static final class CakeData extends StandInBlockData implements Cake {

        CakeData(Material material) {
            super(material);
        }

        @Override
        public int getBites() {
            return Integer.parseInt(properties.get("bites"));
        }

        @Override
        public int getMaximumBites() {
            return 6;
        }
    }

    static final class SpeleothemData extends StandInBlockData implements Speleothem {

        SpeleothemData(Material material) {
            super(material);
        }
    }
}
