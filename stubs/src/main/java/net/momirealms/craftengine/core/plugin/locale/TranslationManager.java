// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.plugin.locale;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TranslationManager {

    private static final TranslationManager INSTANCE = new TranslationManager();

    private final Map<String, ClientLangData> clientLangData = new ConcurrentHashMap<>();
    private final Map<String, ServerLangData> serverLangData = new ConcurrentHashMap<>();

    private TranslationManager() {
    }

    public static TranslationManager instance() {
        return INSTANCE;
    }

    /** Client translations by client locale, such as "zh_cn". */
    public Map<String, ClientLangData> clientLangData() {
        return clientLangData;
    }

    /** Server translations by translation key. */
    public Map<String, ServerLangData> serverLangData() {
        return serverLangData;
    }

    /** The server translation of the key in the locale, or the key itself when there is none. */
    public String plainTranslation(String key, Locale locale) {
        ServerLangData data = serverLangData.get(key);
        String text = data == null ? null : data.translate(locale);
        return text == null ? key : text;
    }
}
