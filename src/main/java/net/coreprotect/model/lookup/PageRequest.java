/*
 * Parses page and row-count arguments for standard lookups in two modes, after
 * CommandArguments.mergeSeparatedValues has normalized the list. fromArgs expects the arguments to
 * be nothing but paging tokens: a bare number or "page:rows" pair is allowed only first, and
 * anything unexpected returns INVALID. extractFilteredPage picks page: and rows: keys out of a
 * mixed argument list, ignores all other tokens, returns null on a bad or repeated value and
 * defaults the page to 1. Every number goes through TimeParser.parseRows, and results of zero or
 * less are rejected.
 */
package net.coreprotect.model.lookup;

import java.util.List;
import java.util.Locale;

import net.coreprotect.command.CommandArguments;
import net.coreprotect.command.parser.TimeParser;

/**
 * Parsed page/rows controls for standard lookups.
 */
public final class PageRequest {

    /**
     * Shared failure value with pageOnly false and zero page and rows.
     */
    public static final PageRequest INVALID = new PageRequest(false, 0, 0);

    /**
     * True only for a successful fromArgs result.
     */
    public final boolean pageOnly;
    public final int page;
    public final int rows;

    private PageRequest(boolean pageOnly, int page, int rows) {
        this.pageOnly = pageOnly;
        this.page = page;
        this.rows = rows;
    }

    public static PageRequest fromArgs(List<String> args) {
        if (args == null || args.isEmpty()) {
            return INVALID;
        }

        List<String> normalizedArgs = CommandArguments.mergeSeparatedValues(args);
        if (normalizedArgs.isEmpty()) {
            return INVALID;
        }

        int page = 0;
        int rows = 0;
        // Counts consumed tokens, empty ones included, so an unkeyed number or pair is accepted
        // only as the very first token.
        int tokenIndex = 0;

        for (String arg : normalizedArgs) {
            String token = arg == null ? "" : arg.trim();
            String lowerToken = token.toLowerCase(Locale.ROOT);

            // An empty token still advances the index, so [" ", "3"] is rejected when "3" reaches
            // the last branch.
            if (lowerToken.isEmpty()) {
                tokenIndex++;
            }
            else if (isPageKey(lowerToken)) {
                // The key has the same length in any case, so the value is cut from the original
                // token and keeps its case.
                String pageValue = token.substring("page:".length()).trim();

                // "page:2:50" sets page 2 and rows 50; more or fewer parts, as in "page:2:50:1",
                // are invalid.
                if (pageValue.contains(":")) {
                    String[] pageTokens = pageValue.split(":", -1);
                    if (pageTokens.length != 2) {
                        return INVALID;
                    }

                    int parsedPage = TimeParser.parseRows(pageTokens[0]);
                    int parsedRows = TimeParser.parseRows(pageTokens[1]);
                    // Rejecting when either value is already set stops "rows:10 page:2:50" from
                    // silently overriding the earlier rows.
                    if (page > 0 || rows > 0 || parsedPage <= 0 || parsedRows <= 0) {
                        return INVALID;
                    }
                    page = parsedPage;
                    rows = parsedRows;
                }
                else {
                    // "page:4" sets only the page, so "rows:20 page:4" gives page 4 with 20 rows,
                    // while a second page token is invalid.
                    int parsedPage = TimeParser.parseRows(pageValue);
                    if (page > 0 || parsedPage <= 0) {
                        return INVALID;
                    }
                    page = parsedPage;
                }
                tokenIndex++;
            }
            else if (isRowsKey(lowerToken)) {
                // rows:, row: and limit: are synonyms, and giving any of them twice is invalid.
                int parsedRows = TimeParser.parseRows(stripKey(token, "rows:", "row:", "limit:"));
                if (rows > 0 || parsedRows <= 0) {
                    return INVALID;
                }
                rows = parsedRows;
                tokenIndex++;
            }
            else if (tokenIndex == 0 && lowerToken.contains(":")) {
                String[] pageTokens = token.split(":", -1);
                if (pageTokens.length == 2) {
                    int parsedPage = TimeParser.parseRows(pageTokens[0]);
                    int parsedRows = TimeParser.parseRows(pageTokens[1]);
                    if (parsedPage > 0 && parsedRows > 0) {
                        page = parsedPage;
                        rows = parsedRows;
                        tokenIndex++;
                        continue;
                    }
                }

                // Not a page:rows pair, so try the whole token as a page number
                int parsedPage = TimeParser.parseRows(token);
                if (parsedPage <= 0) {
                    return INVALID;
                }
                page = parsedPage;
                tokenIndex++;
            }
            else {
                // A second unkeyed value, as in "2 3", is rejected.
                if (tokenIndex != 0) {
                    return INVALID;
                }

                int parsedPage = TimeParser.parseRows(token);
                if (parsedPage <= 0) {
                    return INVALID;
                }
                page = parsedPage;
                tokenIndex++;
            }
        }

        // Reached with both values unset only when every token was empty. A rows-only input such
        // as "rows:10" passes with page 0.
        if (page <= 0 && rows <= 0) {
            return INVALID;
        }

        return new PageRequest(true, page, rows);
    }

    public static PageRequest extractFilteredPage(List<String> args) {
        // With nothing to scan, the result is page 1 with rows 0, meaning no row count was given.
        if (args == null || args.isEmpty()) {
            return new PageRequest(false, 1, 0);
        }

        List<String> normalizedArgs = CommandArguments.mergeSeparatedValues(args);
        int page = 0;
        int rows = 0;

        // Unkeyed tokens are skipped here, so "u:steve page:2" yields page 2.
        for (String arg : normalizedArgs) {
            String token = arg == null ? "" : arg.trim();
            String lowerToken = token.toLowerCase(Locale.ROOT);

            if (isPageKey(lowerToken)) {
                String pageValue = token.substring("page:".length()).trim();

                if (pageValue.contains(":")) {
                    String[] pageTokens = pageValue.split(":", -1);
                    if (pageTokens.length != 2) {
                        return null;
                    }

                    int parsedPage = TimeParser.parseRows(pageTokens[0]);
                    int parsedRows = TimeParser.parseRows(pageTokens[1]);
                    if (page > 0 || rows > 0 || parsedPage <= 0 || parsedRows <= 0) {
                        return null;
                    }
                    page = parsedPage;
                    rows = parsedRows;
                }
                else {
                    int parsedPage = TimeParser.parseRows(pageValue);
                    if (page > 0 || parsedPage <= 0) {
                        return null;
                    }
                    page = parsedPage;
                }
            }
            else if (isRowsKey(lowerToken)) {
                int parsedRows = TimeParser.parseRows(stripKey(token, "rows:", "row:", "limit:"));
                if (rows > 0 || parsedRows <= 0) {
                    return null;
                }
                rows = parsedRows;
            }
        }

        // A missing page defaults to 1; rows stays 0 when no row key was given.
        return new PageRequest(false, page > 0 ? page : 1, rows);
    }

    private static boolean isPageKey(String lowerToken) {
        // A bare "page:" matches too, and its empty value is then left to parseRows.
        return lowerToken.equals("page:") || lowerToken.startsWith("page:");
    }

    private static boolean isRowsKey(String lowerToken) {
        return lowerToken.equals("rows:")
                || lowerToken.startsWith("rows:")
                || lowerToken.equals("row:")
                || lowerToken.startsWith("row:")
                || lowerToken.equals("limit:")
                || lowerToken.startsWith("limit:");
    }

    /**
     * Removes the first listed key that matches case-insensitively, then trims, so "LIMIT: 25"
     * gives "25". Without a matching key the trimmed token is returned whole.
     */
    private static String stripKey(String token, String... keys) {
        String normalized = token == null ? "" : token.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);

        for (String key : keys) {
            if (lower.startsWith(key)) {
                return normalized.substring(key.length()).trim();
            }
        }

        return normalized;
    }
}
