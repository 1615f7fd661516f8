package net.coreprotect.utility;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.patch.BuildVersion;
import net.coreprotect.services.BuildMetadata;

public final class VersionUtils {

    private VersionUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The version from the build metadata; empty when that metadata is invalid.
     */
    public static String getPluginVersion() {
        return BuildMetadata.pluginVersion();
    }

    /**
     * True when {@code candidate} is newer than {@code current}, e.g. ("21.0", "25.0") is true.
     * A version that does not parse throws IllegalArgumentException.
     */
    public static boolean newVersion(String current, String candidate) {
        return BuildVersion.parse(candidate).compareTo(BuildVersion.parse(current)) > 0;
    }

    /**
     * The stored branch carries a leading dash ("-dev"), the argument does not ("dev").
     */
    public static boolean isBranch(String branch) {
        return ("-" + branch).equals(ConfigHandler.EDITION_BRANCH);
    }

    /**
     * Every build not made from the dev branch is the community edition.
     */
    public static boolean isCommunityEdition() {
        return !isBranch("dev");
    }
}
