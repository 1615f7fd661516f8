// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.configuration;

public interface ConfigurationSection {

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    ConfigurationSection getConfigurationSection(String path);
}
