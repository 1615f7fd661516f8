// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.plugin.locale;

import java.util.Map;

/** One client locale's translations by key. */
public record ClientLangData(Map<String, String> translations) {

    public String translate(String key) {
        return translations.get(key);
    }
}
