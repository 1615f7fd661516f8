/*
 * Decides whether a server implementation version meets a whitespace-separated constraint string.
 * satisfies parses the server version with Semver.parse, then parseBounds walks the tokens,
 * joining lone operators to the next token. appendTokenBounds turns each token into one or two
 * Bound objects; a caret adds a lower bound and usually an upper bound from caretUpperExclusive.
 * Bounds requires every Bound to accept the version, and each Bound orders versions through
 * compare or compareCore. A parse failure at any step gives null inside and false to callers.
 */
package net.coreprotect.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Pure-Java evaluator for version constraint strings like {@code ^2.3.0}, {@code 2.3.0 <3.0.0},
 * or {@code &gt;=2.0.0} against an implementation version string.
 * <p>
 * Grammar (minimal subset): whitespace-separated tokens; each token is either {@code ^<semver>},
 * {@code <op><semver>} with {@code op} in {@code >=, <=, >, <, =}, or a bare {@code <semver>} meaning equality.
 * An operator standing alone is joined with the following token. Caret caps the next SemVer block exclusive:
 * {@code ^1.2.3} ⇔ {@code ≥1.2.3 <2.0.0}; {@code ^0.2.3} ⇔ {@code ≥0.2.3 <0.3.0}; {@code ^0.0.3} ⇔ {@code ≥0.0.3 <0.0.4}.
 * <p>
 * Versions are {@code MAJOR.MINOR} or {@code MAJOR.MINOR.PATCH}; a missing patch is treated as zero.
 * <p>
 * An optional pre-release (suffix starting with {@code -}) is supported; a release sorts after any pre-release
 * with the same core. A {@code <} bound without pre-release compares only the core, so pre-releases of that
 * core do not satisfy it.
 * <p>
 * Build metadata ({@code +…}) is validated and then dropped from parsed versions.
 */
public final class ServerVersionConstraint {

    /**
     * No instances; every entry point is static.
     */
    private ServerVersionConstraint() {
    }

    /**
     * Returns whether {@code implementationVersionRaw} satisfies {@code constraintRaw}.
     * Blank constraint means unconstrained (accepted). Unparsable constraint or server version yields {@code false}.
     */
    public static boolean satisfies(String constraintRaw, String implementationVersionRaw) {
        // A null or blank constraint accepts before the server version is read, so "  " accepts
        // even an unparsable version.
        String constraint = trimToNull(constraintRaw);
        if (constraint == null) {
            return true;
        }
        // The server version is checked first, so an unparsable server version gives false
        // whatever the constraint is.
        Semver server = Semver.parse(implementationVersionRaw);
        if (server == null) {
            return false;
        }
        // parseBounds returns null if any token is bad, which rejects the whole constraint.
        // Example: "^2.3.0" becomes >=2.3.0 and <3.0.0, so "2.5.1" passes both, while "3.0.0-rc.1"
        // fails the upper bound.
        Bounds bounds = parseBounds(constraint);
        return bounds != null && bounds.satisfies(server);
    }

    /**
     * Returns whether a non-blank constraint string can be compiled into bounds (syntax valid).
     * Blank input is treated as valid (no bounds to enforce).
     */
    public static boolean isWellFormedConstraint(String constraintRaw) {
        String constraint = trimToNull(constraintRaw);
        if (constraint == null) {
            return true;
        }
        // Uses the same compile step as satisfies, so a constraint accepted here yields a non-null
        // Bounds there.
        return parseBounds(constraint) != null;
    }

    /**
     * Returns whether {@code implementationVersionRaw} parses as a version usable for bound checks.
     */
    public static boolean isParsableImplementationVersion(String implementationVersionRaw) {
        // Same rules as the server check in satisfies: two or three numeric parts, no leading
        // zeros, optional pre-release and build metadata.
        return Semver.parse(implementationVersionRaw) != null;
    }

    /**
     * Bumps the leftmost non-zero core part and zeroes the parts after it, e.g. 0.2.3 gives 0.3.0.
     * A null result means no upper bound, when major is Integer.MAX_VALUE. A minor or patch at
     * MAX_VALUE carries into the next higher part instead of overflowing, e.g. 0.0.2147483647
     * gives 0.1.0.
     */
    private static Semver caretUpperExclusive(Semver base) {
        if (base.major > 0) {
            if (base.major == Integer.MAX_VALUE) {
                return null;
            }
            return new Semver(base.major + 1, 0, 0, null);
        }
        if (base.minor > 0) {
            if (base.minor == Integer.MAX_VALUE) {
                return new Semver(1, 0, 0, null);
            }
            return new Semver(0, base.minor + 1, 0, null);
        }
        if (base.patch == Integer.MAX_VALUE) {
            return new Semver(0, 1, 0, null);
        }
        return new Semver(0, 0, base.patch + 1, null);
    }

    private static Bounds parseBounds(String constraint) {
        // Callers pass a trimmed, non-empty string, so the split has no leading empty token; the
        // isEmpty check below still skips any.
        String[] rawTokens = constraint.trim().split("\\s+");
        if (rawTokens.length == 0) {
            return null;
        }
        List<Bound> bounds = new ArrayList<>();
        int index = 0;
        while (index < rawTokens.length) {
            String token = rawTokens[index];
            if (token.isEmpty()) {
                index++;
                continue;
            }
            // ">= 2.0.0" becomes ">=2.0.0" and uses up two tokens. A trailing lone operator, as in
            // "2.0.0 <", is a syntax error.
            if (isStandaloneOperator(token)) {
                if (index + 1 >= rawTokens.length) {
                    return null;
                }
                token = token + rawTokens[index + 1];
                index += 2;
            } else {
                index++;
            }
            // The first bad token aborts and the bounds gathered so far are dropped.
            if (!appendTokenBounds(token, bounds)) {
                return null;
            }
        }
        // An empty list is reported as malformed, not as unconstrained.
        return bounds.isEmpty() ? null : new Bounds(bounds);
    }

    /**
     * Only exact operator strings count here; a token like "<2.0" goes to appendTokenBounds whole.
     */
    private static boolean isStandaloneOperator(String token) {
        return "^".equals(token)
            || ">=".equals(token)
            || "<=".equals(token)
            || ">".equals(token)
            || "<".equals(token)
            || "=".equals(token);
    }

    /**
     * ">=" and "<=" must be tested before ">" and "<". Otherwise ">=2.0.0" would be read as ">"
     * with version "=2.0.0" and fail to parse. On false nothing has been added to the list.
     */
    private static boolean appendTokenBounds(String token, List<Bound> bounds) {
        if (token.startsWith("^")) {
            Semver base = Semver.parse(token.substring(1).trim());
            if (base == null) {
                return false;
            }
            bounds.add(new Bound(Operator.GREATER_OR_EQUAL, base));
            // When caretUpperExclusive returns null, the caret adds only its lower bound.
            Semver upperExclusive = caretUpperExclusive(base);
            if (upperExclusive != null) {
                bounds.add(new Bound(Operator.LESS_THAN, upperExclusive));
            }
            return true;
        }
        if (token.startsWith(">=")) {
            Semver parsed = Semver.parse(token.substring(2).trim());
            if (parsed == null) {
                return false;
            }
            bounds.add(new Bound(Operator.GREATER_OR_EQUAL, parsed));
            return true;
        }
        if (token.startsWith("<=")) {
            Semver parsed = Semver.parse(token.substring(2).trim());
            if (parsed == null) {
                return false;
            }
            bounds.add(new Bound(Operator.LESS_OR_EQUAL, parsed));
            return true;
        }
        if (token.startsWith(">")) {
            Semver parsed = Semver.parse(token.substring(1).trim());
            if (parsed == null) {
                return false;
            }
            bounds.add(new Bound(Operator.GREATER_THAN, parsed));
            return true;
        }
        if (token.startsWith("<")) {
            Semver parsed = Semver.parse(token.substring(1).trim());
            if (parsed == null) {
                return false;
            }
            bounds.add(new Bound(Operator.LESS_THAN, parsed));
            return true;
        }
        if (token.startsWith("=")) {
            Semver parsed = Semver.parse(token.substring(1).trim());
            if (parsed == null) {
                return false;
            }
            bounds.add(new Bound(Operator.EQUAL, parsed));
            return true;
        }
        // A bare version means exact equality, pre-release included. "2.3" equals "2.3.0" because
        // patch defaults to zero, and "2.3.0+abc" equals "2.3.0" because build metadata is
        // dropped.
        Semver exact = Semver.parse(token);
        if (exact == null) {
            return false;
        }
        bounds.add(new Bound(Operator.EQUAL, exact));
        return true;
    }

    private static String trimToNull(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Core ordering only (major minor patch); ignores pre-release. */
    static int compareCore(Semver a, Semver b) {
        // Fails fast on null; the callers here always pass parsed, non-null versions.
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        if (a.major != b.major) {
            return Integer.compare(a.major, b.major);
        }
        if (a.minor != b.minor) {
            return Integer.compare(a.minor, b.minor);
        }
        return Integer.compare(a.patch, b.patch);
    }

    /**
     * Core first, then pre-release, e.g. 1.0.0-alpha < 1.0.0 < 1.0.1-alpha.
     */
    static int compare(Semver a, Semver b) {
        int coreComparison = compareCore(a, b);
        if (coreComparison != 0) {
            return coreComparison;
        }
        return comparePrerelease(a.prerelease, b.prerelease);
    }

    /**
     * A version without a pre-release sorts after one that has it. Identifiers are compared in
     * pairs; if all shared pairs are equal, the longer list is greater, so alpha < alpha.1.
     */
    private static int comparePrerelease(String left, String right) {
        boolean leftPresent = left != null;
        boolean rightPresent = right != null;
        if (!leftPresent && !rightPresent) {
            return 0;
        }
        if (!leftPresent) {
            return 1;
        }
        if (!rightPresent) {
            return -1;
        }
        List<String> leftParts = splitPrerelease(left);
        List<String> rightParts = splitPrerelease(right);
        int count = Math.min(leftParts.size(), rightParts.size());
        for (int i = 0; i < count; i++) {
            int comparison = compareIdentifier(leftParts.get(i), rightParts.get(i));
            if (comparison != 0) {
                return comparison;
            }
        }
        return Integer.compare(leftParts.size(), rightParts.size());
    }

    /**
     * Skips empty pieces, though Semver.parse already rejects empty identifiers.
     */
    private static List<String> splitPrerelease(String pre) {
        List<String> out = new ArrayList<>();
        for (String part : pre.split("\\.")) {
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    /** Orders pre-release identifiers: numeric ones by value and before alphanumeric ones, the rest lexicographically. */
    private static int compareIdentifier(String left, String right) {
        boolean leftNumeric = isNumericPrereleaseId(left);
        boolean rightNumeric = isNumericPrereleaseId(right);
        if (leftNumeric && rightNumeric) {
            // Numeric ids compare by length, then as strings. This is valid because they have no
            // leading zeros, so "9" < "10", and it avoids int overflow on long digit runs.
            int lenCmp = Integer.compare(left.length(), right.length());
            return lenCmp != 0 ? lenCmp : left.compareTo(right);
        }
        if (leftNumeric) {
            return -1;
        }
        if (rightNumeric) {
            return 1;
        }
        return left.compareTo(right);
    }

    /**
     * An id like "01" is not numeric, so it is compared as text.
     */
    private static boolean isNumericPrereleaseId(String s) {
        if (s.isEmpty()) {
            return false;
        }
        if (s.length() > 1 && s.charAt(0) == '0') {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private enum Operator {
        EQUAL, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL
    }

    private static final class Bound {

        private final Operator operator;
        private final Semver version;

        Bound(Operator operator, Semver version) {
            this.operator = operator;
            this.version = version;
        }

        /**
         * Every operator uses the full compare except LESS_THAN with a release version.
         */
        boolean satisfies(Semver server) {
            switch (operator) {
                case EQUAL:
                    return compare(server, version) == 0;
                case GREATER_THAN:
                    return compare(server, version) > 0;
                case GREATER_OR_EQUAL:
                    return compare(server, version) >= 0;
                case LESS_THAN:
                    // Only the core is compared here. Server 3.0.0-rc.1 against <3.0.0 has an
                    // equal core, so it is rejected; full compare would place it below 3.0.0.
                    if (version.prerelease == null) {
                        return compareCore(server, version) < 0;
                    }
                    return compare(server, version) < 0;
                case LESS_OR_EQUAL:
                    return compare(server, version) <= 0;
                // Not reachable with the current enum constants; it returns false.
                default:
                    return false;
            }
        }
    }

    private static final class Bounds {

        private final List<Bound> bounds;

        Bounds(List<Bound> bounds) {
            this.bounds = bounds;
        }

        /**
         * Logical AND of all bounds, so their order does not change the result.
         */
        boolean satisfies(Semver server) {
            for (Bound bound : bounds) {
                if (!bound.satisfies(server)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A parsed version; a null prerelease means a release. The text is lower-cased and has no
     * build metadata.
     */
    static final class Semver {

        final int major;
        final int minor;
        final int patch;
        final String prerelease;

        Semver(int major, int minor, int patch, String prerelease) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.prerelease = prerelease;
        }

        static Semver parse(String raw) {
            String trimmed = trimToNull(raw);
            if (trimmed == null) {
                return null;
            }
            // Lower-cased before validation, so "1.0.0-RC.1" and "1.0.0-rc.1" parse the same.
            String lower = trimmed.toLowerCase(Locale.ROOT);
            // '+' is split off first, so a '-' inside build metadata does not start a pre-release.
            // Build identifiers may have leading zeros and are dropped once validated.
            int plus = lower.indexOf('+');
            if (plus >= 0) {
                String build = lower.substring(plus + 1);
                if (!isValidDotSeparatedTokens(build, false)) {
                    return null;
                }
                lower = lower.substring(0, plus);
            }
            // The first '-' ends the core; later dashes stay in the identifiers, e.g.
            // "1.2.3-beta-2" has pre-release "beta-2".
            int dash = lower.indexOf('-');
            String corePart = dash >= 0 ? lower.substring(0, dash) : lower;
            String pre = null;
            if (dash >= 0) {
                pre = lower.substring(dash + 1);
                if (!isValidDotSeparatedTokens(pre, true)) {
                    return null;
                }
            }
            // Limit -1 keeps trailing empty parts, so "1.2." gives three parts and the empty last
            // one is rejected.
            String[] nums = corePart.split("\\.", -1);
            if (nums.length < 2 || nums.length > 3) {
                return null;
            }
            Integer major = parseStrictNonNegativeInt(nums[0]);
            Integer minor = parseStrictNonNegativeInt(nums[1]);
            // A two-part core like "1.21" gets patch 0.
            Integer patch = nums.length == 3 ? parseStrictNonNegativeInt(nums[2]) : Integer.valueOf(0);
            if (major == null || minor == null || patch == null) {
                return null;
            }
            return new Semver(major, minor, patch, pre);
        }

        /**
         * Digits only, with no sign and no leading zero ("0" is accepted, "07" is not). Values
         * beyond int range raise NumberFormatException and map to null.
         */
        private static Integer parseStrictNonNegativeInt(String segment) {
            if (segment.isEmpty()) {
                return null;
            }
            if (segment.length() > 1 && segment.charAt(0) == '0') {
                return null;
            }
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (c < '0' || c > '9') {
                    return null;
                }
            }
            try {
                return Integer.parseInt(segment);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Each dot-separated identifier must be non-empty and use only 0-9, a-z or '-'; the input
         * is already lower-case. Leading zeros on all-digit identifiers are rejected only when the
         * flag is set.
         */
        private static boolean isValidDotSeparatedTokens(String value, boolean rejectNumericLeadingZero) {
            if (value.isEmpty()) {
                return false;
            }
            String[] parts = value.split("\\.", -1);
            for (String part : parts) {
                if (part.isEmpty()) {
                    return false;
                }
                boolean allDigits = true;
                for (int i = 0; i < part.length(); i++) {
                    char c = part.charAt(i);
                    boolean isDigit = c >= '0' && c <= '9';
                    if (!isDigit) {
                        allDigits = false;
                    }
                    boolean validChar = isDigit || (c >= 'a' && c <= 'z') || c == '-';
                    if (!validChar) {
                        return false;
                    }
                }
                if (rejectNumericLeadingZero && allDigits && part.length() > 1 && part.charAt(0) == '0') {
                    return false;
                }
            }
            return true;
        }
    }
}
