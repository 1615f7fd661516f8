package net.coreprotect.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.language.Language;
import net.coreprotect.language.Phrase;

/**
 * Language files in the data folder: {@code language.yml} holds the user's phrases and
 * {@code .language} the generated translation cache, both as {@code KEY: "value"} lines.
 */
public final class ConfigFile {

    public static final String LANGUAGE = "language.yml";
    /** Guards phrase state, the language epoch and the language files. */
    public static final Object LANGUAGE_LOCK = new Object();
    private static final AtomicLong LANGUAGE_EPOCH = new AtomicLong();
    private static final String LANGUAGE_HEADER = "# HyperProtect language file: override any phrase here as KEY: \"text\".\n"
            + "# Example: NO_PERMISSION: \"You do not have permission to do that.\"\n";

    private ConfigFile() {
        throw new IllegalStateException("Utility class");
    }

    public static void incrementLanguageEpoch() {
        LANGUAGE_EPOCH.incrementAndGet();
    }

    public static long getLanguageEpoch() {
        return LANGUAGE_EPOCH.get();
    }

    /**
     * Applies the phrases of {@code fileName} in {@code dataDirectory}: {@code language.yml} sets
     * user phrases (and is created with a header when missing); any other file sets translated
     * phrases. Unknown keys and empty values are skipped.
     */
    public static void init(Path dataDirectory, String fileName) throws IOException {
        Path file = dataDirectory.resolve(fileName);
        boolean userFile = LANGUAGE.equals(fileName);
        synchronized (LANGUAGE_LOCK) {
            if (userFile && !Files.exists(file)) {
                Files.createDirectories(dataDirectory);
                DatabaseConfigWriter.writeAtomically(file, LANGUAGE_HEADER.getBytes(StandardCharsets.UTF_8));
            }
            Map<String, String> phrases = new LinkedHashMap<>();
            try (InputStream in = Files.newInputStream(file)) {
                load(in, phrases, true);
            }
            for (Map.Entry<String, String> entry : phrases.entrySet()) {
                Phrase phrase;
                try {
                    phrase = Phrase.valueOf(entry.getKey());
                }
                catch (IllegalArgumentException e) {
                    continue;
                }
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                if (userFile) {
                    Language.setUserPhrase(phrase, entry.getValue());
                }
                else {
                    Language.setTranslatedPhrase(phrase, entry.getValue());
                }
            }
        }
    }

    /**
     * Deletes the translation cache {@code cacheFile} generated from {@code sourceFile}; the source
     * itself is never deleted.
     */
    public static void resetCache(Path dataDirectory, String cacheFile, String sourceFile) throws IOException {
        if (!cacheFile.equals(sourceFile)) {
            Files.deleteIfExists(dataDirectory.resolve(cacheFile));
        }
    }

    /**
     * Reads {@code KEY: value} lines into {@code out}. Blank lines and {@code #} comments are
     * skipped; double-quoted values are unescaped ({@link #escapeQuotedValue}), single-quoted
     * values take {@code ''} as a quote. With {@code upperCaseKeys} keys are upper-cased, so they
     * match phrase names whatever case the file uses.
     */
    public static void load(InputStream in, Map<String, String> out, boolean upperCaseKeys) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.replace("\uFEFF", "").trim();
            int split = line.indexOf(':');
            if (line.isEmpty() || line.startsWith("#") || split < 1) {
                continue;
            }
            String key = line.substring(0, split).trim();
            String value = line.substring(split + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = unescape(value.substring(1, value.length() - 1));
            }
            else if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            out.put(upperCaseKeys ? key.toUpperCase(Locale.ROOT) : key, value);
        }
    }

    /** Escapes text for a double-quoted {@code KEY: "value"} line. */
    public static String escapeQuotedValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
