/*
 * Runs the plug-in's update check against a loopback HTTP server whose response body is the shared
 * release string. Before all tests the service is pointed at that server with a 100 ms alert
 * delay, and a PostgreSQL-backed server is started with check-updates on. The tests run in
 * declared order and share the server, the release value and the request counter. The first
 * expects the startup announcement on the console and exactly one notice for an operator. The
 * second makes the endpoint drop connections, forces a fresh check by toggling the setting through
 * reloads, and expects one failed request with no retry, no notice and no console error.
 */
package net.coreprotect.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.coreprotect.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInPlayer;

/** The update check of the started plug-in against a local release endpoint. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckTest {

    /**
     * Substring matched in player messages; a player's notice ends with the plug-in name and the
     * announced version.
     */
    private static final String NOTICE = "A new version is available";
    /** The release the endpoint announces; null drops the connection, as with no network. */
    private static final AtomicReference<String> release = new AtomicReference<>("26.12.9");
    /**
     * Counts every request the endpoint receives, including those answered with no body, so a
     * failed check still shows up as a request.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer http;
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the endpoint
        // URL; a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            // With no release set, no response headers are sent and the exchange is closed at
            // once, so the client sees a failed request rather than an empty version.
            byte[] body = release.get() == null ? null : release.get().getBytes(StandardCharsets.UTF_8);
            if (body != null) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        // The root context answers every path, so the /version path in this URL reaches the
        // handler above.
        UpdateCheckService.setEndpointsForTesting("http://127.0.0.1:" + http.getAddress().getPort() + "/version", null);
        // Shortens the alert delay so notices arrive within the waits and sleeps used below.
        UpdateCheckService.alertDelayMillis = 100L;
        // Drops any leftover ha1_ tables so rows from an earlier run cannot affect this server.
        TestServer.dropPrefix("postgresql", "ha1_");
        test = TestServer.start("postgresql", "ha1_", Map.of("check-updates", "true"));
    }

    @AfterAll
    static void stop() {
        // The plug-in server is closed before the HTTP server, so no check is in flight against a
        // stopped endpoint.
        test.close();
        http.stop(0);
    }

    @Test
    @Order(1)
    void startupCheckAnnouncesAndAnOpIsToldOnce() throws Exception {
        test.awaitMessage(test.server.console(), "Version 26.12.9 is now available.");
        test.run("op dave");
        StandInPlayer dave = test.server.player("dave");
        test.run("as dave hp help");
        // awaitMessage returns the matching message, so its ending can be checked against the
        // version the endpoint announced, 26.12.9.
        assertTrue(test.awaitMessage(dave, NOTICE).endsWith("HyperProtect v26.12.9"));
        test.run("as erin hp help");
        // A second command by dave checks that the notice is not repeated; erin is never made an
        // operator and so must get none.
        test.run("as dave hp help");
        // Waits for any late notice before counting, since a repeat would arrive asynchronously.
        Thread.sleep(500L);
        assertEquals(1, dave.messages().stream().filter(message -> message.contains(NOTICE)).count());
        assertTrue(test.server.player("erin").messages().stream().noneMatch(message -> message.contains(NOTICE)));
    }

    @Test
    @Order(2)
    void failedCheckStaysQuietAndWaitsBeforeRetrying() throws Exception {
        // From here on, every request to the endpoint fails.
        release.set(null);
        // Cleared so that the console check at the end only sees messages from this test.
        test.server.console().messages().clear();
        // Off and on again forgets the result; two senders, as reload has a per-sender cooldown.
        test.run("op gina");
        setCheckUpdates(false, "dave");
        setCheckUpdates(true, "gina");
        // Baseline taken after both reloads, so only requests caused by frank's commands count.
        int before = requests.get();
        test.run("op frank");
        test.run("as frank hp help");
        // Because toggling the setting discarded the earlier result, frank's first command
        // triggers a new request, which fails.
        TestServer.await(() -> requests.get() > before, "a check on frank's command");
        Thread.sleep(500L);
        // Request count after the failure has settled; the next command must not raise it.
        int afterFailure = requests.get();
        test.run("as frank hp help");
        Thread.sleep(500L);
        // A second command within 500 ms of the failure makes no new request, so the failed result
        // is held rather than retried at once.
        assertEquals(afterFailure, requests.get());
        assertTrue(test.server.player("frank").messages().stream().noneMatch(message -> message.contains(NOTICE)));
        // "rror" matches both "Error" and "error" in any console line.
        assertTrue(test.server.console().messages().stream().noneMatch(message -> message.contains("Version") || message.contains("rror")));
    }

    /**
     * Rewrites the check-updates line of config.yml through a multiline regex, clears the sender's
     * messages so an old "reloaded" cannot match, then reloads as that sender and waits for the
     * confirmation; the sender must already be an operator, as dave and gina are.
     */
    private static void setCheckUpdates(boolean value, String sender) throws Exception {
        Path config = test.root.resolve("plugins").resolve("HyperProtect").resolve("config.yml");
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^check-updates:.*$", "check-updates: " + value));
        test.server.player(sender).messages().clear();
        test.run("as " + sender + " hp reload");
        test.awaitMessage(test.server.player(sender), "reloaded");
    }
}
