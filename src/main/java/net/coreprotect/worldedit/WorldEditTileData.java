/*
 * Turns WorldEdit block NBT into the values this package records, reading both modern and legacy
 * tag layouts by checking which keys are present. Callers take a block's compound with read, then
 * pass it to changed, readSign, readSpawner or readInventory, or to captureBlockMetadata, which
 * writes a skull profile, command text, banner layers or shulker contents onto a
 * WorldEditBlockState. Every helper is static. The only shared object is the Gson adapter, which
 * parses JSON text components found in sign lines.
 */
package net.coreprotect.worldedit;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.ListTag;
import com.sk89q.jnbt.StringTag;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.blocks.BaseItemStack;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.item.ItemType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.coreprotect.model.BlockGroup;
import net.coreprotect.model.SignState;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.ItemUtils;
import net.coreprotect.utility.SkullProfileUtils;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * Only static helpers; the private constructor stops it from being instantiated.
 */
final class WorldEditTileData {
    // Position and id keys are ignored when comparing tile entity data
    private static final Set<String> TILE_COORDINATES = Set.of("id", "x", "y", "z");
    /**
     * Slot indexes at or above this are skipped by readInventory, so an inventory array never
     * grows past 256 entries.
     */
    private static final int MAX_INVENTORY_SLOTS = 256;
    /**
     * Parses any JSON value into a Gson tree; text(String) reuses it for every sign line.
     */
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

    private WorldEditTileData() {
    }

    static CompoundTag read(BaseBlock baseBlock) {
        // A block without tile data may still give null here, so every reader below has to handle
        // a null compound.
        return baseBlock == null ? null : baseBlock.getNbtData();
    }

    /**
     * Returns false when no snapshot is stored or both refer to the same instance. A null existing
     * compound is treated as empty, so any stored key other than id, x, y or z then counts as a
     * change. For example, {x:1, Items:[]} against a stored {x:5, Items:[]} is unchanged.
     */
    static boolean changed(CompoundTag existing, CompoundTag stored) {
        if (stored == null || existing == stored) {
            return false;
        }
        Map<String, ?> current = existing == null ? Map.of() : existing.getValue();
        return !equalEntries(current, stored.getValue(), TILE_COORDINATES);
    }

    /**
     * The check runs both ways: every non-ignored key in current must equal its stored value, and
     * every non-ignored stored key must exist in current. The ignored set only applies at the top
     * level; nested maps are compared with an empty set.
     */
    private static boolean equalEntries(Map<?, ?> current, Map<?, ?> stored, Set<String> ignored) {
        for (Map.Entry<?, ?> entry : current.entrySet()) {
            if (ignored.contains(entry.getKey())) {
                continue;
            }
            // A key missing from stored yields null here, which equalValue treats as unequal
            // unless the current value is also null.
            if (!equalValue(entry.getValue(), stored.get(entry.getKey()))) {
                return false;
            }
        }
        return stored.keySet().stream().allMatch(key -> ignored.contains(key) || current.containsKey(key));
    }

    /**
     * Recursive structural equality: tags must share a concrete class before their payloads are
     * compared, so an int tag and a long tag holding the same number are unequal. Maps and lists
     * are compared entry by entry, and everything else goes to Objects.deepEquals, which also
     * compares primitive array payloads by content.
     */
    private static boolean equalValue(Object current, Object stored) {
        if (current instanceof Tag && stored instanceof Tag) {
            return current.getClass() == stored.getClass() && equalValue(((Tag) current).getValue(), ((Tag) stored).getValue());
        }
        if (current instanceof Map && stored instanceof Map) {
            return equalEntries((Map<?, ?>) current, (Map<?, ?>) stored, Set.of());
        }
        if (current instanceof List && stored instanceof List) {
            List<?> currentList = (List<?>) current;
            List<?> storedList = (List<?>) stored;
            if (currentList.size() != storedList.size()) {
                return false;
            }
            for (int index = 0; index < currentList.size(); index++) {
                if (!equalValue(currentList.get(index), storedList.get(index))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.deepEquals(current, stored);
    }

    static SignState readSign(CompoundTag data) {
        // Slots 0 to 3 hold the front lines and 4 to 7 the back; any line that is not read stays
        // null.
        String[] lines = new String[8];
        CompoundTag front = child(data, "front_text");
        CompoundTag back = child(data, "back_text");
        if (front == null && back == null) {
            // Legacy single-sided sign format
            for (int index = 0; index < 4; index++) {
                lines[index] = text(data.getString("Text" + (index + 1)));
            }
            // The legacy layout has one side only: Text1 to Text4 fill slots 0 to 3, and the back
            // is given black and no glow.
            return new SignState(lines, signColor(data, "Color"), DyeColor.BLACK.getColor().asRGB(), data.asInt("GlowingText") != 0, false, data.asInt("is_waxed") != 0);
        }
        readSide(front, lines, 0);
        readSide(back, lines, 4);
        // A missing side gives a black colour and false for glowing.
        return new SignState(lines, signColor(front, "color"), signColor(back, "color"), front != null && front.asInt("has_glowing_text") != 0, back != null && back.asInt("has_glowing_text") != 0, data.asInt("is_waxed") != 0);
    }

    private static void readSide(CompoundTag side, String[] lines, int start) {
        if (side == null) {
            return;
        }
        List<? extends Tag<?, ?>> messages = side.getList("messages");
        // At most four messages per side are read; further messages are ignored.
        for (int index = 0; index < Math.min(messages.size(), 4); index++) {
            Tag<?, ?> message = messages.get(index);
            // String messages may hold JSON and go through text(String); compound or list
            // components are flattened directly.
            lines[start + index] = message instanceof StringTag ? text(((StringTag) message).getValue()) : text(message);
        }
    }

    private static int signColor(CompoundTag data, String key) {
        DyeColor color = data == null ? null : dyeColor(data.getString(key));
        // A missing side or an unknown colour name falls back to black; the result is a packed RGB
        // int.
        return (color == null ? DyeColor.BLACK : color).getColor().asRGB();
    }

    private static DyeColor dyeColor(String value) {
        try {
            // Matches the enum name case-insensitively, so "light_blue" becomes LIGHT_BLUE; an
            // unknown name gives null.
            return DyeColor.valueOf(value.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // Plain text is returned as is; JSON text components are flattened to their literal text
    private static String text(String value) {
        String trimmed = value.trim();
        // Only values starting with a brace, bracket or quote are tried as JSON. Every other
        // value, and any value that fails to parse, is returned untrimmed.
        if (trimmed.isEmpty() || "{[\"'".indexOf(trimmed.charAt(0)) < 0) {
            return value;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(trimmed));
            JsonElement element = JSON.read(reader);
            // Anything left after the first JSON value makes the whole string count as plain text.
            // For example, the input "Hi" wrapped in double quotes yields Hi.
            return reader.peek() == JsonToken.END_DOCUMENT ? text(element) : value;
        }
        catch (JsonParseException | IOException e) {
            return value;
        }
    }

    /**
     * Flattens a component recursively. Strings are returned as they are and lists are
     * concatenated. Compounds and JSON objects give their "text" value, or "fallback" when there
     * is no text key, followed by the flattened "extra". Null and anything else give "". Example:
     * {"text":"A","extra":[{"text":"B"},"C"]} yields "ABC".
     */
    private static String text(Object component) {
        if (component instanceof StringTag) {
            return ((StringTag) component).getValue();
        }
        if (component instanceof ListTag) {
            StringBuilder builder = new StringBuilder();
            for (Object child : ((ListTag) component).getValue()) {
                builder.append(text(child));
            }
            return builder.toString();
        }
        if (component instanceof CompoundTag) {
            Map<String, ?> data = ((CompoundTag) component).getValue();
            // A compound whose only key is the empty name just wraps one value, so it is
            // unwrapped.
            if (data.size() == 1 && data.containsKey("")) {
                return text(data.get(""));
            }
            Object text = data.containsKey("text") ? data.get("text") : data.get("fallback");
            return text(text) + text(data.get("extra"));
        }
        if (component instanceof JsonElement) {
            JsonElement data = (JsonElement) component;
            if (data.isJsonPrimitive()) {
                // Numbers and booleans come back in their string form.
                return data.getAsString();
            }
            if (data.isJsonArray()) {
                StringBuilder builder = new StringBuilder();
                for (JsonElement child : data.getAsJsonArray()) {
                    builder.append(text(child));
                }
                return builder.toString();
            }
            if (data.isJsonObject()) {
                JsonObject object = data.getAsJsonObject();
                return text(object.has("text") ? object.get("text") : object.get("fallback")) + text(object.get("extra"));
            }
        }
        return "";
    }

    /**
     * Takes the entity id from SpawnData.entity.id, falling back to SpawnData.id, and strips the
     * minecraft prefix. The id is then tried with EntityType.fromName and, failing that, as an
     * enum name. For example, "minecraft:zombie" becomes "zombie" and resolves to ZOMBIE; missing
     * or unresolvable ids return the fallback.
     */
    static int readSpawner(CompoundTag data, int fallback) {
        CompoundTag spawnData = child(data, "SpawnData");
        if (spawnData == null) {
            return fallback;
        }
        CompoundTag entity = child(spawnData, "entity");
        String id = entity == null ? "" : entity.getString("id");
        if (id.isEmpty()) {
            id = spawnData.getString("id");
        }
        if (id.startsWith("minecraft:")) {
            id = id.substring("minecraft:".length());
        }
        // A colon that remains after stripping means a namespace other than minecraft, which is
        // not resolved.
        if (id.isEmpty() || id.indexOf(':') >= 0) {
            return fallback;
        }
        EntityType type = EntityType.fromName(id);
        if (type == null) {
            try {
                type = EntityType.valueOf(id.toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
        return EntityUtils.getSpawnerType(type);
    }

    static boolean isCommandBlock(Material type) {
        return type == Material.COMMAND_BLOCK || type == Material.CHAIN_COMMAND_BLOCK || type == Material.REPEATING_COMMAND_BLOCK;
    }

    static boolean isBanner(Material type) {
        // Matches both standing and wall banners, since both names end in _BANNER.
        return type.name().endsWith("_BANNER");
    }

    /**
     * The material decides what is captured: skull, command block, banner or shulker box; other
     * types are left untouched. A null compound captures nothing, even when fallback items are
     * given.
     */
    static void captureBlockMetadata(WorldEditBlockState block, CompoundTag data, ItemStack[] fallbackItems) {
        if (data == null) {
            return;
        }
        Material type = block.getType();
        if (BlockUtils.isSkull(type)) {
            captureSkull(block, data);
        }
        else if (isCommandBlock(type)) {
            // A Command value that is not a string tag leaves the metadata unset.
            if (data.getValue().get("Command") instanceof StringTag) {
                block.setCapturedMetadata(List.of(data.getString("Command")));
            }
        }
        else if (isBanner(type)) {
            block.setCapturedMetadata(readBanner(type, data));
        }
        else if (BlockGroup.SHULKER_BOXES.contains(type) && fallbackItems != null) {
            List<Object> items = new ArrayList<>();
            for (int slot = 0; slot < fallbackItems.length; slot++) {
                if (fallbackItems[slot] == null) {
                    continue;
                }
                Map<Integer, Object> serialized = ItemUtils.serializeItemStackLegacy(fallbackItems[slot], null, slot);
                if (!serialized.isEmpty()) {
                    items.add(serialized);
                }
            }
            block.setCapturedMetadata(items);
        }
    }

    private static List<Object> readBanner(Material type, CompoundTag data) {
        List<Object> metadata = new ArrayList<>();
        // The wall suffix has to be removed first, otherwise RED_WALL_BANNER would become
        // RED_WALL; this way it becomes RED. An unknown base colour is simply left out of the
        // list.
        DyeColor base = dyeColor(type.name().replace("_WALL_BANNER", "").replace("_BANNER", ""));
        if (base != null) {
            metadata.add(base);
        }
        // The modern layout uses lowercase keys and colour names; the legacy layout uses
        // capitalised keys with a numeric wool colour.
        boolean modern = data.containsKey("patterns");
        for (CompoundTag layer : data.getList(modern ? "patterns" : "Patterns", CompoundTag.class)) {
            String id = layer.getString(modern ? "pattern" : "Pattern");
            DyeColor color = modern ? dyeColor(layer.getString("color")) : legacyBannerColor(layer);
            if (id.isEmpty() || color == null) {
                continue;
            }
            try {
                // Layers whose pattern cannot be built or resolved are skipped without stopping
                // the loop.
                Pattern pattern = new Pattern(Map.of("color", color.name(), "pattern", id));
                if (pattern.getPattern() != null) {
                    metadata.add(pattern.serialize());
                }
            }
            catch (RuntimeException ignored) {
            }
        }
        return metadata;
    }

    private static DyeColor legacyBannerColor(CompoundTag layer) {
        Integer color = integer(layer, "Color");
        // Only 0 to 15 map to the sixteen wool colours; anything else, or a non-integer tag, gives
        // null.
        return color == null || color < 0 || color > 15 ? null : DyeColor.getByWoolData(color.byteValue());
    }

    /**
     * A profile compound is read as modern, otherwise SkullOwner as legacy. With neither, a plain
     * string under either key is kept only if it is a valid owner name. The owner ends up as a
     * UUID string, a name or "", and the texture as "profile:value" with an optional ":signature",
     * or null.
     */
    private static void captureSkull(WorldEditBlockState block, CompoundTag data) {
        CompoundTag profile = child(data, "profile");
        boolean modern = profile != null;
        if (profile == null) {
            profile = child(data, "SkullOwner");
        }
        String owner = "";
        String texture = null;
        if (profile != null) {
            owner = readOwner(profile, modern ? "id" : "Id", modern ? "name" : "Name");
            CompoundTag properties = modern ? null : child(profile, "Properties");
            // The modern layout filters the properties list by name "textures"; the legacy layout
            // reads Properties.textures. The first usable value wins.
            for (CompoundTag property : modern ? profile.getList("properties", CompoundTag.class) : (properties == null ? List.<CompoundTag>of() : properties.getList("textures", CompoundTag.class))) {
                if (modern && !"textures".equals(property.getString("name"))) {
                    continue;
                }
                String value = property.getString(modern ? "value" : "Value");
                // A colon inside the value is skipped because the colon separates value and
                // signature in the texture string.
                if (value.isBlank() || value.indexOf(':') >= 0) {
                    continue;
                }
                String signature = property.getString(modern ? "signature" : "Signature");
                texture = "profile:" + value + (signature.isBlank() ? "" : ":" + signature);
                break;
            }
        }
        else {
            String value = data.getString("profile");
            if (value.isEmpty()) {
                value = data.getString("SkullOwner");
            }
            if (SkullProfileUtils.isOwnerName(value)) {
                owner = value;
            }
        }
        block.setSkullProfile(owner, texture);
    }

    private static String readOwner(CompoundTag owner, String uuidKey, String nameKey) {
        // UUIDs may be stored as four ints, most significant first
        int[] stored = owner.getIntArray(uuidKey);
        if (stored.length == 4) {
            // The first two ints form the most significant half. Masking the second and fourth
            // ints with 0xFFFFFFFFL stops sign extension, so an int of -1 contributes 0xFFFFFFFF
            // rather than filling the high bits.
            return new UUID(((long) stored[0] << 32) | (stored[1] & 0xFFFFFFFFL), ((long) stored[2] << 32) | (stored[3] & 0xFFFFFFFFL)).toString();
        }
        String uuid = owner.getString(uuidKey);
        // Otherwise a parseable UUID string is used, then a valid owner name, else "".
        if (SkullProfileUtils.parseOwnerUuid(uuid) != null) {
            return uuid;
        }
        String name = owner.getString(nameKey);
        return SkullProfileUtils.isOwnerName(name) ? name : "";
    }

    /**
     * The array length is the highest kept slot plus one, with gaps left null. Entries with a
     * missing or non-integer slot, an out-of-range slot or an unreadable item are skipped, and a
     * repeated slot keeps the later item. For example, items in slots 0 and 5 give an array of
     * length 6.
     */
    static ItemStack[] readInventory(CompoundTag data) {
        if (data == null) {
            return null;
        }
        ItemStack[] items = null;
        for (CompoundTag entry : data.getList("Items", CompoundTag.class)) {
            Integer slot = integer(entry, "Slot");
            if (slot == null || slot < 0 || slot >= MAX_INVENTORY_SLOTS) {
                continue;
            }
            ItemStack item = readItem(entry);
            if (item == null) {
                continue;
            }
            if (items == null) {
                items = new ItemStack[slot + 1];
            }
            else if (items.length <= slot) {
                items = Arrays.copyOf(items, slot + 1);
            }
            items[slot] = item;
        }
        if (items != null) {
            return items;
        }
        // Single-item containers such as lecterns, jukeboxes and decorated pots
        for (String key : List.of("Book", "RecordItem", "item")) {
            ItemStack item = readItem(child(data, key));
            if (item != null) {
                return new ItemStack[] { item };
            }
        }
        return null;
    }

    private static ItemStack readItem(CompoundTag data) {
        if (data == null) {
            return null;
        }
        String id = data.getString("id");
        // Modern data uses "count" and legacy data "Count"; a count of zero or less means no item.
        int count = data.asInt(data.containsKey("count") ? "count" : "Count");
        if (id.isEmpty() || count <= 0) {
            return null;
        }
        try {
            ItemType type = ItemType.REGISTRY.get(id);
            // The component or tag compound is passed on as the item's NBT and may be null.
            CompoundTag components = child(data, data.containsKey("components") ? "components" : "tag");
            return type == null ? null : BukkitAdapter.adapt(new BaseItemStack(type, components, count));
        }
        catch (RuntimeException | LinkageError e) {
            // A failure to build the item is reported and the item is dropped rather than aborting
            // the whole inventory.
            ErrorReporter.report(e, false);
            return null;
        }
    }

    private static CompoundTag child(CompoundTag data, String key) {
        // Gives null for a null compound, a missing key or a value that is not a compound.
        Object child = data == null ? null : data.getValue().get(key);
        return child instanceof CompoundTag ? (CompoundTag) child : null;
    }

    private static Integer integer(CompoundTag data, String key) {
        Object tag = data.getValue().get(key);
        Object value = tag instanceof Tag ? ((Tag<?, ?>) tag).getValue() : null;
        // Only byte, short and int tags count; longs, strings and anything else give null, so
        // callers treat them as absent.
        return value instanceof Byte || value instanceof Short || value instanceof Integer ? ((Number) value).intValue() : null;
    }

}
