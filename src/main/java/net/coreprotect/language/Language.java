package net.coreprotect.language;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the text shown for each phrase and the user phrase it came from (language.yml, or the
 * English default). A translation changes only the shown text.
 */
public final class Language {

    private static final Map<Phrase, String> PHRASES = new ConcurrentHashMap<>();
    private static final Map<Phrase, String> USER_PHRASES = new ConcurrentHashMap<>();

    private Language() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Resets every phrase and user phrase to its English default.
     */
    public static void loadPhrases() {
        for (Phrase phrase : Phrase.values()) {
            PHRASES.put(phrase, phrase.defaultText());
            USER_PHRASES.put(phrase, phrase.defaultText());
        }
    }

    public static void setUserPhrase(Phrase phrase, String value) {
        USER_PHRASES.put(phrase, value);
        PHRASES.put(phrase, value);
    }

    public static void setTranslatedPhrase(Phrase phrase, String value) {
        PHRASES.put(phrase, value);
    }

    static String getPhrase(Phrase phrase) {
        return PHRASES.getOrDefault(phrase, phrase.defaultText());
    }

    static String getUserPhrase(Phrase phrase) {
        return USER_PHRASES.getOrDefault(phrase, phrase.defaultText());
    }
}
