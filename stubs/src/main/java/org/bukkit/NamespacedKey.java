// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * No validation here; Bukkit throws IllegalArgumentException on an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String string) {
        // Null or empty yields null; Bukkit throws IllegalArgumentException.
        if (string == null || string.isEmpty()) {
            return null;
        }
        int colon = string.indexOf(':');
        return colon < 0 ? minecraft(string.toLowerCase(Locale.ROOT))
                : new NamespacedKey(colon == 0 ? MINECRAFT : string.substring(0, colon), string.substring(colon + 1));
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
