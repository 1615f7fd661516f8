/*
 * Picks an implementation by game version, falling back when no registered minimum version
 * applies. A Builder collects factories keyed by distinct minimum versions. build sorts them from
 * newest to oldest into an unmodifiable list. resolve walks that list and invokes the first
 * factory whose minimum is at or below the requested version, and calls the fallback otherwise. A
 * factory is invoked again on every resolve call; nothing is cached.
 */
package net.coreprotect.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class AdapterRegistry<T> {

    private final List<Entry<T>> entries;

    private final java.util.function.Supplier<? extends T> fallback;

    private AdapterRegistry(List<Entry<T>> entries, java.util.function.Supplier<? extends T> fallback) {
        this.entries = entries;
        this.fallback = fallback;
    }

    public static <T> Builder<T> builder(java.util.function.Supplier<? extends T> fallback) {
        return new Builder<>(Objects.requireNonNull(fallback, "fallback"));
    }

    /**
     * The number is turned into a MinecraftVersion first, so both overloads share one selection
     * path.
     */
    public T resolve(int adapterVersion) {
        return resolve(MinecraftVersion.fromAdapterVersion(adapterVersion));
    }

    public T resolve(MinecraftVersion version) {
        // A null version is handled as UNKNOWN instead of failing the comparison.
        MinecraftVersion resolved = version == null ? MinecraftVersion.UNKNOWN : version;
        // Entries are in descending order, so the first match is the highest minimum not above the
        // request. For example, with 1.20 and 1.17 registered, 1.19 skips 1.20 and matches 1.17,
        // while 1.16 matches neither and reaches the fallback.
        for (Entry<T> entry : entries) {
            if (resolved.compareTo(entry.minimumVersion) >= 0) {
                return entry.factory.get();
            }
        }
        return fallback.get();
    }

    public static final class Builder<T> {

        private final java.util.function.Supplier<? extends T> fallback;

        private final List<Entry<T>> entries = new ArrayList<>();

        /**
         * Duplicates are detected through MinecraftVersion equality, since two entries with the
         * same minimum would make the choice between them depend on sort order.
         */
        private final Set<MinecraftVersion> registeredVersions = new HashSet<>();

        private Builder(java.util.function.Supplier<? extends T> fallback) {
            this.fallback = fallback;
        }

        public Builder<T> register(MinecraftVersion minimumVersion, java.util.function.Supplier<? extends T> factory) {
            Objects.requireNonNull(minimumVersion, "minimumVersion");
            Objects.requireNonNull(factory, "factory");
            if (minimumVersion.isUnknown()) {
                throw new IllegalArgumentException("minimumVersion must not be UNKNOWN");
            }
            if (!registeredVersions.add(minimumVersion)) {
                throw new IllegalArgumentException("Duplicate minimumVersion: " + minimumVersion);
            }
            entries.add(new Entry<>(minimumVersion, factory));
            return this;
        }

        public AdapterRegistry<T> build() {
            // Sorts a copy, so build can be called more than once and later register calls do not
            // change registries already built.
            List<Entry<T>> sorted = new ArrayList<>(entries);
            sorted.sort((left, right) -> right.minimumVersion.compareTo(left.minimumVersion));
            return new AdapterRegistry<>(Collections.unmodifiableList(sorted), fallback);
        }
    }

    private static final class Entry<T> {

        private final MinecraftVersion minimumVersion;

        private final java.util.function.Supplier<? extends T> factory;

        private Entry(MinecraftVersion minimumVersion, java.util.function.Supplier<? extends T> factory) {
            this.minimumVersion = minimumVersion;
            this.factory = factory;
        }
    }
}
