/*
 * Lists the three supported backends, each with a display name and a lowercase config key, and
 * answers family checks such as whether a constant is a PostgreSQL backend. parse maps a
 * configured engine string, trimmed and matched case-insensitively, to a constant through several
 * aliases, and throws IllegalArgumentException for empty, removed or unknown names. Both
 * PostgreSQL constants report isPostgreSQL, so any code branching on it treats TimescaleDB as
 * PostgreSQL.
 */
package net.coreprotect.database;

import java.util.Locale;

/**
 * Supported HyperProtect database backends.
 */
public enum DatabaseType {
    MYSQL("MySQL", "mysql"),
    POSTGRESQL("PostgreSQL", "postgresql"),
    /**
     * PostgreSQL with the TimescaleDB extension enabled.
     */
    POSTGRESQL_TIMESCALEDB("PostgreSQL + TimescaleDB", "timescaledb");

    private final String displayName;
    private final String configKey;

    DatabaseType(String displayName, String configKey) {
        this.displayName = displayName;
        this.configKey = configKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The canonical lowercase configuration token of this backend.
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * The SQL identifier used for the reserved user-name column.
     */
    public String getUserColumn() {
        // Double-quoted on both PostgreSQL variants and bare on MySQL, the same form
        // DatabaseSqlDialect.rewrite produces for that word.
        return this.isPostgreSQL() ? "\"user\"" : "user";
    }

    public boolean isMySQL() {
        return this == MYSQL;
    }

    public boolean isPostgreSQL() {
        return this == POSTGRESQL || this == POSTGRESQL_TIMESCALEDB;
    }

    public boolean isTimescaleDB() {
        return this == POSTGRESQL_TIMESCALEDB;
    }

    /**
     * Parses a configured engine token. Legacy removed configuration tokens are
     * rejected with a removed-feature diagnostic.
     */
    public static DatabaseType parse(String value, boolean legacyMySQL) {
        // A null value means no engine was configured; it falls back to MySQL only when
        // legacyMySQL is true and fails otherwise.
        if (value == null) {
            if (legacyMySQL) {
                return MYSQL;
            }
            throw new IllegalArgumentException(
                    "Legacy embedded storage (SQLite) has been removed in HyperProtect. " +
                    "Please set 'database-type' to 'postgresql', 'timescaledb', or 'mysql' in config.yml.");
        }

        String normalized = value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "Database engine cannot be empty. Supported values: mysql, postgresql, timescaledb.");
        }
        // Locale.ROOT keeps the folding independent of the default locale, so "  TSDB " trims and
        // lowers to tsdb and maps to POSTGRESQL_TIMESCALEDB.
        String key = normalized.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "mysql", "mariadb" -> MYSQL;
            case "postgresql", "postgres", "pg" -> POSTGRESQL;
            case "pg-timescaledb", "pg_timescaledb", "postgresql-timescaledb", "postgresql_timescaledb",
                    "timescaledb", "tsdb" ->
                        POSTGRESQL_TIMESCALEDB;
            // These messages quote the original untrimmed value rather than the normalized key.
            case "sqlite", "duckdb", "clickhouse" -> throw new IllegalArgumentException(
                "Database engine '" + value + "' has been removed in HyperProtect. " +
                        "Supported engines are: mysql, postgresql (pg), timescaledb (pg-timescaledb).");
            default -> throw new IllegalArgumentException(
                "Unsupported database engine: '" + value + "'. " +
                        "Supported engines are: mysql, postgresql (pg), timescaledb (pg-timescaledb).");
        };
    }
}
