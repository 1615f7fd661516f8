// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.plugin.locale;

import java.util.Locale;
import java.util.Map;

/** One key's translations by locale. */
public record ServerLangData(Map<Locale, String> translations) {

    public String translate(Locale locale) {
        return translations.get(locale);
    }
}
