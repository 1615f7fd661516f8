package net.coreprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/** The plug-in as the stand-in server starts it: enable, help, routing answers, inspect, reload, status. */
class StartupTest {

    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        TestServer.dropPrefix("postgresql", "hs_");
        test = TestServer.start("postgresql", "hs_");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void enablesAndRoutesCommands() {
        assertTrue(test.server.getPluginManager().isPluginEnabled("HyperProtect"));
        String help = test.run("hp");
        assertTrue(help.contains("Available commands") && help.contains("/hp rollback") && help.contains("/hp status"), help);
        assertEquals(help, test.run("hp help"));
        assertTrue(test.run("hp nosuch").contains("Command \"/hp nosuch\" not found."));

        StandInPlayer guest = test.server.player("guest");
        String denied = test.run("as guest hp lookup u:guest t:1h");
        assertTrue(denied.contains("You do not have permission"), denied);
        assertTrue(guest.messages().stream().anyMatch(message -> message.contains("You do not have permission")));
    }

    @Test
    void inspectTogglesForPlayersOnly() {
        test.run("op alice");
        assertTrue(test.run("as alice hp inspect").contains("now enabled"));
        assertTrue(test.run("as alice hp i").contains("now disabled"));
        assertTrue(test.run("hp inspect").contains("Only players can use this command."));
    }

    @Test
    void reloadAppliesLanguageOverrides() throws Exception {
        Path data = test.root.resolve("plugins").resolve("HyperProtect");
        Files.writeString(data.resolve("language.yml"), "NO_PERMISSION: \"Not for you.\"\n");
        test.run("hp reload");
        test.awaitMessage(test.server.console(), "reloaded");
        test.server.player("visitor");
        try {
            assertTrue(test.run("as visitor hp status").contains("Not for you."));
        }
        finally {
            Files.writeString(data.resolve("language.yml"), "");
            test.server.console().messages().clear();
            test.run("hp reload");
            test.awaitMessage(test.server.console(), "reloaded");
        }
    }

    @Test
    void statusShowsTheDatabase() {
        test.run("op carol");
        test.run("as carol hp status");
        test.awaitMessage(test.server.player("carol"), "PostgreSQL");
    }
}
