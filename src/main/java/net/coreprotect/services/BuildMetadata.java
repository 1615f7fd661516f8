/*
 * Loads the plugin version and edition branch from a properties resource on the class path once,
 * during class initialization, into a shared default instance that the public static accessors
 * read. Loading runs as a chain: fromClassLoader opens the resource, fromStream parses it, and
 * fromProperties validates the values. Failures never throw. Each failure yields an instance with
 * an empty version and a message in validationError, and isValid reports whether that message is
 * null. The branch is normalized separately and is kept even when the version is rejected.
 */
package net.coreprotect.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Validated HyperProtect version metadata loaded from shippable build resources.
 */
public final class BuildMetadata {

    private static final String BUILD_PROPERTIES = "coreprotect-build.properties";
    private static final String PLUGIN_VERSION_KEY = "coreprotect.version";
    private static final String EDITION_BRANCH_KEY = "coreprotect.branch";
    /**
     * Accepts dot-separated digit groups, then an optional hyphen suffix, then an optional plus
     * suffix, for example "2.1.0-beta.1+abc".
     */
    private static final Pattern PLUGIN_VERSION_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$");
    /**
     * Must stay declared after PLUGIN_VERSION_PATTERN, because static fields initialize in order
     * and fromProperties would otherwise see a null pattern.
     */
    private static final BuildMetadata DEFAULT = fromClassLoader(BuildMetadata.class.getClassLoader());

    private final String pluginVersion;
    private final String editionBranch;
    /**
     * Null means the metadata is valid; when it is non-null, pluginVersion is "".
     */
    private final String validationError;

    private BuildMetadata(String pluginVersion, String editionBranch, String validationError) {
        this.pluginVersion = pluginVersion;
        this.editionBranch = editionBranch;
        this.validationError = validationError;
    }

    public static String pluginVersion() {
        return DEFAULT.pluginVersion;
    }

    public static String editionBranch() {
        return DEFAULT.editionBranch;
    }

    public static String validationError() {
        return DEFAULT.validationError;
    }

    public static boolean isValid() {
        return DEFAULT.validationError == null;
    }

    String getPluginVersion() {
        return pluginVersion;
    }

    String getEditionBranch() {
        return editionBranch;
    }

    String getValidationError() {
        return validationError;
    }

    boolean isMetadataValid() {
        return validationError == null;
    }

    static BuildMetadata fromClassLoader(ClassLoader classLoader) {
        if (classLoader == null) {
            return new BuildMetadata("", "", "Missing build metadata resource: " + BUILD_PROPERTIES);
        }

        // try-with-resources accepts a null stream, so a missing resource reaches fromStream,
        // which reports it.
        try (InputStream stream = classLoader.getResourceAsStream(BUILD_PROPERTIES)) {
            return fromStream(stream);
        }
        catch (IOException | IllegalArgumentException exception) {
            return new BuildMetadata("", "", "Failed to load build metadata resource: " + BUILD_PROPERTIES);
        }
    }

    static BuildMetadata fromStream(InputStream stream) {
        if (stream == null) {
            return new BuildMetadata("", "", "Missing build metadata resource: " + BUILD_PROPERTIES);
        }

        try {
            Properties properties = new Properties();
            properties.load(stream);
            return fromProperties(properties);
        }
        catch (IOException | IllegalArgumentException exception) {
            return new BuildMetadata("", "", "Failed to load build metadata resource: " + BUILD_PROPERTIES);
        }
    }

    static BuildMetadata fromProperties(Properties properties) {
        if (properties == null) {
            return new BuildMetadata("", "", "Missing build metadata properties");
        }

        // The branch is computed before any version check so that every error result still carries
        // it.
        String rawBranch = trimToNull(properties.getProperty(EDITION_BRANCH_KEY));
        String branch = normalizeBranch(rawBranch);
        String version = trimToNull(properties.getProperty(PLUGIN_VERSION_KEY));
        if (version == null) {
            return new BuildMetadata("", branch, "Missing build metadata property: " + PLUGIN_VERSION_KEY);
        }
        // Runs before the pattern check so that an unsubstituted "${...}" value gets its own
        // message instead of a format error.
        if (isUnfilteredPlaceholder(version)) {
            return new BuildMetadata("", branch, "Unfiltered build metadata property: " + PLUGIN_VERSION_KEY);
        }
        if (!PLUGIN_VERSION_PATTERN.matcher(version).matches()) {
            return new BuildMetadata("", branch, "Invalid HyperProtect version format: " + version);
        }
        // The pattern lets "0.0.0" through; this check rejects it, while "0.0.1-rc" passes.
        if (!hasPositiveNumericComponent(version)) {
            return new BuildMetadata("", branch, "HyperProtect version must be greater than 0: " + version);
        }

        return new BuildMetadata(version, branch, null);
    }

    /**
     * Strips whitespace and every leading dash, then adds exactly one dash back, so " --dev "
     * becomes "-dev". Null, "-", blank, or a "${...}" placeholder gives "".
     */
    private static String normalizeBranch(String branch) {
        if (branch == null) {
            return "";
        }

        String trimmed = branch.trim();
        while (trimmed.startsWith("-")) {
            trimmed = trimmed.substring(1).trim();
        }

        if (trimmed.isEmpty() || isUnfilteredPlaceholder(trimmed)) {
            return "";
        }

        return "-" + trimmed;
    }

    private static boolean isUnfilteredPlaceholder(String value) {
        return value.startsWith("${") && value.endsWith("}");
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Only the numeric core before the first '-' or '+' counts, which is why the smaller index is
     * taken. For "0.0-1.5" the cut is at index 3, leaving "0.0", so the result is false.
     */
    private static boolean hasPositiveNumericComponent(String version) {
        String numeric = version;
        int dash = numeric.indexOf('-');
        int plus = numeric.indexOf('+');
        int cut = -1;
        if (dash >= 0 && plus >= 0) {
            cut = Math.min(dash, plus);
        }
        else if (dash >= 0) {
            cut = dash;
        }
        else if (plus >= 0) {
            cut = plus;
        }

        if (cut >= 0) {
            numeric = numeric.substring(0, cut);
        }

        // Any digit other than '0' in any group makes the version positive, so leading zeros as in
        // "00.01" still count as positive.
        for (String part : numeric.split("\\.")) {
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) != '0') {
                    return true;
                }
            }
        }

        return false;
    }

}
