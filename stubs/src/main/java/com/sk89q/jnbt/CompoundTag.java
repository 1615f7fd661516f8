// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CompoundTag extends Tag<Map<String, Tag<?, ?>>, Object> {

    public CompoundTag(Map<String, ? extends Tag<?, ?>> value) {
        super(Collections.unmodifiableMap(new LinkedHashMap<>(value)));
    }

    public boolean containsKey(String key) {
        return getValue().containsKey(key);
    }

    /** The string value of the key, or "" when it is missing or not a string tag. */
    public String getString(String key) {
        return getValue().get(key) instanceof StringTag tag ? tag.getValue() : "";
    }

    /** The value of a numeric tag as an int, or 0 when it is missing or not numeric. */
    public int asInt(String key) {
        Tag<?, ?> tag = getValue().get(key);
        return tag != null && tag.getValue() instanceof Number number ? number.intValue() : 0;
    }

    /** The int array of the key, or an empty array when it is missing or not an int array tag. */
    public int[] getIntArray(String key) {
        return getValue().get(key) instanceof IntArrayTag tag ? tag.getValue() : new int[0];
    }

    /** The elements of the list tag of the key, or an empty list. */
    public List<? extends Tag<?, ?>> getList(String key) {
        return getValue().get(key) instanceof ListTag<?, ?> tag ? tag.getValue() : List.of();
    }

    /** The elements of the list tag of the key when they are all of the given type, or an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Tag<?, ?>> List<T> getList(String key, Class<T> listType) {
        List<? extends Tag<?, ?>> list = getList(key);
        return list.stream().allMatch(listType::isInstance) ? (List<T>) list : List.of();
    }
}
