package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.coreprotect.config.ConfigHandler;

/**
 * SQL text with bound parameters for the lookups, and the rollback-state side-table ids.
 */
public final class LookupRaw {

    private LookupRaw() {
        throw new IllegalStateException("Utility class");
    }

    /** Whether the effective rolled_back state lives in the rollback_state side table. */
    public static boolean useRollbackStateTable(DatabaseType type) {
        return DatabaseSqlDialect.usesAppendOnlyRollbackState(type);
    }

    /** The rollback_state table id of an event table, or -1 when it has none. */
    public static short rollbackStateTableId(String baseTable) {
        return switch (baseTable) {
            case "block" -> 0;
            case "container" -> 1;
            case "item" -> 2;
            case "entity_container" -> 3;
            case "sign" -> 4;
            case "entity_interaction" -> 5;
            default -> -1;
        };
    }

    /** The open database's type; MySQL while none is open. */
    public static DatabaseType currentType() {
        return ConfigHandler.databaseType != null ? ConfigHandler.databaseType : DatabaseType.MYSQL;
    }

    /** SQL text and its parameters in placeholder order. */
    public static final class BoundSql {
        private final String sql;
        private final List<Object> params;

        private BoundSql(String sql, List<Object> params) {
            this.sql = sql;
            this.params = Collections.unmodifiableList(params);
        }

        public String sql() {
            return sql;
        }

        public List<Object> params() {
            return params;
        }

        /** Prepares the statement, applies the timeout (0 or less: none) and binds every parameter. */
        public PreparedStatement prepare(Connection connection, int timeoutSeconds) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            try {
                if (timeoutSeconds > 0) {
                    statement.setQueryTimeout(timeoutSeconds);
                }
                for (int i = 0; i < params.size(); i++) {
                    statement.setObject(i + 1, params.get(i));
                }
                return statement;
            }
            catch (SQLException e) {
                statement.close();
                throw e;
            }
        }

        @Override
        public String toString() {
            return sql + " " + params;
        }
    }

    /** Builds SQL text; parameters are bound in the order they are added. */
    public static final class SqlBuilder {
        private final StringBuilder sql = new StringBuilder(256);
        private final List<Object> params = new ArrayList<>();

        public SqlBuilder append(String text) {
            sql.append(text);
            return this;
        }

        public SqlBuilder append(char character) {
            sql.append(character);
            return this;
        }

        /** Appends another statement's text and its parameters. */
        public SqlBuilder append(BoundSql bound) {
            sql.append(bound.sql);
            params.addAll(bound.params);
            return this;
        }

        public SqlBuilder addInt(int value) {
            params.add(value);
            return this;
        }

        public SqlBuilder addLong(long value) {
            params.add(value);
            return this;
        }

        public SqlBuilder addShort(short value) {
            params.add(value);
            return this;
        }

        public boolean isEmpty() {
            return sql.length() == 0;
        }

        public BoundSql build() {
            return new BoundSql(sql.toString(), new ArrayList<>(params));
        }
    }
}
