// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection API (the real Paper API is not served here).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a YAML tree addressed by dotted paths ("a.b.c" walks into sub-sections). Keys keep
 * the order they were read or set in. Getters without a default argument fall back to the
 * owning configuration's defaults; getters with one return that argument when the path is unset.
 */
public interface ConfigurationSection {

    /** The value at the path (a sub-section, list, scalar), falling back to the defaults; null when unset. */
    Object get(String path);

    /** The keys of this section in order; with deep also every nested key as a dotted path below this section. */
    Set<String> getKeys(boolean deep);

    /** Key to value; sub-sections come back as ConfigurationSection, not as Map. With deep also nested paths. */
    Map<String, Object> getValues(boolean deep);

    /** The full dotted path of this section from the root; "" for the root. */
    String getCurrentPath();

    boolean contains(String path);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Any scalar as text (numbers too, via toString); null when unset. */
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** The scalar entries of a list as text; empty when the path holds no list. */
    List<String> getStringList(String path);

    /** The map entries of a list (other entries are skipped); empty when the path holds no list. */
    List<Map<?, ?>> getMapList(String path);

    /**
     * Sets a value, creating the sections along the path; null removes it. A Map value becomes a
     * sub-section, as it would after a save and reload.
     */
    void set(String path, Object value);
}
