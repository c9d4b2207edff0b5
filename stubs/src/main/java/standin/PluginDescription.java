// Stand-in server: what a plug-in's plugin.yml declares (name, version, main, commands, permissions).
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

/** Parsed plugin.yml; only the keys the server acts on are read. */
public record PluginDescription(String name, String version, String main, List<String> depend, List<String> softDepend,
                         Map<String, CommandDecl> commands, Map<String, PermissionDecl> permissions)
        implements PluginMeta {

    public record CommandDecl(String name, List<String> aliases, String usage) {
    }

    /** {@code defaultValue} is one of true, false, op, not op; children map node to value. */
    public record PermissionDecl(String node, String defaultValue, Map<String, Boolean> children) {
    }

    static PluginDescription parse(InputStream in) {
        Map<?, ?> root = new Yaml().load(in);
        if (root == null) throw new IllegalArgumentException("plugin.yml is empty");
        // The name is kept exactly as written; Bukkit instead rejects names with characters other
        // than letters, digits, space, underscore, dot and hyphen, and turns spaces into
        // underscores.
        String name = required(root, "name");
        String main = required(root, "main");
        // A missing version gives an empty string here, whereas Bukkit rejects a plugin.yml that
        // has no version.
        String version = root.get("version") == null ? "" : String.valueOf(root.get("version"));

        Map<String, CommandDecl> commands = new LinkedHashMap<>();
        if (root.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<?, ?> body = v instanceof Map<?, ?> m ? m : Map.of();
                String usage = body.get("usage") == null ? "" : String.valueOf(body.get("usage"));
                commands.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                        new CommandDecl(String.valueOf(k), strings(body.get("aliases")), usage));
            });
        }

        Map<String, PermissionDecl> permissions = new LinkedHashMap<>();
        if (root.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Map<?, ?> body = v instanceof Map<?, ?> m ? m : Map.of();
                // Absent default means op, as declared permissions default to ops.
                String def = body.get("default") == null ? "op"
                        : String.valueOf(body.get("default")).toLowerCase(Locale.ROOT).replace('_', ' ');
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object ch = body.get("children");
                if (ch instanceof Map<?, ?> m) {
                    m.forEach((ck, cv) -> children.put(String.valueOf(ck).toLowerCase(Locale.ROOT),
                            !"false".equalsIgnoreCase(String.valueOf(cv))));
                } else {
                    strings(ch).forEach(c -> children.put(c.toLowerCase(Locale.ROOT), true));
                }
                String node = String.valueOf(k).toLowerCase(Locale.ROOT);
                permissions.put(node, new PermissionDecl(node, def, children));
            });
        }
        return new PluginDescription(name, version, main, strings(root.get("depend")),
                strings(root.get("softdepend")), commands, permissions);
    }

    private static String required(Map<?, ?> root, String key) {
        Object v = root.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml lacks '" + key + "'");
        return String.valueOf(v);
    }

    /** A YAML value given as a list or a single string. */
    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        else if (v != null) out.add(String.valueOf(v));
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
