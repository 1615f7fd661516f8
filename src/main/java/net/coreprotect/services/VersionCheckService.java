/*
 * Runs the enable-time gate checks in a fixed order: server platform flag, Minecraft version from
 * Bukkit, Java runtime, build metadata, plugin version against branch, then configured edition
 * branch. The first failing check prints its console message and returns false, and no later check
 * runs. ConfigHandler.SERVER_VERSION is written only when every check has passed. Any exception
 * goes to ErrorReporter and also gives false.
 */
package net.coreprotect.services;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.MinecraftVersion;
import net.coreprotect.utility.VersionUtils;

import org.bukkit.Bukkit;

public class VersionCheckService {

    private VersionCheckService() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Performs the hard-fail version preflight checks used during plugin enable.
     *
     * @return {@code true} when required version gates pass; {@code false} when plugin should stay disabled
     */
    public static boolean performVersionChecks() {
        // Reads the platform flag from ConfigHandler.isPaper; the package-private overload takes
        // the flag as an argument.
        return performVersionChecks(ConfigHandler.isPaper);
    }

    static boolean performVersionChecks(boolean isPaper) {
        try {
            if (!isPaper) {
                Chat.console(Phrase.build(Phrase.VERSION_REQUIRED, "Paper/Folia/Purpur/Leaves", "1.21"));
                return false;
            }

            MinecraftVersion version = MinecraftVersion.parse(Bukkit.getServer().getBukkitVersion());
            String currentVersion = version.raw();
            // An unknown version is rejected before any comparison, and the message shows the raw
            // Bukkit version string.
            if (version.isUnknown()) {
                Chat.console(Phrase.build(Phrase.VERSION_INCOMPATIBLE, "Minecraft", Bukkit.getServer().getBukkitVersion()));
                return false;
            }

            if (version.compareTo(MinecraftVersion.parse("1.21")) < 0) {
                Chat.console(Phrase.build(Phrase.VERSION_REQUIRED, "Minecraft", "1.21"));
                return false;
            }

            // Versions above 26.4 are rejected only when VersionUtils.isCommunityEdition is true.
            if (version.compareTo(MinecraftVersion.parse("26.4")) > 0 && VersionUtils.isCommunityEdition()) {
                Chat.console(Phrase.build(Phrase.VERSION_INCOMPATIBLE, "Minecraft", currentVersion));
                return false;
            }

            Runtime.Version runtimeVersion = Runtime.version();
            // Builds "feature.interim", e.g. "21.0", to match the string form of the "21.0" passed
            // to VersionUtils.newVersion.
            String currentJavaVersion = runtimeVersion.feature() + "." + runtimeVersion.interim();
            if (VersionUtils.newVersion(currentJavaVersion, "21.0")) {
                Chat.console(Phrase.build(Phrase.VERSION_REQUIRED, "Java", "21.0"));
                return false;
            }

            String metadataError = BuildMetadata.validationError();
            if (metadataError != null) {
                Chat.sendConsoleMessage(Color.RED + "[HyperProtect] " + metadataError);
                return false;
            }

            if (VersionUtils.newVersion("26.12.6", VersionUtils.getPluginVersion()) && !VersionUtils.isBranch("dev")) {
                Chat.console(Phrase.build(Phrase.VERSION_INCOMPATIBLE, "HyperProtect", "v" + VersionUtils.getPluginVersion()));
                Chat.sendConsoleMessage(Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_2));
                return false;
            }

            if (ConfigHandler.EDITION_BRANCH.length() == 0) {
                Chat.sendConsoleMessage(Color.RED + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_1));
                Chat.sendConsoleMessage(Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_2));
                Chat.sendConsoleMessage(Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.INVALID_BRANCH_3));
                return false;
            }

            // Written after all checks, so a failed preflight never sets the adapter version.
            ConfigHandler.SERVER_VERSION = version.toAdapterVersion();
            return true;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }
}
