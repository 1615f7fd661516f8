// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.registry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values by namespaced id; an id without a namespace is in "minecraft". */
public final class NamespacedRegistry<V> {

    private final Map<String, V> values = new ConcurrentHashMap<>();

    public V get(String key) {
        return values.get(normalize(key));
    }

    public V register(String key, V value) {
        values.put(normalize(key), value);
        return value;
    }

    public void clear() {
        values.clear();
    }

    private static String normalize(String key) {
        String id = key.toLowerCase(Locale.ROOT);
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }
}
