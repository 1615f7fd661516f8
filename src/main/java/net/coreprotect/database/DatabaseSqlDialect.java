/*
 * Produces backend-specific SQL fragments from a DatabaseType, so callers can build one query text
 * that runs on MySQL or PostgreSQL. The rewrite method returns SQL unchanged except on PostgreSQL,
 * where a character scanner wraps bare user identifiers in double quotes and skips string
 * literals, quoted names and names after a colon. The list predicate builders emit either one
 * PostgreSQL array parameter or a MySQL list of count placeholders, so the caller must bind one
 * array or count separate values to match. All methods are static and share no state.
 */
package net.coreprotect.database;

import java.util.Objects;

/**
 * Small deterministic SQL adapter for backend-specific SQL fragments.
 */
public final class DatabaseSqlDialect {

    private DatabaseSqlDialect() {
    }

    /**
     * On MySQL the text comes back untouched, including null; on either PostgreSQL variant every
     * unquoted whole-word user, in any letter case, becomes "user", so SELECT user FROM t turns
     * into SELECT "user" FROM t.
     */
    public static String rewrite(String sql, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        if (!type.isPostgreSQL()) {
            return sql;
        }

        return quoteIdentifier(sql, "user", "\"user\"");
    }

    /**
     * Quotes one SQL identifier for the selected backend. MySQL uses
     * backticks; PostgreSQL uses double quotes. Quote characters inside
     * the identifier are escaped by doubling them.
     */
    public static String quoteColumn(String column, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(column, "column");
        if (type.isPostgreSQL()) {
            return "\"" + column.replace("\"", "\"\"") + "\"";
        }

        return "`" + column.replace("`", "``") + "`";
    }

    public static String userColumn(DatabaseType type) {
        Objects.requireNonNull(type, "type");
        return type.getUserColumn();
    }

    public static String beginTransactionSql(DatabaseType type) {
        Objects.requireNonNull(type, "type");
        // Both PostgreSQL variants get BEGIN.
        return type.isMySQL() ? "START TRANSACTION" : "BEGIN";
    }

    public static String returningRowIdSuffix(DatabaseType type) {
        Objects.requireNonNull(type, "type");
        // Appended to an insert so PostgreSQL returns the new row's rowid value as a result set;
        // MySQL gets an empty suffix.
        return type.isPostgreSQL() ? " RETURNING rowid" : "";
    }

    public static String intListPredicate(String column, int count, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        // A zero or negative count yields an always-false predicate instead of an empty IN ()
        // list, which is not valid SQL.
        if (count <= 0) {
            return "1=0";
        }

        if (type.isPostgreSQL()) {
            // One parameter bound to an int array, whatever the count, so count 3 gives id =
            // ANY(?::int[]) here but id IN (?,?,?) on MySQL.
            return column + " = ANY(?::int[])";
        }

        return buildInPlaceholders(column, count);
    }

    public static String longListPredicate(String column, int count, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        if (count <= 0) {
            return "1=0";
        }

        if (type.isPostgreSQL()) {
            // Same shape as the int variant, but the single array parameter is cast to bigint[].
            return column + " = ANY(?::bigint[])";
        }

        return buildInPlaceholders(column, count);
    }

    /**
     * Returns the column list of the spatial lookup index. PostgreSQL backends
     * order the time column descending.
     */
    public static String spatialIndexColumns(DatabaseType type) {
        Objects.requireNonNull(type, "type");
        return type.isPostgreSQL() ? "(wid, x, z, y, time DESC)" : "(wid, x, z, y, time)";
    }

    /**
     * Builds an insert that skips conflicting rows: ON CONFLICT ... DO NOTHING
     * on PostgreSQL, INSERT IGNORE on MySQL.
     */
    public static String insertIgnoreClause(String table, String columns, String placeholders, String conflictTarget, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        if (type.isPostgreSQL()) {
            // A null or blank conflict target gives a bare ON CONFLICT DO NOTHING, which skips
            // rows that clash on any unique constraint.
            String target = conflictTarget == null || conflictTarget.isBlank() ? "" : " (" + conflictTarget + ")";
            return "INSERT INTO " + table + " (" + columns + ") VALUES (" + placeholders + ") ON CONFLICT"
                    + target + " DO NOTHING";
        }

        return "INSERT IGNORE INTO " + table + " (" + columns + ") VALUES (" + placeholders + ")";
    }

    public static boolean usesAppendOnlyRollbackState(DatabaseType type) {
        return type != null && type.isPostgreSQL();
    }

    public static boolean supportsNativeBinaryCopy(DatabaseType type) {
        return type != null && type.isPostgreSQL();
    }

    public static boolean supportsTimescaleHypertables(DatabaseType type) {
        return type == DatabaseType.POSTGRESQL_TIMESCALEDB;
    }

    private static String buildInPlaceholders(String column, int count) {
        // Capacity covers the column, the five characters of " IN (", the closing parenthesis and
        // two characters per placeholder, one more than needed.
        StringBuilder sb = new StringBuilder(column.length() + 6 + count * 2);
        sb.append(column).append(" IN (");
        // Commas go only between placeholders, so count 1 gives col IN (?).
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append('?');
        }

        sb.append(')');
        return sb.toString();
    }

    /**
     * Replaces whole-word occurrences of the identifier that lie outside string
     * literals and quoted identifiers and do not follow a ':' (type casts).
     */
    private static String quoteIdentifier(String sql, String identifier, String replacement) {
        // Null or empty input is returned as is.
        if (sql == null || sql.isEmpty()) {
            return sql;
        }

        StringBuilder rewritten = new StringBuilder(sql.length() + 16);
        // Holds the opening quote character while the scanner is inside a literal or quoted
        // identifier, and 0 when outside.
        char quote = 0;
        boolean backslashEscapes = false;
        int index = 0;
        while (index < sql.length()) {
            char character = sql.charAt(index);
            if (quote != 0) {
                rewritten.append(character);
                index++;
                // Inside quotes, a backslash in an E-string copies the next character verbatim,
                // and a doubled quote character is an escaped quote copied as a pair, so neither
                // ends the quoted region.
                if (index < sql.length()
                        && ((backslashEscapes && character == '\\') || (character == quote && sql.charAt(index) == quote))) {
                    rewritten.append(sql.charAt(index++));
                    continue;
                }

                // Otherwise a lone matching quote character closes the region.
                if (character == quote) {
                    quote = 0;
                }

                continue;
            }

            if (character == '\'' || character == '"' || character == '`') {
                quote = character;
                // Backslash escapes apply only to a single quote right after an e or E that is a
                // standalone word, so E'a\'b' counts but type'x' does not; index > 0 guards the
                // charAt(index - 1) read.
                backslashEscapes = character == '\''
                        && index > 0
                        && isBoundary(sql, index - 2)
                        && (sql.charAt(index - 1) == 'e' || sql.charAt(index - 1) == 'E');
                rewritten.append(character);
                index++;
                continue;
            }

            // The match ignores letter case and must be bounded by non-word characters on both
            // sides, so username or user_id stay intact; a name whose nearest preceding
            // non-whitespace character is ':' is also left alone.
            if (sql.regionMatches(true, index, identifier, 0, identifier.length())
                    && isBoundary(sql, index - 1)
                    && isBoundary(sql, index + identifier.length())
                    && previousNonWhitespace(sql, index) != ':') {
                rewritten.append(replacement);
                index += identifier.length();
                continue;
            }

            rewritten.append(character);
            index++;
        }
        return rewritten.toString();
    }

    /**
     * Positions outside the string count as boundaries, so a match at the very start or end
     * qualifies; letters, digits and underscore are word characters.
     */
    private static boolean isBoundary(String value, int index) {
        return index < 0
                || index >= value.length()
                || (!Character.isLetterOrDigit(value.charAt(index)) && value.charAt(index) != '_');
    }

    /**
     * Scans backwards from just before index and returns 0 when only whitespace or nothing
     * precedes it.
     */
    private static char previousNonWhitespace(String value, int index) {
        for (int cursor = index - 1; cursor >= 0; cursor--) {
            if (!Character.isWhitespace(value.charAt(cursor))) {
                return value.charAt(cursor);
            }
        }

        return 0;
    }
}
