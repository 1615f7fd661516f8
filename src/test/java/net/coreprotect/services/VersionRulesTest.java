/*
 * Tests the version rules with no running server: constraint matching in ServerVersionConstraint,
 * the gates in VersionCheckService, VersionUtils.newVersion, and BuildMetadata validation. The
 * gate test temporarily installs a proxy Server as Bukkit's global server, with a proxy console
 * that records what it is sent, and resets it in a finally block.
 */
package net.coreprotect.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.coreprotect.utility.VersionUtils;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.junit.jupiter.api.Test;

class VersionRulesTest {

    @Test
    void constraintsBoundTheServerVersion() {
        // A caret constraint accepts anything up to the next major version: 2.9.1 passes and 3.0.0
        // does not.
        assertTrue(ServerVersionConstraint.satisfies("^2.3.0", "2.9.1"));
        assertFalse(ServerVersionConstraint.satisfies("^2.3.0", "3.0.0"));
        // With a zero major version, the caret bound falls at the next minor, so 0.3.0 is refused
        // by ^0.2.3.
        assertFalse(ServerVersionConstraint.satisfies("^0.2.3", "0.3.0"));
        assertTrue(ServerVersionConstraint.satisfies(">= 2.0", "2.0.0"));
        // A pre-release of 3.0.0 does not pass "<3.0.0".
        assertFalse(ServerVersionConstraint.satisfies("<3.0.0", "3.0.0-rc1"));
        // An empty constraint accepts any version, even one that cannot be parsed; a real
        // constraint rejects an unparsable version.
        assertTrue(ServerVersionConstraint.satisfies("", "garbage"));
        assertFalse(ServerVersionConstraint.satisfies("^1.0.0", "garbage"));
        assertFalse(ServerVersionConstraint.isWellFormedConstraint(">=x"));
    }

    @Test
    void gatesRefuseOtherServersNewerBuildsAndOldJava() {
        // With the argument false the call returns false even before any server is installed.
        assertFalse(VersionCheckService.performVersionChecks(false));
        // A Paper server older than 1.21 is refused with the Minecraft notice.
        List<String> console = new ArrayList<>();
        // Proxy console that serializes each sendMessage component to legacy section-code text and
        // appends it to the list; every other method returns null.
        ConsoleCommandSender sender = (ConsoleCommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ConsoleCommandSender.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("sendMessage")) {
                        console.add(LegacyComponentSerializer.legacySection().serialize((Component) args[0]));
                    }
                    return null;
                });
        // The proxy server reports Minecraft 1.20.6, below the 1.21 floor, and hands out the
        // recording console; every other method returns null.
        Bukkit.setServer((Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Server.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getBukkitVersion" -> "1.20.6-R0.1-SNAPSHOT";
                    case "getConsoleSender" -> sender;
                    default -> null;
                }));
        try {
            assertFalse(VersionCheckService.performVersionChecks(true));
            // Exactly one message is sent, and it carries the plug-in prefix.
            assertEquals(List.of("[HyperProtect] Minecraft 1.21 or higher is required."), console);
        }
        finally {
            // Clears the global server so later tests do not see the proxy.
            Bukkit.setServer(null);
        }
        // The plug-in ceiling asks newVersion("26.12.6", plugin), the Java floor newVersion(java, "21.0").
        assertTrue(VersionUtils.newVersion("26.12.6", "26.12.7"));
        assertTrue(VersionUtils.newVersion("26.12.6", "26.12.6.1"));
        assertFalse(VersionUtils.newVersion("26.12.6", "26.12.6"));
        // A pre-release of the same version is not newer.
        assertFalse(VersionUtils.newVersion("26.12.6", "26.12.6-rc1"));
        // In the Java-floor order, Java 17 is below 21.0 and fails, while 21 and 25 pass.
        assertTrue(VersionUtils.newVersion("17.0", "21.0"));
        assertFalse(VersionUtils.newVersion("21.0", "21.0"));
        assertFalse(VersionUtils.newVersion("25.0", "21.0"));
    }

    @Test
    void buildMetadataNeedsAFilteredPositiveVersion() {
        // The branch " --dev " comes out as "-dev": surrounding spaces go and one of the two
        // leading dashes is dropped.
        BuildMetadata valid = BuildMetadata.fromProperties(properties("26.12.5", " --dev "));
        assertNull(valid.getValidationError());
        assertEquals("-dev", valid.getEditionBranch());
        // An unfiltered placeholder version gives a validation error, and so does 0.0, which is
        // not positive.
        assertNotNull(BuildMetadata.fromProperties(properties("${project.version}", "master")).getValidationError());
        assertNotNull(BuildMetadata.fromProperties(properties("0.0", "master")).getValidationError());
        // An unfiltered branch placeholder gives an empty edition branch.
        assertEquals("", BuildMetadata.fromProperties(properties("1.0", "${branch}")).getEditionBranch());
    }

    /**
     * Builds Properties with the two keys fromProperties reads for the version and the branch.
     */
    private static Properties properties(String version, String branch) {
        Properties properties = new Properties();
        properties.setProperty("coreprotect.version", version);
        properties.setProperty("coreprotect.branch", branch);
        return properties;
    }
}
