/*
 * Builds a server directory under a fresh temp folder and writes a config.yml into it, taken from
 * the bundled resource with the engine, prefix, ports and any overrides set. It then starts the
 * server and loads and enables the plug-in from the test class path. Tests drive the server with
 * run, which executes console lines. Because replies and database writes arrive on other threads,
 * tests poll with await, awaitMessage and awaitRows. The JDBC helpers open a new connection per
 * call, with a fixed database name and credentials and the host and port from the environment;
 * dropPrefix uses them before start to clear a prefix's relations.
 */
package net.coreprotect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInSender;
import standin.server.StandInServer;

/**
 * The stand-in server with the plug-in from the test classpath, on the databases of
 * scripts/databases.sh (settings from the HP_PG_* / HP_MYSQL_* environment). Each test class uses its
 * own table prefix, so classes do not see each other's rows.
 */
public final class TestServer implements AutoCloseable {

    /**
     * Public so tests reach the server's players, console, worlds and messenger directly.
     */
    public final StandInServer server;
    public final String engine;
    public final String prefix;
    /**
     * The temp directory; the plug-in's config.yml and language.yml live under root/plugins.
     */
    public final Path root;

    private TestServer(StandInServer server, String engine, String prefix, Path root) {
        this.server = server;
        this.engine = engine;
        this.prefix = prefix;
        this.root = root;
    }

    /** Starts the server with config.yml's keys overridden by {@code settings} (key: value). */
    public static TestServer start(String engine, String prefix, Map<String, String> settings) throws IOException {
        Path root = Files.createTempDirectory("hp-test");
        Path data = root.resolve("plugins").resolve("HyperProtect");
        Files.createDirectories(data);
        String config;
        // If the resource is absent, getResourceAsStream yields null and readAllBytes throws
        // NullPointerException.
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = set(config, "database-type", engine);
        config = set(config, "table-prefix", prefix);
        config = set(config, "check-updates", "false");
        // Ports come from the same variables connect reads, so the plug-in and the tests reach the
        // same database.
        config = set(config, "postgres-port", env("HP_PG_PORT", "5432"));
        config = set(config, "mysql-port", env("HP_MYSQL_PORT", "3306"));
        // Overrides run after the fixed keys, so an entry for the same key, such as check-updates,
        // replaces the value set above.
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            config = set(config, entry.getKey(), entry.getValue());
        }
        Files.writeString(data.resolve("config.yml"), config);
        // The config must be on disk before the server starts, and the plug-in is loaded before
        // plugins are enabled.
        StandInServer server = StandInServer.start(root);
        server.loadPluginFromClasspath(TestServer.class.getClassLoader());
        server.enablePlugins();
        return new TestServer(server, engine, prefix, root);
    }

    public static TestServer start(String engine, String prefix) throws IOException {
        return start(engine, prefix, Map.of());
    }

    private static String set(String config, String key, String value) {
        // (?m) anchors ^ and $ per line, so only a line that starts with the key is rewritten,
        // e.g. "table-prefix: <old>" becomes "table-prefix: hs_". If no line starts with the key,
        // the config is returned unchanged.
        return config.replaceFirst("(?m)^" + key + ":.*$", key + ": " + value);
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset and gives the fallback.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Runs a console line (a host verb or a command) and returns what it printed or was sent. */
    public String run(String line) {
        return server.runConsoleLine(line);
    }

    /** Waits up to 10 s for a message to the sender containing {@code text}; fails otherwise. */
    public String awaitMessage(StandInSender sender, String text) {
        // On timeout the failure text lists the sender's messages so far.
        await(() -> sender.messages().stream().anyMatch(message -> message.contains(text)), "a message with \"" + text + "\" in " + sender.messages());
        // Returns the first matching message, which may be an older one; tests clear the list
        // first where that matters.
        return sender.messages().stream().filter(message -> message.contains(text)).findFirst().orElseThrow();
    }

    public static void await(BooleanSupplier condition, String what) {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // otherwise it is polled every 50 ms for 10 s.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }

    /** A direct JDBC connection to the engine's test database. */
    public Connection connect() throws SQLException {
        return connect(engine);
    }

    public static Connection connect(String engine) throws SQLException {
        // Any engine name other than "mysql" is treated as PostgreSQL.
        boolean mysql = engine.equals("mysql");
        String host = env(mysql ? "HP_MYSQL_HOST" : "HP_PG_HOST", "127.0.0.1");
        String port = env(mysql ? "HP_MYSQL_PORT" : "HP_PG_PORT", mysql ? "3306" : "5432");
        // MySQL is reached through the MariaDB JDBC URL scheme.
        String url = (mysql ? "jdbc:mariadb://" : "jdbc:postgresql://") + host + ":" + port + "/hyperprotect";
        if (!mysql) {
            try {
                // Loading the relocated driver class lets it register itself with DriverManager
                // before getConnection looks up the URL.
                Class.forName("top.privilor.hyperprotect.shaded.postgresql.Driver");
            }
            catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
        }
        return DriverManager.getConnection(url, "hyperprotect", "hyperprotect");
    }

    /** The first column of each row of a query with bound parameters. */
    public List<Object> column(String sql, Object... params) throws SQLException {
        // Each call opens and closes its own connection.
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, params[i]);
            }
            List<Object> values = new java.util.ArrayList<>();
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    values.add(results.getObject(1));
                }
            }
            return values;
        }
    }

    /** Waits until the query's first column holds {@code count} rows (the consumer writes asynchronously). */
    public List<Object> awaitRows(int count, String sql, Object... params) {
        await(() -> {
            try {
                // Any count at or above the target succeeds; SQL errors, such as a table not yet
                // created, count as not ready and are retried until the timeout.
                return column(sql, params).size() >= count;
            }
            catch (SQLException e) {
                return false;
            }
        }, count + " rows of " + sql);
        try {
            // Queries again after the wait, so the list may hold more rows than count.
            return column(sql, params);
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table, view and sequence of this prefix, so a test class starts from nothing. */
    public static void dropPrefix(String engine, String prefix) throws SQLException {
        try (Connection connection = connect(engine)) {
            if (engine.equals("mysql")) {
                List<String> tables = new java.util.ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ?")) {
                    // _ is a LIKE wildcard, so it is escaped: "hd3_" becomes "hd3\_%", matching
                    // only names that start with the literal prefix.
                    statement.setString(1, prefix.replace("_", "\\_") + "%");
                    try (ResultSet results = statement.executeQuery()) {
                        while (results.next()) {
                            tables.add(results.getString(1));
                        }
                    }
                }
                for (String table : tables) {
                    connection.createStatement().execute("DROP TABLE IF EXISTS `" + table + "`");
                }
            }
            else {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT c.relname, c.relkind FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() AND c.relkind IN ('r','p','v','S') AND c.relname LIKE ? AND NOT c.relispartition")) {
                    statement.setString(1, prefix.replace("_", "\\_") + "%");
                    List<String[]> relations = new java.util.ArrayList<>();
                    try (ResultSet results = statement.executeQuery()) {
                        while (results.next()) {
                            relations.add(new String[] {results.getString(1), results.getString(2)});
                        }
                    }
                    // Views, then tables (their identity sequences go with them), then the other sequences.
                    relations.sort(java.util.Comparator.comparing(relation -> "vpr S".indexOf(relation[1])));
                    // indexOf gives v 0, p 1, r 2 and S 4, so partitioned parents go before plain
                    // tables.
                    for (String[] relation : relations) {
                        // Both r and p map to TABLE; CASCADE also drops dependent objects.
                        String kind = relation[1].equals("v") ? "VIEW" : relation[1].equals("S") ? "SEQUENCE" : "TABLE";
                        connection.createStatement().execute("DROP " + kind + " IF EXISTS \"" + relation[0] + "\" CASCADE");
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
