package link.systemlukas.fortuna.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Message catalog. Everything player-facing lives in lang/messages_de.yml and
 * lang/messages_en.yml, both written to the data folder when missing and freely
 * editable. Missing keys fall back to bundled English text.
 * Formatting everywhere is MiniMessage, no legacy color codes.
 */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration active;
    private final YamlConfiguration fallback;

    private Messages(YamlConfiguration active, YamlConfiguration fallback) {
        this.active = active;
        this.fallback = fallback;
    }

    /** Seeds both bundled language files into the data folder, then loads the active one. */
    public static Messages load(JavaPlugin plugin, String language, Logger log) {
        // Both bundled languages are copied out, whichever one is configured, so either file can
        // be edited.
        for (String bundled : new String[]{"en", "de"}) {
            File target = new File(plugin.getDataFolder(), "lang/messages_" + bundled + ".yml");
            if (!target.exists()) {
                // With false, an existing file is kept, so edits survive restarts.
                plugin.saveResource("lang/messages_" + bundled + ".yml", false);
            }
        }
        // The fallback is always read from the jar, never from the data folder copy, so edits to
        // the English file never change fallback text.
        YamlConfiguration fallback = bundled(plugin, "en");
        File file = new File(plugin.getDataFolder(), "lang/messages_" + language + ".yml");
        // If the configured file is absent, the English fallback also serves as the active
        // catalog.
        YamlConfiguration active = fallback;
        if (file.exists()) {
            active = YamlConfiguration.loadConfiguration(file);
            for (String key : fallback.getKeys(true)) {
                // Only leaf keys are checked. Sections would report missing on their own whenever
                // a child is missing.
                if (!fallback.isConfigurationSection(key) && !active.contains(key)) {
                    log.warning("lang/messages_" + language + ".yml: missing key '" + key + "', using English text");
                }
            }
        } else {
            log.warning("Language file lang/messages_" + language + ".yml not found, using English");
        }
        return new Messages(active, fallback);
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String language) {
        try (Reader reader = new InputStreamReader(
                plugin.getResource("lang/messages_" + language + ".yml"), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("bundled language file missing: " + language, e);
        }
    }

    /** Raw MiniMessage text for a key, falling back to English, then to an error marker. */
    public String raw(String key) {
        String value = active.getString(key);
        if (value == null) {
            value = fallback.getString(key);
        }
        // An unknown key shows a visible marker in chat instead of throwing.
        return value != null ? value : "<red>[missing: " + key + "]</red>";
    }

    /** Raw MiniMessage lines of a list key. */
    public List<String> rawList(String key) {
        // A key present in the active file wins, even when its list is empty.
        List<String> list = active.contains(key) ? active.getStringList(key) : fallback.getStringList(key);
        return list != null ? list : List.of();
    }

    /** Chat message with the plugin prefix. */
    public Component chat(String key, TagResolver... resolvers) {
        // The prefix is joined before parsing, so a tag left open in the prefix also styles the
        // message.
        return MM.deserialize(raw("prefix") + raw(key), TagResolver.resolver(resolvers));
    }

    /** Chat message without the prefix. */
    public Component bare(String key, TagResolver... resolvers) {
        return MM.deserialize(raw(key), TagResolver.resolver(resolvers));
    }

    /** GUI text: MiniMessage, italic off unless set in the text, no prefix. */
    public Component plain(String key, TagResolver... resolvers) {
        return noItalic(MM.deserialize(raw(key), resolvers));
    }

    /** GUI lore: like {@link #plain(String, TagResolver...)} for a list of lines. */
    public List<Component> plainList(String key, TagResolver... resolvers) {
        List<Component> out = new ArrayList<>();
        for (String line : rawList(key)) {
            out.add(noItalic(MM.deserialize(line, resolvers)));
        }
        return out;
    }

    /** GUI text: MiniMessage with italic off unless set in the text. */
    public static Component parse(String text, TagResolver... resolvers) {
        return noItalic(MM.deserialize(text, resolvers));
    }

    /** Turns the italic decoration off unless explicitly set in the text. */
    public static Component noItalic(Component component) {
        // Item names and lore render italic by default. NOT_SET becomes FALSE, while an explicit
        // italic in the text is kept.
        return component.decoration(TextDecoration.ITALIC,
                component.decoration(TextDecoration.ITALIC) == TextDecoration.State.NOT_SET
                        ? TextDecoration.State.FALSE
                        : component.decoration(TextDecoration.ITALIC));
    }

    /** Plain text placeholder, inserted literally so user input can never become tags. */
    public static TagResolver text(String name, Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /**
     * The component is inserted as-is, without MiniMessage parsing.
     */
    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
