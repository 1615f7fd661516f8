/*
 * Starts one server for the whole class on PostgreSQL, after clearing the "hs_" prefix, and checks
 * through console lines and per-player message lists how the commands answer. It covers help text
 * filtered by permission, unknown subcommands, permission checks that run before the length check,
 * the inspect toggle, and a reload that picks up edited config and language files. It also covers
 * the network test message and the status line. All tests share the server and its rows, so each
 * test uses its own player names to keep message histories apart.
 */
package net.coreprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.coreprotect.config.ConfigHandler;

import standin.server.StandInMessenger;
import standin.server.StandInPlayer;

/** The plug-in as the stand-in server starts it: enable, help, routing answers, inspect, reload, network-debug, status. */
class StartupTest {

    /**
     * Set once in start and shut in stop; every test in the class drives this same server.
     */
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // Clearing the prefix first keeps rows left by an earlier run with "hs_" out of this run.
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
        assertEquals(1_021_011, ConfigHandler.SERVER_VERSION);
        String help = test.run("hp");
        assertTrue(help.contains("Available commands") && help.contains("/hp rollback") && help.contains("/hp status"), help);
        // Bare "hp" and "hp help" must produce identical text.
        assertEquals(help, test.run("hp help"));
        assertTrue(test.run("hp nosuch").contains("Command \"/hp nosuch\" not found."));
        test.server.player("helper").addPermission("coreprotect.inspect", true);
        // With only coreprotect.inspect, help lists inspect and page but leaves out lookup.
        String own = test.run("as helper hp");
        assertTrue(own.contains("/hp inspect") && own.contains("/hp page") && !own.contains("/hp lookup"), own);

        StandInPlayer guest = test.server.player("guest");
        String denied = test.run("as guest hp lookup u:guest t:1h");
        assertTrue(denied.contains("You do not have permission"), denied);
        // The refusal is both returned by run and kept in guest's own message list.
        assertTrue(guest.messages().stream().anyMatch(message -> message.contains("You do not have permission")));
    }

    @Test
    void routerChecksPermissionBeforeLengthAndNearsExtraArguments() {
        String denied = "You do not have permission";
        // A player with no permission gets the refusal even for a 600-character argument, so the
        // permission check comes before the length check.
        assertTrue(test.run("as nobody hp near " + "x".repeat(600)).contains(denied));
        assertTrue(test.run("as nobody hp page 2").contains(denied));
        test.server.player("neighbour").addPermission("coreprotect.lookup.near", true);
        // Once neighbour holds the near permission, the same long line fails on the 512-character
        // limit instead.
        assertTrue(test.run("as neighbour hp near " + "x".repeat(600)).contains("maximum 512 characters"));
        // With only the near permission, near plus r: or plus u:/#container is refused, while near
        // with t: alone is accepted further down.
        assertTrue(test.run("as neighbour hp near r:10").contains(denied));
        assertTrue(test.run("as neighbour hp near u:bob,#container").contains(denied));
        assertTrue(test.run("as neighbour hp page 2").contains("No lookup to page."));
        test.run("as neighbour hp near t:1h");
        // The near lookup answers asynchronously, so the test waits for its reply.
        test.awaitMessage(test.server.player("neighbour"), "No data found.");
        // Only the r:10 and u:bob,#container lines refused neighbour; the length error, the page
        // reply and the t:1h lookup added no refusal.
        assertEquals(2, test.server.player("neighbour").messages().stream().filter(message -> message.contains(denied)).count());
    }

    @Test
    void inspectTogglesForPlayersOnly() {
        test.run("op alice");
        assertTrue(test.run("as alice hp inspect").contains("now enabled"));
        // "i" is an alias that flips the same per-player state back off.
        assertTrue(test.run("as alice hp i").contains("now disabled"));
        assertTrue(test.run("hp inspect").contains("Only players can use this command."));
    }

    @Test
    void reloadAppliesSettingsAndLanguageOverrides() throws Exception {
        Path data = test.root.resolve("plugins").resolve("HyperProtect");
        String config = Files.readString(data.resolve("config.yml"));
        test.run("op dora");
        // network-debug off: the command answers as if permission were missing and sends nothing.
        assertTrue(test.run("as dora hp network-debug").contains("You do not have permission"));
        // The edited files only take effect after "hp reload"; the language file replaces the
        // NO_PERMISSION text.
        Files.writeString(data.resolve("config.yml"), config.replace("network-debug: false", "network-debug: true"));
        Files.writeString(data.resolve("language.yml"), "NO_PERMISSION: \"Not for you.\"\n");
        // Clearing first means awaitMessage can only match the "reloaded" line of this reload.
        test.server.console().messages().clear();
        test.run("hp reload");
        test.awaitMessage(test.server.console(), "reloaded");
        test.server.player("visitor");
        try {
            // visitor has no permissions, so status answers with the overridden refusal text.
            assertTrue(test.run("as visitor hp status").contains("Not for you."));
            test.run("as dora hp network-debug lobby");
            test.awaitMessage(test.server.player("dora"), "Network test message sent on channel hyperprotect:network");
            List<StandInMessenger.Sent> sent = test.server.getMessenger().sent();
            // Exactly one plug-in message must have gone out; nothing else in this class sends on
            // the messenger.
            assertEquals(1, sent.size());
            assertEquals("hyperprotect:network", sent.get(0).channel());
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.get(0).message()))) {
                // The payload is three modified-UTF strings in order: "test", the argument given,
                // then the sender's name.
                assertEquals(List.of("test", "lobby", "dora"), List.of(in.readUTF(), in.readUTF(), in.readUTF()));
            }
        }
        finally {
            // The originals are restored and reloaded even when an assertion fails, so later tests
            // run on default settings and language.
            Files.writeString(data.resolve("config.yml"), config);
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
        // Status answers asynchronously and names the database engine.
        test.awaitMessage(test.server.player("carol"), "PostgreSQL");
    }
}
