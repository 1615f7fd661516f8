/*
 * Walks the file's lines once, in order, and keeps a buffer of pending comment lines plus a flag
 * saying whether the last kept line was blank. Each key line then decides whether its buffered
 * comments are kept or thrown away. A key line is any line with non-blank text before a colon,
 * whether indented or not, and both sides of the match are trimmed and lowercased, so matching
 * ignores case. Output is rejoined with the separator found in the file, and a byte order mark
 * found at the start is put back.
 */
package net.coreprotect.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Removes key lines that are not in {@code allowedKeys} from the config file.
 *
 * <p>This rewrite:
 * - drops every {@code key:} line whose key is not allowed, along with the comment block directly above it
 * - keeps comment blocks directly above kept keys
 * - collapses runs of blank lines and drops trailing blank lines
 * - avoids touching the filesystem if nothing changed
 */
public final class ConfigCleanup {

    private ConfigCleanup() {
    }

    /**
     * Indented child keys are matched by their own name alone, so each nested key must itself be
     * in allowedKeys or its line is dropped.
     */
    public static void cleanup(Path configPath, Set<String> allowedKeys) throws IOException {
        Objects.requireNonNull(configPath, "configPath");
        Objects.requireNonNull(allowedKeys, "allowedKeys");
        if (Files.isSymbolicLink(configPath) || !Files.isRegularFile(configPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        String rawContent = new String(Files.readAllBytes(configPath), StandardCharsets.UTF_8);
        if (rawContent.isEmpty()) {
            return;
        }

        // The byte order mark is removed before parsing so it cannot become part of the first key
        // name; it is written back only if some lines survive.
        boolean hasBom = rawContent.startsWith("\uFEFF");
        String content = hasBom ? rawContent.substring(1) : rawContent;
        // A file holding only a BOM is treated as empty.
        if (content.isEmpty()) {
            return;
        }

        Set<String> normalizedAllowed = normalizeAllowedKeys(allowedKeys);
        String lineSeparator = detectLineSeparator(content);
        List<String> lines = readLines(content);
        List<String> output = new ArrayList<>(lines.size());
        List<String> pendingComments = new ArrayList<>();
        boolean lastBlank = false;
        boolean changed = false;

        for (String line : lines) {
            String trimmed = line.trim();
            // A blank line right after buffered comments is kept, because flushComments then
            // returns false; a blank line after an already kept blank, with nothing pending, is
            // dropped, so "a: 1", "", "", "b: 2" becomes "a: 1", "", "b: 2".
            if (trimmed.isEmpty()) {
                lastBlank = flushComments(pendingComments, output, lastBlank);
                if (lastBlank) {
                    changed = true;
                    continue;
                }
                output.add(line);
                lastBlank = true;
                continue;
            }
            if (trimmed.startsWith("#")) {
                pendingComments.add(line);
                continue;
            }
            String key = parseKey(line);
            // Lines with no colon, or with only whitespace before it (such as list items), are
            // kept together with the comments above them.
            if (key == null) {
                flushComments(pendingComments, output, lastBlank);
                output.add(line);
                lastBlank = false;
                continue;
            }
            if (normalizedAllowed.contains(key)) {
                flushComments(pendingComments, output, lastBlank);
                output.add(line);
                lastBlank = false;
            } else {
                // A blank line between comments and a rejected key has already flushed those
                // comments into the output, so only comments directly touching the key are lost.
                pendingComments.clear();
                changed = true;
            }
        }

        // Comments after the last key have no key to decide their fate, so they are kept.
        flushComments(pendingComments, output, lastBlank);

        // Drop trailing blank lines.
        while (!output.isEmpty() && isBlankLine(output.get(output.size() - 1))) {
            output.remove(output.size() - 1);
            changed = true;
        }
        // With no removals the output matches the input line for line, so the file is not
        // rewritten and keeps its original line endings.
        if (!changed && output.size() == lines.size()) {
            return;
        }

        StringBuilder rewritten = new StringBuilder(content.length());
        if (hasBom && !output.isEmpty()) {
            rewritten.append('\uFEFF');
        }
        for (String line : output) {
            rewritten.append(line).append(lineSeparator);
        }
        DatabaseConfigWriter.writeAtomically(configPath, rewritten.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null and blank entries are skipped; the rest are trimmed and lowercased the same way
     * parseKey treats keys from the file.
     */
    private static Set<String> normalizeAllowedKeys(Set<String> allowedKeys) {
        Set<String> normalized = new HashSet<>(allowedKeys.size());
        for (String key : allowedKeys) {
            if (key == null) {
                continue;
            }
            String trimmed = key.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                normalized.add(trimmed);
            }
        }
        return normalized;
    }

    private static List<String> readLines(String content) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean flushComments(List<String> pendingComments, List<String> output, boolean lastBlank) {
        if (pendingComments.isEmpty()) {
            return lastBlank;
        }
        output.addAll(pendingComments);
        pendingComments.clear();
        return false;
    }

    /**
     * Returns the lowercased text before the first colon, so "  Max-Size : 10" gives "max-size";
     * gives null when there is no colon or only whitespace comes before it.
     */
    private static String parseKey(String line) {
        int split = line.indexOf(':');
        if (split < 0) {
            return null;
        }
        String key = line.substring(0, split).trim();
        if (key.isEmpty()) {
            return null;
        }
        return key.toLowerCase(Locale.ROOT);
    }

    private static boolean isBlankLine(String line) {
        return line.trim().isEmpty();
    }

    /**
     * Uses the first "\n": it becomes "\r\n" if a carriage return comes just before it, otherwise
     * "\n"; a file using only "\r" keeps "\r", and a file with no line break gets "\n".
     */
    private static String detectLineSeparator(String content) {
        int newline = content.indexOf('\n');
        if (newline >= 0) {
            return newline > 0 && content.charAt(newline - 1) == '\r' ? "\r\n" : "\n";
        }
        return content.indexOf('\r') >= 0 ? "\r" : "\n";
    }
}
