// Stand-in server: who holds which permission node (ops, explicit grants, plugin.yml defaults and children).
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kept by player id, so ops and grants survive a rejoin during the run. An op holds every node.
 * Otherwise the declared defaults apply first, then explicit grants (console {@code perm} or the
 * Vault permission stand-in) override them; granting a node also grants its children.
 */
final class Permissions {
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, PluginDescription.PermissionDecl> declared = new ConcurrentHashMap<>();

    void declare(PluginDescription meta) {
        declared.putAll(meta.permissions());
    }

    void op(UUID id) {
        ops.add(id);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void grant(UUID id, String node) {
        // "-node" denies the node (as a permissions plug-in can); a later grant of the other form replaces it.
        String n = node.toLowerCase(Locale.ROOT);
        Set<String> held = grants.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        held.remove(n.startsWith("-") ? n.substring(1) : "-" + n);
        held.add(n);
    }

    boolean has(UUID id, String node) {
        if (isOp(id)) return true;
        String n = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = new HashMap<>();
        boolean op = false;
        for (PluginDescription.PermissionDecl d : declared.values()) {
            boolean on = switch (d.defaultValue()) {
                case "true" -> true;
                case "op" -> op;
                case "not op", "notop", "!op" -> !op;
                default -> false;
            };
            if (on) apply(d.node(), true, effective, 0);
        }
        for (String g : grants.getOrDefault(id, Set.of())) apply(g.replaceFirst("^-", ""), !g.startsWith("-"), effective, 0);
        // An undeclared node defaults to op only, and this player is no op.
        return effective.getOrDefault(n, false);
    }

    /** Sets the node, then its children: a child keeps its declared value under a granted parent. */
    private void apply(String node, boolean value, Map<String, Boolean> effective, int depth) {
        effective.put(node, value);
        PluginDescription.PermissionDecl d = declared.get(node);
        // Depth guards against a plugin.yml whose children refer back to their parent.
        if (d == null || depth > 16) return;
        d.children().forEach((child, childValue) -> apply(child, value == childValue, effective, depth + 1));
    }
}
