// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends MemorySection {

    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        // A non-map top level loads empty; Bukkit throws InvalidConfigurationException.
        load(loaded instanceof Map<?, ?> values ? values : Map.of());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath()));
        }
        catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
