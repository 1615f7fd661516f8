/*
 * Selects and applies the plugin's message language: a requested code is canonicalized, English
 * keeps the built-in phrases, a bundled YAML resource on the classpath is used when present, and
 * otherwise a cached or remotely fetched translation fills in phrases. loadLocal resets phrases
 * and starts a new language epoch; translateIfNeeded repeats the English, bundle and cache checks,
 * then posts the current user phrases as form-encoded JSON, parses the JSON reply and writes a
 * versioned cache file. Both share the config language lock, activeLanguage and a set of in-flight
 * requests keyed by directory, language and epoch, so a translation that finishes after a newer
 * loadLocal is dropped.
 */
package net.coreprotect.language;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.config.ConfigFile;
import net.coreprotect.config.DatabaseConfigWriter;
import net.coreprotect.services.HttpRequestClient;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.VersionUtils;

public final class LanguageService {

    /**
     * Default endpoint used by the shorter overloads and whenever a null URL is passed.
     */
    static final String TRANSLATE_URL = "https://translations.example/translate/";

    private static final Gson GSON = new Gson();
    /**
     * Shared with ConfigFile, so epoch changes, phrase resets and cache writes here are serialized
     * with config-side language loading.
     */
    private static final Object LOCK = ConfigFile.LANGUAGE_LOCK;
    /**
     * Requests currently being translated, guarded by LOCK; a second call with an equal request
     * returns at once instead of waiting.
     */
    private static final Set<TranslationRequest> IN_FLIGHT = new HashSet<>();
    /**
     * Volatile so getActiveLanguage can read it without the lock; it holds the canonical code and
     * is set before any loading is attempted.
     */
    private static volatile String activeLanguage = "";

    private LanguageService() {
        throw new IllegalStateException("Utility class");
    }

    public static String getActiveLanguage() {
        return activeLanguage;
    }

    /**
     * Trims, lowercases and turns underscores into hyphens, then folds English variants to "en"
     * and Chinese aliases to the two Chinese codes; e.g. " EN_us " becomes "en-us" then "en",
     * "ZH_Hant" becomes "zh-tw", null becomes "en", and "pt_BR" is returned as "pt-br".
     */
    public static String resolveBundledLanguage(String language) {
        String normalized = normalizeLanguage(language).replace('_', '-');
        if (normalized.isEmpty() || normalized.equals("en") || normalized.startsWith("en-")) {
            return "en";
        }

        if (normalized.equals("zh") || normalized.equals("zh-cn") || normalized.equals("zh-hans") || normalized.equals("zh-sg") || normalized.equals("cn") || normalized.equals("chs")) {
            return "zh-cn";
        }
        if (normalized.equals("zh-tw") || normalized.equals("zh-hk") || normalized.equals("zh-mo") || normalized.equals("zh-hant") || normalized.equals("tw") || normalized.equals("cht")) {
            return "zh-tw";
        }

        return normalized;
    }

    /**
     * English is always available because it uses the built-in phrases; other codes count only
     * when the resource opens, and an error while closing the stream is treated as absent.
     */
    public static boolean hasBundledLanguage(String language) {
        String resolved = resolveBundledLanguage(language);
        if ("en".equals(resolved)) {
            return true;
        }

        String resourcePath = bundledResourcePath(resolved);
        if (resourcePath == null) {
            return false;
        }

        try (InputStream in = LanguageService.class.getResourceAsStream(resourcePath)) {
            return in != null;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null for codes shorter than two characters or containing anything other than
     * lowercase letters, digits and hyphens, so slashes and dots never reach the resource path;
     * e.g. "pt-br" gives "/lang/pt-br.yml" and "../x" gives null.
     */
    private static String bundledResourcePath(String canonicalCode) {
        if (canonicalCode == null || canonicalCode.length() < 2) {
            return null;
        }

        for (int i = 0; i < canonicalCode.length(); i++) {
            char value = canonicalCode.charAt(i);
            if ((value < 'a' || value > 'z') && (value < '0' || value > '9') && value != '-') {
                return null;
            }
        }

        return "/lang/" + canonicalCode + ".yml";
    }

    /**
     * Returns true once at least one non-empty value names a known Phrase, counting phrases left
     * unchanged because of the check below, so true means the bundle covers the language and
     * remote translation is skipped. Any exception is reported and handled as a missing bundle.
     */
    private static boolean applyBundledLanguage(String canonicalCode, Logger logger) {
        String resourcePath = bundledResourcePath(canonicalCode);
        if (resourcePath == null) {
            return false;
        }

        try (InputStream in = LanguageService.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return false;
            }

            Map<String, String> bundled = new LinkedHashMap<>();
            ConfigFile.load(in, bundled, true);
            int applied = 0;
            for (Map.Entry<String, String> entry : bundled.entrySet()) {
                String value = entry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }

                Phrase phrase;
                try {
                    phrase = Phrase.valueOf(entry.getKey());
                }
                catch (IllegalArgumentException ignored) {
                    continue;
                }

                // A phrase is overwritten only when its user text still equals its current phrase.
                if (Objects.equals(phrase.getPhrase(), phrase.getUserPhrase())) {
                    Language.setTranslatedPhrase(phrase, value);
                }
                applied++;
            }

            return applied > 0;
        }
        catch (Exception e) {
            ErrorReporter.report(e);
            if (logger != null) {
                logger.log(Level.WARNING, "Unable to load bundled HyperProtect language resource: " + resourcePath, e);
            }
            return false;
        }
    }

    /**
     * Under LOCK it bumps the epoch, which makes any translation started earlier discard its
     * result, and reloads the default phrases. Then it loads language.yml, stops for English,
     * tries the bundle, and finally the on-disk cache. Without a data directory only the bundle
     * can apply. Failures are reported and logged, never thrown.
     */
    public static void loadLocal(Path dataDirectory, String language, Logger logger) {
        synchronized (LOCK) {
            // Start a new language generation and reset phrases before applying any locale.
            ConfigFile.incrementLanguageEpoch();
            Language.loadPhrases();
            String resolvedCode = resolveBundledLanguage(language);
            activeLanguage = resolvedCode;

            try {
                if (dataDirectory != null) {
                    // Loaded first, before any bundled or cached translation is applied.
                    ConfigFile.init(dataDirectory, "language.yml");
                }

                // Every English variant resolves to "en"; the length test catches one-character
                // codes such as "x", which are handled like English.
                if (resolvedCode.startsWith("en") || resolvedCode.length() < 2) {
                    if (dataDirectory != null) {
                        // English needs no translation cache; replace any old generated one.
                        ConfigFile.resetCache(dataDirectory, ".language", "language.yml");
                    }
                    return;
                }

                if (applyBundledLanguage(resolvedCode, logger)) {
                    return;
                }

                if (dataDirectory == null) {
                    return;
                }

                String pluginVersion = VersionUtils.getPluginVersion();
                // The cache is used only if it matches this plugin version and language and is
                // newer than language.yml; otherwise the phrases stay as loaded until
                // translateIfNeeded refreshes the cache.
                if (isValidCache(dataDirectory, pluginVersion, resolvedCode)) {
                    try {
                        ConfigFile.init(dataDirectory, ".language");
                    }
                    catch (IOException e) {
                        ErrorReporter.report(e);
                        if (logger != null) {
                            logger.log(Level.WARNING, "Unable to load HyperProtect language cache.", e);
                        }
                    }
                }
            }
            catch (Exception e) {
                ErrorReporter.report(e);
                if (logger != null) {
                    logger.log(Level.WARNING, "Unable to load HyperProtect language phrases.", e);
                }
            }
        }
    }

    public static void translateIfNeeded(Path dataDirectory, String language, Logger logger) {
        translateIfNeeded(dataDirectory, language, logger, null, TRANSLATE_URL);
    }

    public static void translateIfNeeded(Path dataDirectory, String language, Logger logger, BooleanSupplier aborted) {
        translateIfNeeded(dataDirectory, language, logger, aborted, TRANSLATE_URL);
    }

    /**
     * Network I/O runs outside LOCK: a first locked phase repeats the cheap checks and snapshots
     * the phrases, the request runs unlocked, and a second locked phase applies the reply only if
     * the epoch is unchanged. The abort check and the thread interrupt flag are polled between
     * stages.
     */
    public static void translateIfNeeded(Path dataDirectory, String language, Logger logger, BooleanSupplier aborted, String translateUrl) {
        BooleanSupplier abortCheck = aborted != null ? aborted : () -> false;
        if (dataDirectory == null || isAborted(abortCheck)) {
            return;
        }

        // A null URL falls back to the default endpoint.
        String endpointUrl = translateUrl != null ? translateUrl : TRANSLATE_URL;
        // The absolute, normalized path makes requests for one directory reached through different
        // relative paths compare equal in IN_FLIGHT.
        Path normalizedDir = dataDirectory.toAbsolutePath().normalize();
        String languageCode = resolveBundledLanguage(language);
        String pluginVersion = VersionUtils.getPluginVersion();
        TranslationRequest currentRequest = null;

        try {
            final Set<String> phraseNames;
            final Map<String, String> requestPhrases;
            synchronized (LOCK) {
                if (isAborted(abortCheck)) {
                    return;
                }

                activeLanguage = languageCode;
                if (languageCode.startsWith("en") || languageCode.length() < 2) {
                    ConfigFile.resetCache(normalizedDir, ".language", "language.yml");
                    return;
                }

                if (applyBundledLanguage(languageCode, logger)) {
                    return;
                }

                // A valid cache has been or will be applied by loadLocal, so no request is sent.
                if (isValidCache(normalizedDir, pluginVersion, languageCode)) {
                    return;
                }

                if (isAborted(abortCheck)) {
                    return;
                }

                // The epoch is captured now and compared again after the reply arrives.
                TranslationRequest request = new TranslationRequest(normalizedDir, languageCode, ConfigFile.getLanguageEpoch());
                if (!IN_FLIGHT.add(request)) {
                    return;
                }
                currentRequest = request;

                // phraseNames limits which reply keys are accepted, so the DATA_VERSION and
                // DATA_LANGUAGE entries are never read back as phrases.
                phraseNames = new HashSet<>();
                requestPhrases = new LinkedHashMap<>();
                for (Phrase phrase : Phrase.values()) {
                    phraseNames.add(phrase.name());
                    String userPhrase = phrase.getUserPhrase();
                    // Null user phrases are sent as empty strings.
                    requestPhrases.put(phrase.name(), userPhrase == null ? "" : userPhrase);
                }
                requestPhrases.put("DATA_VERSION", pluginVersion == null ? "" : pluginVersion);
                requestPhrases.put("DATA_LANGUAGE", languageCode);
            }

            if (isAborted(abortCheck)) {
                return;
            }

            Map<Phrase, String> translated = requestTranslation(endpointUrl, requestPhrases, phraseNames, abortCheck);
            if (translated.isEmpty() || isAborted(abortCheck)) {
                return;
            }

            synchronized (LOCK) {
                // A changed epoch means loadLocal reset the phrases after this request began; the
                // reply is dropped and no cache is written.
                if (isAborted(abortCheck) || ConfigFile.getLanguageEpoch() != currentRequest.generation) {
                    return;
                }

                for (Map.Entry<Phrase, String> entry : translated.entrySet()) {
                    Phrase phrase = entry.getKey();
                    if (Objects.equals(phrase.getPhrase(), phrase.getUserPhrase())) {
                        Language.setTranslatedPhrase(phrase, entry.getValue());
                    }
                }
                // Written under LOCK with every translated phrase, including those not applied
                // because the user text differed.
                writeCache(normalizedDir.resolve(".language"), pluginVersion, languageCode, translated);
            }
        }
        catch (ClosedByInterruptException e) {
            // Interrupted during I/O; nothing to report.
        }
        catch (Exception e) {
            // Failures after an abort or interrupt are expected and not reported.
            if (isAborted(abortCheck) || Thread.currentThread().isInterrupted()) {
                // Aborted; nothing to report.
            }
            else {
                ErrorReporter.report(e);
                if (logger != null) {
                    logger.log(Level.WARNING, "Unable to translate HyperProtect language phrases.", e);
                }
            }
        }
        finally {
            // Removed in finally so a failed or aborted request does not block later attempts with
            // the same key.
            if (currentRequest != null) {
                synchronized (LOCK) {
                    IN_FLIGHT.remove(currentRequest);
                }
            }
        }
    }

    /**
     * True only when both files are readable regular files, the cache's first line (without a
     * UTF-8 BOM) equals the header built from version and language, and the cache is strictly
     * newer than language.yml; equal timestamps fail. A missing version or any I/O error yields
     * false rather than an exception.
     */
    static boolean isValidCache(Path dataDirectory, String pluginVersion, String languageCode) throws IOException {
        if (dataDirectory == null || pluginVersion == null || pluginVersion.isEmpty() || languageCode == null || languageCode.isEmpty()) {
            return false;
        }

        Path languagePath = dataDirectory.resolve("language.yml");
        Path languageCachePath = dataDirectory.resolve(".language");
        if (!Files.isRegularFile(languagePath) || !Files.isReadable(languagePath) || !Files.isRegularFile(languageCachePath) || !Files.isReadable(languageCachePath)) {
            return false;
        }

        try {
            String headerString;
            try (BufferedReader reader = Files.newBufferedReader(languageCachePath, StandardCharsets.UTF_8)) {
                headerString = reader.readLine();
            }

            if (headerString == null) {
                return false;
            }

            if (!headerString.isEmpty() && headerString.charAt(0) == '\uFEFF') {
                headerString = headerString.substring(1);
            }

            String expectedHeader = "# HyperProtect v" + pluginVersion + " Language Cache (" + languageCode + ")";
            if (!expectedHeader.equals(headerString)) {
                return false;
            }

            return Files.getLastModifiedTime(languagePath).toMillis() < Files.getLastModifiedTime(languageCachePath).toMillis();
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * The file is one header line, a blank line, then one NAME: "value" line per entry with values
     * escaped by ConfigFile.escapeQuotedValue; the header must match what isValidCache rebuilds.
     */
    private static void writeCache(Path cachePath, String pluginVersion, String languageCode, Map<Phrase, String> translated) throws IOException {
        StringBuilder cacheContent = new StringBuilder();
        cacheContent.append("# HyperProtect v").append(pluginVersion).append(" Language Cache (").append(languageCode).append(")");
        cacheContent.append("\n");
        for (Map.Entry<Phrase, String> entry : translated.entrySet()) {
            String key = entry.getKey().name();
            String value = ConfigFile.escapeQuotedValue(entry.getValue());
            // The newline before each entry, after the one following the header, produces the
            // blank second line.
            cacheContent.append("\n");
            cacheContent.append(key).append(": ").append('"').append(value).append('"');
        }

        DatabaseConfigWriter.writeAtomically(cachePath, cacheContent.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any non-200 status, null body, abort or exception yields an empty map, which the caller
     * treats as nothing to apply.
     */
    private static Map<Phrase, String> requestTranslation(String translateUrl, Map<String, String> phrases, Set<String> phraseNames, BooleanSupplier abortCheck) {
        try {
            byte[] postData = buildFormPayload(phrases).getBytes(StandardCharsets.UTF_8);
            HttpRequestClient.HttpResult result = HttpRequestClient.execute(
                    translateUrl,
                    "POST",
                    "CoreProtect",
                    "application/x-www-form-urlencoded; charset=utf-8",
                    postData,
                    true,
                    abortCheck);
            if (result.status() != HttpURLConnection.HTTP_OK || result.body() == null || isAborted(abortCheck)) {
                return Collections.emptyMap();
            }

            return parseTranslationResponse(result.body(), phraseNames);
        }
        catch (Exception e) {
            // Translation failures are non-fatal.
            return Collections.emptyMap();
        }
    }

    /**
     * The whole map becomes one JSON object sent as the single field data; e.g. {"A":"x y"}
     * becomes data=%7B%22A%22%3A%22x+y%22%7D.
     */
    static String buildFormPayload(Map<String, String> phrases) {
        String json = GSON.toJson(phrases);
        return "data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    /**
     * A cheap brace check precedes parsing. Only string values for known phrase names are kept,
     * trimmed and non-empty; the TreeMap orders entries by enum ordinal, so the cache file lists
     * phrases in a fixed order.
     */
    static Map<Phrase, String> parseTranslationResponse(String rawResponse, Set<String> phraseNames) {
        String response = rawResponse == null ? "" : rawResponse.trim();
        if (response.isEmpty() || !response.startsWith("{") || !response.endsWith("}")) {
            return Collections.emptyMap();
        }

        JsonElement root;
        try {
            root = new JsonParser().parse(response);
        }
        catch (JsonParseException ignored) {
            return Collections.emptyMap();
        }
        if (root == null || !root.isJsonObject()) {
            return Collections.emptyMap();
        }

        JsonObject jsonObject = root.getAsJsonObject();
        Map<Phrase, String> translated = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            if (!phraseNames.contains(entry.getKey())) {
                continue;
            }

            JsonElement element = entry.getValue();
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                continue;
            }

            String value = element.getAsString().trim();
            if (value.isEmpty()) {
                continue;
            }

            try {
                translated.put(Phrase.valueOf(entry.getKey()), value);
            }
            catch (IllegalArgumentException ignored) {
                // Unknown keys are ignored.
            }
        }

        return translated;
    }

    private static String normalizeLanguage(String language) {
        // Null is treated as English.
        return language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isAborted(BooleanSupplier abortCheck) {
        // The interrupt flag is read without being cleared, so later checks still see it.
        return abortCheck.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    /**
     * Key for IN_FLIGHT; equality covers all three fields, so the same language for the same
     * directory in a newer epoch counts as a separate request.
     */
    private static final class TranslationRequest {

        private final Path dataDirectory;
        private final String language;
        private final long generation;

        private TranslationRequest(Path dataDirectory, String language, long generation) {
            this.dataDirectory = dataDirectory;
            this.language = language;
            this.generation = generation;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof TranslationRequest other)) {
                return false;
            }

            return generation == other.generation && Objects.equals(dataDirectory, other.dataDirectory) && Objects.equals(language, other.language);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataDirectory, language, generation);
        }
    }
}
