/*
 * Runs SELECT queries that match a column against a set of ints, longs or UUIDs, and hands each
 * result row to a caller-supplied RowReader. Input values are deduplicated in first-seen order and
 * split into chunks of SELECT_BATCH_SIZE. On PostgreSQL each chunk is bound as one typed array
 * through "= ANY(?::type[])", reusing a single prepared statement. Otherwise each chunk gets a
 * newly built "IN(?,?,...)" statement with one placeholder per value. Null or empty input runs no
 * query.
 */
package net.coreprotect.database.statement;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

import net.coreprotect.database.DatabaseType;

public final class StatementBatches {

    /**
     * Upper bound on values per query: 1,200 distinct values become three queries of 500, 500 and
     * 200.
     */
    static final int SELECT_BATCH_SIZE = 500;

    private StatementBatches() {
        throw new IllegalStateException("Database class");
    }

    /**
     * queryPrefix must end with the column expression. The PostgreSQL form ignores values and
     * always uses one array placeholder. Other types, including a null databaseType, get values
     * comma-separated placeholders, so 3 gives " IN(?,?,?)".
     */
    public static String buildBatchInSql(String queryPrefix, int values, String pgArrayCast, DatabaseType databaseType) {
        if (databaseType != null && databaseType.isPostgreSQL()) {
            return queryPrefix + " = ANY(?::" + pgArrayCast + "[])";
        }

        final String placeholders = String.join(",", Collections.nCopies(values, "?"));
        return queryPrefix + " IN(" + placeholders + ")";
    }

    static void selectInInts(Connection connection, String query, Collection<Integer> values, DatabaseType databaseType, RowReader read) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        // The JDBC element type and the SQL cast are passed separately because createArrayOf and
        // the query text name the type differently, for example int4 versus int.
        if (databaseType != null && databaseType.isPostgreSQL()) {
            selectPgArray(connection, query, values, "int4", "int", Integer[]::new, read);
        }
        else {
            selectIn(connection, query, values, PreparedStatement::setInt, read);
        }
    }

    static void selectInLongs(Connection connection, String query, Collection<Long> values, DatabaseType databaseType, RowReader read) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (databaseType != null && databaseType.isPostgreSQL()) {
            selectPgArray(connection, query, values, "int8", "bigint", Long[]::new, read);
        }
        else {
            selectIn(connection, query, values, PreparedStatement::setLong, read);
        }
    }

    static void selectInUuids(Connection connection, String query, Collection<UUID> values, DatabaseType databaseType, RowReader read) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (databaseType != null && databaseType.isPostgreSQL()) {
            selectPgArray(connection, query, values, "uuid", "uuid", UUID[]::new, read);
        }
        else {
            // UUIDs are bound in their text form, and a null element is bound as SQL NULL of
            // VARCHAR type.
            selectIn(connection, query, values, (statement, index, uuid) -> {
                if (uuid == null) {
                    statement.setNull(index, Types.VARCHAR);
                }
                else {
                    statement.setString(index, uuid.toString());
                }
            }, read);
        }
    }

    private static <T> void selectPgArray(Connection connection, String query, Collection<T> values, String jdbcArrayType, String arrayCast, IntFunction<T[]> arrayFactory, RowReader read) throws SQLException {
        // LinkedHashSet drops duplicates but keeps first-seen order, so no value is queried twice.
        final List<T> distinctValues = new ArrayList<>(new LinkedHashSet<>(values));
        // Passing 1 and the fixed PostgreSQL type yields one SQL text that is valid for every
        // chunk, so the statement is prepared once, outside the loop.
        final String sql = buildBatchInSql(query, 1, arrayCast, DatabaseType.POSTGRESQL);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int offset = 0; offset < distinctValues.size(); offset += SELECT_BATCH_SIZE) {
                final int toIndex = Math.min(distinctValues.size(), offset + SELECT_BATCH_SIZE);
                final List<T> batch = distinctValues.subList(offset, toIndex);
                // The array from the factory is sized to the chunk, so createArrayOf receives an
                // array of the element type T.
                final T[] array = batch.toArray(arrayFactory.apply(batch.size()));
                final Array bound = connection.createArrayOf(jdbcArrayType, array);
                try {
                    statement.setArray(1, bound);
                    readRows(statement, read);
                }
                finally {
                    // free runs even when the query throws, and its own error is swallowed so it
                    // cannot hide the query's exception.
                    try {
                        bound.free();
                    }
                    catch (SQLException e) {
                        // failure to free the array is ignored
                    }
                }
            }
        }
    }

    static <T> void selectIn(Connection connection, String query, Collection<T> values, ParameterBinder<T> bind, RowReader read) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }

        final List<T> distinctValues = new ArrayList<>(new LinkedHashSet<>(values));
        for (int offset = 0; offset < distinctValues.size(); offset += SELECT_BATCH_SIZE) {
            // The last chunk may be shorter: 1,200 values at offset 1,000 give a length of 200.
            // For this reason the SQL is rebuilt with matching placeholders for each chunk.
            final int length = Math.min(SELECT_BATCH_SIZE, distinctValues.size() - offset);
            // MYSQL here only selects the IN-list form of the SQL.
            final String sql = buildBatchInSql(query, length, null, DatabaseType.MYSQL);

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < length; i++) {
                    // JDBC parameter indexes start at 1.
                    bind.set(statement, i + 1, distinctValues.get(offset + i));
                }
                readRows(statement, read);
            }
        }
    }

    static void readRows(PreparedStatement statement, RowReader read) throws SQLException {
        // The result set is closed after the last row, or when the reader throws.
        try (ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                read.accept(rs);
            }
        }
    }

    @FunctionalInterface
    interface ParameterBinder<T> {
        void set(PreparedStatement statement, int index, T value) throws SQLException;
    }

    @FunctionalInterface
    interface RowReader {
        void accept(ResultSet rs) throws SQLException;
    }
}
