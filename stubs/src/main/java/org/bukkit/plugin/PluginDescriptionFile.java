// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml with SnakeYAML and answers each getter from the raw map.
 */
public final class PluginDescriptionFile {

    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        try {
            Map<String, Object> loaded = new Yaml().load(stream);
            // Only name and main are checked; Bukkit also rejects a missing version and a name
            // with disallowed characters.
            if (loaded == null || loaded.get("name") == null || loaded.get("main") == null) {
                throw new InvalidDescriptionException("plugin.yml needs name and main");
            }
            this.map = loaded;
        }
        catch (RuntimeException e) {
            throw new InvalidDescriptionException(e.getMessage());
        }
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.getOrDefault("version", ""));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    @SuppressWarnings("unchecked")
    public List<String> getDepend() {
        return (List<String>) map.getOrDefault("depend", List.of());
    }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() {
        return (List<String>) map.getOrDefault("softdepend", List.of());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands == null ? Collections.emptyMap() : (Map<String, Map<String, Object>>) commands;
    }

    /** The raw permissions section (name to its map of description/default/children), as the stand-in server reads it. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissionsMap() {
        Object permissions = map.get("permissions");
        return permissions == null ? Collections.emptyMap() : (Map<String, Map<String, Object>>) permissions;
    }
}
