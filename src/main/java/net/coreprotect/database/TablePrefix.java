package net.coreprotect.database;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.coreprotect.config.ConfigHandler;

/**
 * Immutable, validated representation of the configurable SQL table prefix.
 *
 * <p>HyperProtect allows server administrators to pick their own table
 * prefix (default {@code hp_}). Because the prefix becomes
 * part of every SQL identifier we emit, a malformed or malicious prefix
 * would be a direct input to SQL injection.
 *
 * <p><b>Contract.</b> A {@code TablePrefix} instance is only ever constructed
 * after the supplied string matches {@code ^[a-z_][a-z0-9_]{0,20}$}. This is
 * the single source of truth: the prefix is sanitized at construction and re-used
 * from a cache, so runtime lookups do not need to revalidate the same
 * string.
 *
 * <p>Prefix rules:
 * <ul>
 *   <li>lowercase letters, digits, and underscores only;</li>
 *   <li>must start with a lowercase letter or underscore;</li>
 *   <li>maximum prefix length is 21 characters; the composed table identifier
 *       must stay within PostgreSQL's 63 byte limit.</li>
 * </ul>
 *
 * <p>Use {@link #of(String)} or {@link #current()} to obtain an instance,
 * {@link #table(String)} to build a table-name literal, and
 * {@link #quotedTable(String, DatabaseType)} to build a fully-qualified
 * identifier safe to embed into SQL.
 */
public final class TablePrefix {

    /** Hard upper bound on the configurable prefix length. */
    public static final int MAX_PREFIX_LENGTH = 21;

    /**
     * Longest identifier HyperProtect builds ({@code prefix + base}).
     * PostgreSQL rejects identifiers above 63 bytes.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 63;

    /**
     * Allowed prefix shape. Anchored so that NUL, whitespace, quotes and SQL
     * keywords cannot slip through.
     */
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^[a-z_][a-z0-9_]{0,20}$");

    /**
     * Allowed identifier shape, at most 63 characters.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[a-z_][a-z0-9_]{0,62}$");

    /**
     * Every table shape HyperProtect controls.
     */
    private static final Set<String> KNOWN_TABLES = Set.of("art_map", "block", "blockdata_map", "blockstate_map", "chat", "command", "container", "database_lock", "entity",
            "entity_container", "entity_interaction", "entity_map", "entity_spawn", "item", "item_meta_map", "material_map", "rollback_state", "session", "sign", "skull",
            "skull_profile_map", "user", "username_log", "version", "world");

    /** Default prefix when config is unset. */
    public static final TablePrefix DEFAULT = new TablePrefix("hp_");

    /**
     * Cached repeat entry point avoids revalidating the same config string on
     * every table-name access.
     */
    private static volatile TablePrefix cachedPrefix;

    /**
     * Always matches PREFIX_PATTERN: of() checks it, and DEFAULT "hp_" already fits the pattern.
     */
    private final String value;

    private TablePrefix(String value) {
        this.value = value;
    }

    /**
     * Validates and wraps a raw prefix string. Accepts only strings
     * matching {@link #PREFIX_PATTERN}.
     *
     * @param rawPrefix configured prefix from {@code ConfigHandler.prefix}
     * @return immutable {@code TablePrefix}
     * @throws IllegalArgumentException if the prefix is null, empty, too
     *     long, or contains characters outside {@code [a-z0-9_]}.
     */
    public static TablePrefix of(String rawPrefix) {
        // Null, empty and strings of 22 or more characters all fail. The pattern allows 1 to 21
        // characters from [a-z0-9_], the first not a digit. Uppercase letters are rejected, not
        // folded.
        if (rawPrefix == null || !PREFIX_PATTERN.matcher(rawPrefix).matches()) {
            // Describe the rejected value only by length, without echoing it.
            throw new IllegalArgumentException("Invalid SQL table prefix: must match ^[a-z_][a-z0-9_]{0,20}$ (got "
                    + (rawPrefix == null ? "null" : "length=" + rawPrefix.length()) + ")");
        }
        return new TablePrefix(rawPrefix);
    }

    /**
     * Returns {@code true} when the string is a valid prefix. Useful for
     * pre-validating configuration without throwing.
     */
    public static boolean isValid(String rawPrefix) {
        return rawPrefix != null && PREFIX_PATTERN.matcher(rawPrefix).matches();
    }

    /**
     * Returns the currently configured prefix, falling back to
     * {@link #DEFAULT} if {@link ConfigHandler#prefix} is not yet set.
     */
    public static TablePrefix current() {
        String raw = ConfigHandler.prefix;
        if (raw == null) {
            // A null config returns DEFAULT without touching the cache.
            return DEFAULT;
        }
        TablePrefix cached = cachedPrefix;
        // Concurrent callers may each validate and write the cache. Any winner holds the same
        // string, so the race only costs repeat validation. An invalid raw value throws on every
        // call and never replaces the cache.
        if (cached != null && raw.equals(cached.value)) {
            return cached;
        }
        TablePrefix validated = of(raw);
        cachedPrefix = validated;
        return validated;
    }

    /** Raw prefix string (e.g. {@code "hp_"}). */
    public String raw() {
        return value;
    }

    /**
     * Builds an unquoted table-name literal: {@code prefix + base}.
     * Base table names must match {@code ^[a-z_][a-z0-9_]{0,62}$} so the result
     * is guaranteed-safe to interpolate.
     */
    public String table(String baseTable) {
        // The base is checked by shape only, not against KNOWN_TABLES; use validateKnownTable for
        // the closed set.
        String validatedBase = validateBaseTable(baseTable);
        String full = value + validatedBase;
        // Both parts are ASCII, so the character count equals the byte count PostgreSQL limits.
        // Example: a 21-character prefix plus a 43-character base gives 64 and is rejected.
        if (full.length() > TablePrefix.MAX_IDENTIFIER_LENGTH) {
            throw new IllegalArgumentException("Table identifier exceeds 63 bytes: " + full);
        }
        return full;
    }

    /**
     * Read router: returns the identifier of the companion {@code _read} table
     * for tables that have one on PostgreSQL; falls back to the base table for
     * all other tables and databases.
     */
    public String readTable(String base, DatabaseType type) {
        String name = table(base);
        // A null type is treated as non-PostgreSQL.
        if (type != null && type.isPostgreSQL()) {
            switch (base) {
                // The suffix is added after the length check. The longest routed base,
                // "entity_container" (16), with a 21-character prefix gives 21 + 16 + 5 = 42
                // characters.
                case "block", "container", "entity_container", "item", "sign", "skull" -> {
                    return name + "_read";
                }
                default -> {
                }
            }
        }
        return name;
    }

    /**
     * Builds a dialect-quoted fully-qualified table identifier. Quote
     * characters depend on the configured database type.
     *
     * @param baseTable   unqualified base name (e.g. {@code "block"})
     * @param type        target database type
     */
    public String quotedTable(String baseTable, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        return quoteIdentifier(table(baseTable), type);
    }

    /**
     * Convenience overload that uses the configured database type.
     */
    public String quotedTable(String baseTable) {
        // An unset database type is quoted as MySQL, with backticks.
        DatabaseType type = (ConfigHandler.databaseType != null) ? ConfigHandler.databaseType : DatabaseType.MYSQL;
        return quotedTable(baseTable, type);
    }

    /**
     * Validates an identifier and quotes it for the given database type.
     */
    public static String quoteIdentifier(String identifier, DatabaseType type) {
        Objects.requireNonNull(type, "type");
        // The pattern excludes both double quotes and backticks, so wrapping needs no escaping.
        if (identifier == null || !IDENTIFIER_PATTERN.matcher(identifier).matches()) {
            // The rejected identifier is not echoed into the error.
            throw new IllegalArgumentException("Invalid SQL identifier");
        }
        if (type.isPostgreSQL()) {
            return '"' + identifier + '"';
        }
        // Every non-PostgreSQL type receives backtick quoting.
        return '`' + identifier + '`';
    }

    /**
     * Returns the canonical base table name after checking it against
     * HyperProtect's closed table set.
     */
    public static String validateKnownTable(String baseTable) {
        // The null check must come first, because contains(null) on a Set.of set throws
        // NullPointerException.
        if (baseTable == null || !KNOWN_TABLES.contains(baseTable)) {
            throw new IllegalArgumentException("Unknown HyperProtect table: " + baseTable);
        }
        return baseTable;
    }

    private static String validateBaseTable(String baseTable) {
        if (baseTable == null || !IDENTIFIER_PATTERN.matcher(baseTable).matches()) {
            throw new IllegalArgumentException("Invalid base table name: " + baseTable);
        }
        return baseTable;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TablePrefix)) {
            return false;
        }
        // Equality and hash use only the prefix string, so instances from of() and current() with
        // the same text are interchangeable.
        return value.equals(((TablePrefix) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
