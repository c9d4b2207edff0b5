// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration API (the real Paper API is not served here).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A configuration tree that can be written to text. The tree itself is a {@link Section}; this
 * class is its root and delegates every path operation to it, so a sub-section and the file
 * behave alike.
 */
public abstract class FileConfiguration implements ConfigurationSection {

    private final Section root = new Section(this, "");
    private ConfigurationSection defaults;

    protected FileConfiguration() {
    }

    /** Values the getters without a default argument fall back to (e.g. the bundled config.yml). */
    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted here and turns the fallback off, whereas Bukkit's setDefaults rejects
        // null with IllegalArgumentException.
        this.defaults = defaults;
    }

    /** The tree as text in this configuration's format. */
    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces the whole tree with the given nested maps (as read from a file). */
    void replaceContents(Map<?, ?> values) {
        root.values.clear();
        root.fill(values);
    }

    /** The tree as nested LinkedHashMaps, for writing. */
    Map<String, Object> toPlainMap() {
        return root.toPlainMap();
    }

    @Override public Object get(String path) { return root.get(path); }
    @Override public Set<String> getKeys(boolean deep) { return root.getKeys(deep); }
    @Override public Map<String, Object> getValues(boolean deep) { return root.getValues(deep); }
    @Override public String getCurrentPath() { return root.getCurrentPath(); }
    @Override public boolean contains(String path) { return root.contains(path); }
    @Override public boolean isList(String path) { return root.isList(path); }
    @Override public boolean isConfigurationSection(String path) { return root.isConfigurationSection(path); }
    @Override public ConfigurationSection getConfigurationSection(String path) { return root.getConfigurationSection(path); }
    @Override public String getString(String path) { return root.getString(path); }
    @Override public String getString(String path, String def) { return root.getString(path, def); }
    @Override public int getInt(String path) { return root.getInt(path); }
    @Override public int getInt(String path, int def) { return root.getInt(path, def); }
    @Override public long getLong(String path, long def) { return root.getLong(path, def); }
    @Override public double getDouble(String path, double def) { return root.getDouble(path, def); }
    @Override public boolean getBoolean(String path, boolean def) { return root.getBoolean(path, def); }
    @Override public List<String> getStringList(String path) { return root.getStringList(path); }
    @Override public List<Map<?, ?>> getMapList(String path) { return root.getMapList(path); }
    @Override public void set(String path, Object value) { root.set(path, value); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + root.values;
    }

    /** One section of the tree. Values are scalars, lists (kept as given) or nested sections. */
    private static final class Section implements ConfigurationSection {
        private final FileConfiguration owner;
        private final String path;
        private final Map<String, Object> values = new LinkedHashMap<>();

        Section(FileConfiguration owner, String path) {
            this.owner = owner;
            this.path = path;
        }

        private String childPath(String key) {
            return path.isEmpty() ? key : path + "." + key;
        }

        /** The value set in this tree only, walking dotted paths; null when unset. */
        private Object own(String p) {
            int dot = p.indexOf('.');
            if (dot < 0) return values.get(p);
            return values.get(p.substring(0, dot)) instanceof Section s ? s.own(p.substring(dot + 1)) : null;
        }

        @Override
        public Object get(String p) {
            // An empty path gives null here, or whatever the defaults hold at this section's own
            // path, whereas Bukkit's get returns the section itself for an empty path.
            Object v = own(p);
            if (v == null && owner.defaults != null) v = owner.defaults.get(childPath(p));
            return v;
        }

        @Override
        public Set<String> getKeys(boolean deep) {
            Set<String> out = new LinkedHashSet<>();
            values.forEach((k, v) -> {
                out.add(k);
                if (deep && v instanceof Section s) s.getKeys(true).forEach(c -> out.add(k + "." + c));
            });
            return out;
        }

        @Override
        public Map<String, Object> getValues(boolean deep) {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((k, v) -> {
                out.put(k, v);
                if (deep && v instanceof Section s) s.getValues(true).forEach((c, cv) -> out.put(k + "." + c, cv));
            });
            return out;
        }

        @Override
        public String getCurrentPath() {
            return path;
        }

        @Override
        public boolean contains(String p) {
            return get(p) != null;
        }

        @Override
        public boolean isList(String p) {
            return get(p) instanceof List;
        }

        @Override
        public boolean isConfigurationSection(String p) {
            return get(p) instanceof ConfigurationSection;
        }

        @Override
        public ConfigurationSection getConfigurationSection(String p) {
            return get(p) instanceof ConfigurationSection s ? s : null;
        }

        @Override
        public String getString(String p) {
            Object v = get(p);
            return v == null ? null : v.toString();
        }

        @Override
        public String getString(String p, String def) {
            Object v = own(p);
            return v == null ? def : v.toString();
        }

        @Override
        public int getInt(String p) {
            return get(p) instanceof Number n ? n.intValue() : 0;
        }

        @Override
        public int getInt(String p, int def) {
            return own(p) instanceof Number n ? n.intValue() : def;
        }

        @Override
        public long getLong(String p, long def) {
            return own(p) instanceof Number n ? n.longValue() : def;
        }

        @Override
        public double getDouble(String p, double def) {
            return own(p) instanceof Number n ? n.doubleValue() : def;
        }

        @Override
        public boolean getBoolean(String p, boolean def) {
            return own(p) instanceof Boolean b ? b : def;
        }

        @Override
        public List<String> getStringList(String p) {
            List<String> out = new ArrayList<>();
            if (get(p) instanceof List<?> list) {
                for (Object o : list) {
                    // Only scalars have a sensible text form; nested maps or lists are skipped.
                    if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                        out.add(String.valueOf(o));
                    }
                }
            }
            return out;
        }

        @Override
        public List<Map<?, ?>> getMapList(String p) {
            List<Map<?, ?>> out = new ArrayList<>();
            if (get(p) instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m) out.add(m);
                }
            }
            return out;
        }

        @Override
        public void set(String p, Object value) {
            int dot = p.indexOf('.');
            if (dot >= 0) {
                String key = p.substring(0, dot);
                Section child;
                if (values.get(key) instanceof Section s) {
                    child = s;
                } else {
                    if (value == null) return; // nothing to remove below a missing section
                    // A scalar in the way is replaced by the section the path needs.
                    child = new Section(owner, childPath(key));
                    values.put(key, child);
                }
                child.set(p.substring(dot + 1), value);
                return;
            }
            if (value == null) {
                values.remove(p);
            } else if (value instanceof Map<?, ?> m) {
                Section child = new Section(owner, childPath(p));
                child.fill(m);
                values.put(p, child);
            } else if (value instanceof Section s) {
                // Copied rather than shared, so the child's path is right and the trees stay apart.
                Section child = new Section(owner, childPath(p));
                child.fill(s.toPlainMap());
                values.put(p, child);
            } else {
                values.put(p, value);
            }
        }

        /** Adds the entries of a nested map; nested maps become sections, lists are kept as they are. */
        void fill(Map<?, ?> map) {
            map.forEach((k, v) -> {
                String key = String.valueOf(k);
                if (v instanceof Map<?, ?> m) {
                    Section child = new Section(owner, childPath(key));
                    child.fill(m);
                    values.put(key, child);
                } else if (v != null) {
                    values.put(key, v);
                }
            });
        }

        Map<String, Object> toPlainMap() {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((k, v) -> out.put(k, v instanceof Section s ? s.toPlainMap() : v));
            return out;
        }

        @Override
        public String toString() {
            return "ConfigurationSection[path='" + path + "', " + values + "]";
        }
    }
}
