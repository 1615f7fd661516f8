/*
 * Parses version strings into numeric components plus a suffix rank and revision. Numbers decide
 * the ordering first; after that a release outranks a release candidate, which outranks any other
 * suffix. Input that fails the pattern or starts with a zero component throws
 * IllegalArgumentException. Equality and hashing follow the ordering, not the text, so trailing
 * zero components and spelling do not matter.
 */
package net.coreprotect.patch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BuildVersion implements Comparable<BuildVersion> {

    /**
     * The pattern takes dot- or comma-separated digits, then an optional hyphen suffix in group 2,
     * then optional plus build metadata. The metadata is matched but never stored, so it does not
     * affect ordering; for example, 1.4-rc2+build7.
     */
    private static final Pattern VERSION_FORMAT = Pattern.compile("([0-9]+(?:[.,][0-9]+)*)(?:-([A-Za-z0-9][A-Za-z0-9._-]*))?(?:\\+[A-Za-z0-9][A-Za-z0-9._-]*)?");

    private final String display;
    private final List<Integer> components;
    /**
     * 2 for a release, 1 for an rc suffix and 0 for any other suffix.
     */
    private final int suffixRank;
    private final int suffixRevision;

    private BuildVersion(final String display, final List<Integer> components, final int suffixRank, final int suffixRevision) {
        this.display = display;
        this.components = List.copyOf(components);
        this.suffixRank = suffixRank;
        this.suffixRevision = suffixRevision;
    }

    public static BuildVersion parse(final String version) {
        return parseInternal(version, false);
    }

    /**
     * Also accepts the legacy stored form, in which a leading 2 precedes the real major number.
     */
    public static BuildVersion parseDatabaseVersion(final String version) {
        return parseInternal(version, true);
    }

    private static BuildVersion parseInternal(final String version, final boolean normalizeLegacyDatabaseFormat) {
        final String display = version == null ? "" : version.trim();
        final Matcher matcher = VERSION_FORMAT.matcher(display);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid HyperProtect version");
        }

        final List<Integer> components = parseNumericComponents(matcher.group(1).split("[.,]"), normalizeLegacyDatabaseFormat);
        // A leading zero component, as in 0.9, is rejected.
        if (components.isEmpty() || components.get(0).intValue() == 0) {
            throw new IllegalArgumentException("Invalid HyperProtect version");
        }

        final String suffix = matcher.group(2) == null ? "" : matcher.group(2).toLowerCase(Locale.ROOT);
        int suffixRank;
        int suffixRevision;
        if (suffix.isEmpty()) {
            suffixRank = 2;
            suffixRevision = 0;
        } else if (suffix.startsWith("rc")) {
            suffixRank = 1;
            // For example, 1.2-RC3 lowercases to rc3, giving rank 1 and revision 3. 1.2-beta4 gets
            // rank 0 and revision 0, because only dev suffixes keep a revision.
            suffixRevision = parseSuffixRevision(suffix.substring(2));
        } else {
            suffixRank = 0;
            suffixRevision = suffix.startsWith("dev") ? parseSuffixRevision(suffix.substring(3)) : 0;
        }
        return new BuildVersion(display, components, suffixRank, suffixRevision);
    }

    private static List<Integer> parseNumericComponents(final String[] rawComponents, final boolean normalizeLegacyDatabaseFormat) {
        final List<Integer> components = new ArrayList<>(rawComponents.length);
        for (final String component : rawComponents) {
            // A digit run too large for an int makes parseInt throw NumberFormatException, which
            // is a subclass of IllegalArgumentException.
            components.add(Integer.valueOf(Integer.parseInt(component)));
        }
        // For example, 2.22.1 becomes 22.1, while 2.18.0 and the two-part 2.22 are left unchanged.
        if (normalizeLegacyDatabaseFormat
            && components.size() >= 3
            && components.get(0).intValue() == 2
            && components.get(1).intValue() >= 19) {
            return List.copyOf(components.subList(1, components.size()));
        }
        return components;
    }

    private static int parseSuffixRevision(final String rawRevision) {
        // Non-digits are stripped anywhere, so rc.1 and rc-1 both yield 1, and dev with no digits
        // yields 0.
        final String digits = rawRevision.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public String display() {
        return display;
    }

    public List<Integer> components() {
        return components;
    }

    public int suffixRank() {
        return suffixRank;
    }

    public int suffixRevision() {
        return suffixRevision;
    }

    public Integer[] toIntegerArray() {
        // Padded with zeros to at least three entries, so version 23 becomes [23, 0, 0].
        final Integer[] result = new Integer[Math.max(3, components.size())];
        for (int i = 0; i < result.length; i++) {
            result[i] = i < components.size() ? Integer.valueOf(components.get(i).intValue()) : Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public int compareTo(final BuildVersion other) {
        Objects.requireNonNull(other, "other");
        final int max = Math.max(components.size(), other.components.size());
        for (int i = 0; i < max; i++) {
            // Missing components count as zero, so 1.2 and 1.2.0 compare equal at this stage.
            final int left = i < components.size() ? components.get(i).intValue() : 0;
            final int right = i < other.components.size() ? other.components.get(i).intValue() : 0;
            final int result = Integer.compare(left, right);
            if (result != 0) {
                return result;
            }
        }
        final int suffixResult = Integer.compare(suffixRank, other.suffixRank);
        if (suffixResult != 0) {
            return suffixResult;
        }
        return Integer.compare(suffixRevision, other.suffixRevision);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BuildVersion)) {
            return false;
        }
        return compareTo((BuildVersion) object) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped before hashing, so versions equal under compareTo, such as
        // 1.2 and 1.2.0, share a hash.
        int end = components.size();
        while (end > 0 && components.get(end - 1).intValue() == 0) {
            end--;
        }
        int result = 1;
        for (int i = 0; i < end; i++) {
            result = 31 * result + components.get(i).intValue();
        }
        result = 31 * result + suffixRank;
        result = 31 * result + suffixRevision;
        return result;
    }

    @Override
    public String toString() {
        return display;
    }
}
