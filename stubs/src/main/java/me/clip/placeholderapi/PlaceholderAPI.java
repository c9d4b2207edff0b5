// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI API (the real PlaceholderAPI is not served here).
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * The registry of expansions and the placeholder replacer. Identifiers are matched ignoring case.
 * Thread-safe, as other plug-ins resolve placeholders from any thread.
 */
public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * Replaces each %identifier_params% whose expansion is registered and answers non-null.
     * Anything else, including a lone '%', stays as typed.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('%', i);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) {
                out.append(text, i, text.length());
                break;
            }
            String replaced = resolve(player, text.substring(start + 1, end));
            if (replaced == null) {
                // Keep the first '%' and retry from the second: it may open a real placeholder.
                out.append(text, i, end);
                i = end;
            } else {
                out.append(text, i, start).append(replaced);
                i = end + 1;
            }
        }
        return out.toString();
    }

    /** The answer for "identifier_params", or null when no registered expansion answers it. */
    private static String resolve(OfflinePlayer player, String inner) {
        int underscore = inner.indexOf('_');
        String identifier = underscore < 0 ? inner : inner.substring(0, underscore);
        PlaceholderExpansion expansion = EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
        if (expansion == null) return null;
        return expansion.onRequest(player, underscore < 0 ? "" : inner.substring(underscore + 1));
    }

    /** Used by PlaceholderExpansion#register. */
    public static boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Used by PlaceholderExpansion#unregister; only the expansion holding the identifier can release it. */
    public static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }
}
