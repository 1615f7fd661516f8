/*
 * Turns a memory profile and per-budget size specs into byte budgets for an event queue, its disk
 * spill, a cache and a dedup cache, plus a farm tracker scale, all measured against the JVM's
 * maximum heap. fromYaml and loadFromFile collect the raw specs from the "memory" and
 * "farm-control" sections. The private constructor then resolves each spec: "auto" takes a profile
 * fraction of the heap within that profile's MiB bounds, while explicit text goes through
 * parseSizeSpec. Every result is then clamped to fixed and heap-relative limits, and one instance
 * is shared process-wide through active and setActive.
 */
package net.coreprotect.config;

import net.coreprotect.consumer.BoundedDiskSpillQueue;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import top.privilor.hyperprotect.database.postgres.PostgresTuningGenerator;
import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class MemoryConfig {

    public static final long KIB = 1024L;
    public static final long MIB = 1024L * KIB;
    public static final long GIB = 1024L * MIB;

    private static final long MIN_QUEUE_BYTES = 4L * MIB;
    private static final long MAX_QUEUE_BYTES = 2L * GIB;
    private static final long MIN_SPILL_BYTES = 8L * MIB;
    private static final long MAX_SPILL_BYTES = 32L * GIB;
    private static final long MIN_CACHE_BYTES = 4L * MIB;
    private static final long MAX_CACHE_BYTES = GIB;
    private static final long MIN_DEDUP_BYTES = 1L * MIB;
    private static final long MAX_DEDUP_BYTES = 512L * MIB;
    private static final long BASE_CACHE_REFERENCE_BYTES = 16L * MIB;

    /**
     * Each profile holds a heap fraction with MiB minimum and maximum for the queue, cache and
     * dedup budgets, and a multiple of the queue budget used as the default disk spill. AUTO
     * differs from BALANCED only in larger maxima (512/256/64 against 256/128/32) and in how the
     * farm tracker scale is chosen.
     */
    public enum Profile {
        AUTO("auto", 0.0015D, 32L, 512L, 4L, 0.0008D, 16L, 256L, 0.0004D, 4L, 64L),
        LOW("low", 0.0008D, 16L, 128L, 2L, 0.0004D, 8L, 64L, 0.0002D, 2L, 16L),
        BALANCED("balanced", 0.0015D, 32L, 256L, 4L, 0.0008D, 16L, 128L, 0.0004D, 4L, 32L),
        HIGH("high", 0.0030D, 64L, 1024L, 4L, 0.0016D, 32L, 512L, 0.0008D, 8L, 128L);

        private final String key;
        private final double queueFraction;
        private final long queueMinMb;
        private final long queueMaxMb;
        private final long spillMultiplier;
        private final double cacheFraction;
        private final long cacheMinMb;
        private final long cacheMaxMb;
        private final double dedupFraction;
        private final long dedupMinMb;
        private final long dedupMaxMb;

        Profile(String key, double queueFraction, long queueMinMb, long queueMaxMb, long spillMultiplier,
                double cacheFraction, long cacheMinMb, long cacheMaxMb,
                double dedupFraction, long dedupMinMb, long dedupMaxMb) {
            this.key = key;
            this.queueFraction = queueFraction;
            this.queueMinMb = queueMinMb;
            this.queueMaxMb = queueMaxMb;
            this.spillMultiplier = spillMultiplier;
            this.cacheFraction = cacheFraction;
            this.cacheMinMb = cacheMinMb;
            this.cacheMaxMb = cacheMaxMb;
            this.dedupFraction = dedupFraction;
            this.dedupMinMb = dedupMinMb;
            this.dedupMaxMb = dedupMaxMb;
        }

        public String key() {
            return key;
        }

        /**
         * Aliases are matched after trimming and lowercasing; unknown, null or blank names fall
         * back to AUTO instead of failing.
         */
        public static Profile parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return AUTO;
            }
            return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "low", "small", "lite", "min" -> LOW;
                case "balanced", "medium", "normal", "standard" -> BALANCED;
                case "high", "large", "xlarge", "max" -> HIGH;
                default -> AUTO;
            };
        }
    }

    /**
     * Built from the running JVM's heap when the class loads, so active() returns usable budgets
     * before any config is read; volatile so a setActive on one thread is seen by the others.
     */
    private static volatile MemoryConfig ACTIVE = defaults();

    private final long maxHeapBytes;
    private final Profile profile;

    private final String queueSpec;
    private final String diskSpillSpec;
    private final String cacheSpec;
    private final String dedupCacheSpec;
    private final String farmTrackerSpec;

    private final long queueBytes;
    private final int queueCapacity;
    private final long diskSpillBytes;
    private final long cacheBytes;
    private final double cacheScale;
    private final long dedupCacheBytes;
    private final double farmTrackerScale;

    /**
     * Example with an 8 GiB heap and AUTO: the queue at 0.0015 × 8 GiB ≈ 12.3 MiB rises to the 32
     * MiB minimum, and the spill defaults to 32 MiB × 4 = 128 MiB. The cache at 0.0008 × 8 GiB ≈
     * 6.6 MiB rises to 16 MiB, which gives cacheScale 1.0, and dedup at ≈ 3.3 MiB rises to 4 MiB.
     */
    private MemoryConfig(long maxHeapBytes, Profile profile, String queueSpec, String diskSpillSpec,
                         String cacheSpec, String dedupCacheSpec, String farmTrackerSpec) {
        // Heaps under 256 MiB count as 256 MiB, so the heap-relative caps below never drop under
        // 64 MiB for the queue and cache, or under 32 MiB for dedup.
        this.maxHeapBytes = Math.max(256L * MIB, maxHeapBytes);
        this.profile = profile == null ? Profile.AUTO : profile;
        this.queueSpec = normalizeSpec(queueSpec);
        this.diskSpillSpec = normalizeSpec(diskSpillSpec);
        this.cacheSpec = normalizeSpec(cacheSpec);
        this.dedupCacheSpec = normalizeSpec(dedupCacheSpec);
        this.farmTrackerSpec = normalizeSpec(farmTrackerSpec);

        long defaultQueueBytes = proportionalBytes(
                this.maxHeapBytes,
                this.profile.queueFraction,
                this.profile.queueMinMb,
                this.profile.queueMaxMb);
        long rawQueueBytes = parseSizeSpec(this.queueSpec, this.maxHeapBytes, defaultQueueBytes, false);
        // The upper bound is a quarter of the heap, capped at 2 GiB; the inner Math.max keeps that
        // bound at or above the 4 MiB floor, so clampLong never gets a min larger than its max.
        this.queueBytes = clampLong(rawQueueBytes, MIN_QUEUE_BYTES, Math.min(MAX_QUEUE_BYTES, Math.max(MIN_QUEUE_BYTES, this.maxHeapBytes / 4L)));
        this.queueCapacity = BoundedDiskSpillQueue.computeCapacityFromBytes(this.queueBytes);

        // The spill default is built from the already clamped queue budget, so LOW gives 2 ×
        // queueBytes and the other profiles 4 ×.
        long defaultSpillBytes = this.queueBytes * this.profile.spillMultiplier;
        long rawSpillBytes = parseSizeSpec(this.diskSpillSpec, this.maxHeapBytes, defaultSpillBytes, true);
        // A zero from an "off"-style spec turns spilling off; any positive size is clamped to 8
        // MiB..32 GiB, so "1m" becomes 8 MiB.
        this.diskSpillBytes = rawSpillBytes <= 0L ? 0L : clampLong(rawSpillBytes, MIN_SPILL_BYTES, MAX_SPILL_BYTES);

        long defaultCacheBytes = proportionalBytes(
                this.maxHeapBytes,
                this.profile.cacheFraction,
                this.profile.cacheMinMb,
                this.profile.cacheMaxMb);
        long rawCacheBytes = parseSizeSpec(this.cacheSpec, this.maxHeapBytes, defaultCacheBytes, false);
        this.cacheBytes = clampLong(rawCacheBytes, MIN_CACHE_BYTES, Math.min(MAX_CACHE_BYTES, Math.max(MIN_CACHE_BYTES, this.maxHeapBytes / 4L)));
        // The cache budget relative to 16 MiB, bounded to 0.25..32: the 4 MiB floor gives 0.25, 64
        // MiB gives 4.0, and the 1 GiB cap would give 64 but is held at 32.
        this.cacheScale = Math.max(0.25D, Math.min(32.0D, (double) this.cacheBytes / (double) BASE_CACHE_REFERENCE_BYTES));

        long defaultDedupBytes = proportionalBytes(
                this.maxHeapBytes,
                this.profile.dedupFraction,
                this.profile.dedupMinMb,
                this.profile.dedupMaxMb);
        long rawDedupBytes = parseSizeSpec(this.dedupCacheSpec, this.maxHeapBytes, defaultDedupBytes, false);
        // Dedup is capped at an eighth of the heap rather than a quarter, and at 512 MiB.
        this.dedupCacheBytes = clampLong(rawDedupBytes, MIN_DEDUP_BYTES, Math.min(MAX_DEDUP_BYTES, Math.max(MIN_DEDUP_BYTES, this.maxHeapBytes / 8L)));

        this.farmTrackerScale = resolveFarmTrackerScale(this.farmTrackerSpec, this.profile, this.maxHeapBytes);
    }

    public static MemoryConfig active() {
        return ACTIVE;
    }

    /**
     * Rejects null so that active() never returns null.
     */
    public static void setActive(MemoryConfig config) {
        ACTIVE = java.util.Objects.requireNonNull(config, "config");
    }

    public static MemoryConfig defaults() {
        return defaultsForHeap(Runtime.getRuntime().maxMemory());
    }

    public static MemoryConfig defaultsForHeap(long maxHeapBytes) {
        return new MemoryConfig(maxHeapBytes, Profile.AUTO, "auto", "auto", "auto", "auto", "auto");
    }

    /**
     * A missing path or a directory yields heap defaults instead of an error.
     */
    public static MemoryConfig loadFromFile(java.io.File file) {
        if (file == null || !file.isFile()) {
            return defaults();
        }
        return fromYaml(YamlConfiguration.loadConfiguration(file), Runtime.getRuntime().maxMemory());
    }

    public static MemoryConfig fromYaml(ConfigurationSection root) {
        return fromYaml(root, Runtime.getRuntime().maxMemory());
    }

    /**
     * Any key missing from "memory" stays "auto"; values are turned into text with String.valueOf,
     * so a YAML number such as 64 is read by parseSizeSpec as 64 MiB.
     */
    public static MemoryConfig fromYaml(ConfigurationSection root, long maxHeapBytes) {
        if (root == null) {
            return defaultsForHeap(maxHeapBytes);
        }

        ConfigurationSection memory = root.getConfigurationSection("memory");
        ConfigurationSection farmControl = root.getConfigurationSection("farm-control");

        Profile profile = Profile.AUTO;
        String queueSpec = "auto";
        String diskSpillSpec = "auto";
        String cacheSpec = "auto";
        String dedupCacheSpec = "auto";
        String farmTrackerSpec = "auto";

        if (memory != null) {
            if (memory.contains("profile")) {
                profile = Profile.parse(String.valueOf(memory.get("profile", "auto")));
            }
            if (memory.contains("queue")) {
                queueSpec = String.valueOf(memory.get("queue", "auto"));
            }
            if (memory.contains("disk-spill")) {
                diskSpillSpec = String.valueOf(memory.get("disk-spill", "auto"));
            }
            if (memory.contains("cache")) {
                cacheSpec = String.valueOf(memory.get("cache", "auto"));
            }
            if (memory.contains("dedup-cache")) {
                dedupCacheSpec = String.valueOf(memory.get("dedup-cache", "auto"));
            }
            // "farm-tracker" wins over "farm-control-scale"; "farm-control.scale" is used only
            // while the result is still auto after both.
            if (memory.contains("farm-tracker")) {
                farmTrackerSpec = String.valueOf(memory.get("farm-tracker", "auto"));
            } else if (memory.contains("farm-control-scale")) {
                farmTrackerSpec = String.valueOf(memory.get("farm-control-scale", "auto"));
            }
        }

        if ("auto".equals(normalizeSpec(farmTrackerSpec)) && farmControl != null && farmControl.contains("scale")) {
            farmTrackerSpec = String.valueOf(farmControl.get("scale", "auto"));
        }

        return new MemoryConfig(maxHeapBytes, profile, queueSpec, diskSpillSpec, cacheSpec, dedupCacheSpec, farmTrackerSpec);
    }

    /**
     * Accepts "auto" or "default", a percentage of the heap, or a number with an optional
     * g/gb/gib, m/mb/mib, k/kb/kib or b suffix in 1024-based units; a bare number means MiB.
     * Unparseable, negative or non-finite values return defaultBytes, and so does zero when
     * allowZero is false.
     */
    public static long parseSizeSpec(String spec, long maxHeapBytes, long defaultBytes, boolean allowZero) {
        if (spec == null || spec.isBlank()) {
            return defaultBytes;
        }
        // Underscores and spaces are removed first, so "1_024 mb" parses as 1024 MiB.
        String s = spec.trim().toLowerCase(java.util.Locale.ROOT).replace("_", "").replace(" ", "");
        if (s.isEmpty() || "auto".equals(s) || "default".equals(s)) {
            return defaultBytes;
        }
        // These off-words count only when allowZero is set; otherwise "off" fails to parse as a
        // number and yields defaultBytes.
        if (allowZero && ("0".equals(s) || "off".equals(s) || "false".equals(s) || "none".equals(s) || "disabled".equals(s))) {
            return 0L;
        }
        if (s.endsWith("%")) {
            String numPart = s.substring(0, s.length() - 1).trim();
            try {
                double pct = Double.parseDouble(numPart);
                if (!Double.isFinite(pct) || pct < 0D || (!allowZero && pct == 0D)) {
                    return defaultBytes;
                }
                if (pct == 0D) {
                    return 0L;
                }
                // Uses the same 256 MiB heap floor as the constructor; "10%" of a 4 GiB heap gives
                // Math.round(429496729.6) = 429496730 bytes.
                long safeHeap = Math.max(256L * MIB, maxHeapBytes);
                return Math.round(safeHeap * (pct / 100.0D));
            } catch (NumberFormatException ignored) {
                return defaultBytes;
            }
        }

        long multiplier = MIB;
        String numPart = s;
        // Units are tested from gigabytes downward, so "mb" is read as MiB before the lone "b"
        // branch could treat it as bytes.
        if (s.endsWith("gib") || s.endsWith("gb") || s.endsWith("g")) {
            multiplier = GIB;
            numPart = stripSuffix(s, "gib", "gb", "g");
        } else if (s.endsWith("mib") || s.endsWith("mb") || s.endsWith("m")) {
            multiplier = MIB;
            numPart = stripSuffix(s, "mib", "mb", "m");
        } else if (s.endsWith("kib") || s.endsWith("kb") || s.endsWith("k")) {
            multiplier = KIB;
            numPart = stripSuffix(s, "kib", "kb", "k");
        } else if (s.endsWith("b")) {
            multiplier = 1L;
            numPart = s.substring(0, s.length() - 1);
        }

        try {
            double value = Double.parseDouble(numPart);
            if (!Double.isFinite(value) || value < 0D || (!allowZero && value == 0D)) {
                return defaultBytes;
            }
            if (value == 0D) {
                return 0L;
            }
            double bytes = value * multiplier;
            // Products beyond the long range saturate at Long.MAX_VALUE and are cut down by the
            // caller's clamp; any positive amount gives at least one byte, so "0.1b" yields 1
            // rather than 0.
            if (bytes >= (double) Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            return Math.max(1L, Math.round(bytes));
        } catch (NumberFormatException ignored) {
            return defaultBytes;
        }
    }

    /**
     * Named sizes map to fixed scales, and any other explicit text is passed with the heap size to
     * FarmControlConfig.resolveScaleFactor. With "auto" the profile decides, and HIGH gives 4.0
     * only above a 64 GiB heap, 2.0 otherwise.
     */
    public static double resolveFarmTrackerScale(String spec, Profile profile, long maxHeapBytes) {
        String normalized = normalizeSpec(spec);
        if (!"auto".equals(normalized)) {
            return switch (normalized) {
                case "low", "small" -> 0.5D;
                case "balanced", "medium" -> 1.0D;
                case "high", "large" -> 2.0D;
                case "xlarge" -> 4.0D;
                default -> FarmControlConfig.resolveScaleFactor(normalized, maxHeapBytes);
            };
        }
        Profile effectiveProfile = profile == null ? Profile.AUTO : profile;
        return switch (effectiveProfile) {
            case AUTO -> FarmControlConfig.resolveScaleFactor("auto", maxHeapBytes);
            case LOW -> 0.5D;
            case BALANCED -> 1.0D;
            case HIGH -> maxHeapBytes > 64L * GIB ? 4.0D : 2.0D;
        };
    }

    /**
     * Whole gibibytes print bare ("2G"), other sizes of 1 GiB or more get one decimal ("1.5G"),
     * and smaller sizes print as rounded MiB with a minimum of 1, so a single byte shows as "1M";
     * zero or negative prints "0".
     */
    public static String formatCompactSize(long bytes) {
        if (bytes <= 0L) {
            return "0";
        }
        if (bytes >= GIB) {
            if (bytes % GIB == 0L) {
                return (bytes / GIB) + "G";
            }
            return String.format(java.util.Locale.ROOT, "%.1fG", bytes / (double) GIB);
        }
        long mib = Math.max(1L, Math.round(bytes / (double) MIB));
        return mib + "M";
    }

    public long maxHeapBytes() {
        return maxHeapBytes;
    }

    public Profile profile() {
        return profile;
    }

    public String queueSpec() {
        return queueSpec;
    }

    public String diskSpillSpec() {
        return diskSpillSpec;
    }

    public String cacheSpec() {
        return cacheSpec;
    }

    public String dedupCacheSpec() {
        return dedupCacheSpec;
    }

    public String farmTrackerSpec() {
        return farmTrackerSpec;
    }

    public long queueBytes() {
        return queueBytes;
    }

    public int queueCapacity() {
        return queueCapacity;
    }

    public long diskSpillBytes() {
        return diskSpillBytes;
    }

    public long cacheBytes() {
        return cacheBytes;
    }

    public double cacheScale() {
        return cacheScale;
    }

    public long dedupCacheBytes() {
        return dedupCacheBytes;
    }

    public double farmTrackerScale() {
        return farmTrackerScale;
    }

    public PostgresTuningGenerator.PluginMemoryBudget toPluginMemoryBudget() {
        return new PostgresTuningGenerator.PluginMemoryBudget(maxHeapBytes, queueBytes, cacheBytes, dedupCacheBytes, 10_000);
    }

    /**
     * A negative heap or fraction counts as zero and then rises to minMb; for example HIGH's queue
     * on a 16 GiB heap, 0.003 × 16 GiB ≈ 49 MiB, becomes 64 MiB.
     */
    private static long proportionalBytes(long maxHeapBytes, double fraction, long minMb, long maxMb) {
        long target = Math.round(Math.max(0L, maxHeapBytes) * Math.max(0D, fraction));
        return clampLong(target, minMb * MIB, maxMb * MIB);
    }

    /**
     * Null or blank specs become "auto", and this trimmed lowercase form is what the spec
     * accessors return.
     */
    private static String normalizeSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return "auto";
        }
        return raw.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Strips the first listed suffix the value ends with and returns the value unchanged if none
     * match.
     */
    private static String stripSuffix(String value, String... suffixes) {
        for (String suffix : suffixes) {
            if (value.endsWith(suffix)) {
                return value.substring(0, value.length() - suffix.length());
            }
        }
        return value;
    }

    /**
     * If min is larger than max the result is min, so callers build max with Math.max against the
     * floor.
     */
    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
