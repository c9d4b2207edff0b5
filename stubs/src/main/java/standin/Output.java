// Stand-in server: the one sink every printed line goes through (captured always, echoed by Main).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Collects printed lines so tests can assert on them; Main also echoes each line to stdout. */
final class Output {
    private final List<String> lines = new ArrayList<>();
    private final Map<String, List<String>> perPlayer = new ConcurrentHashMap<>();
    private volatile Consumer<String> echo = line -> { };

    void echo(Consumer<String> echo) {
        this.echo = echo;
    }

    /** Prints one line, or one line per text line when the text spans several. */
    void print(String prefix, String text) {
        for (String part : text.split("\n", -1)) {
            String line = prefix + part;
            synchronized (lines) {
                lines.add(line);
            }
            echo.accept(line);
        }
    }

    /** A line a player is sent, also kept in that player's own list. */
    void toPlayer(String player, String text) {
        List<String> own = perPlayer.computeIfAbsent(player, k -> new ArrayList<>());
        for (String part : text.split("\n", -1)) {
            String line = "[" + player + "] " + part;
            synchronized (lines) {
                lines.add(line);
                own.add(line);
            }
            echo.accept(line);
        }
    }

    /** A line of a block addressed to a player, printed as given (e.g. indented menu slots). */
    void toPlayerRaw(String player, String line) {
        List<String> own = perPlayer.computeIfAbsent(player, k -> new ArrayList<>());
        synchronized (lines) {
            lines.add(line);
            own.add(line);
        }
        echo.accept(line);
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> since(int mark) {
        synchronized (lines) {
            return List.copyOf(lines.subList(mark, lines.size()));
        }
    }

    List<String> all() {
        return since(0);
    }

    List<String> of(String player) {
        synchronized (lines) {
            return List.copyOf(perPlayer.getOrDefault(player, List.of()));
        }
    }

    /**
     * Item and block names reach a client as translation keys, which it shows in its language; the
     * console shows them as English-like names ("item.minecraft.gold_ingot" as "Gold Ingot").
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .mapper(TranslatableComponent.class, Output::translate).build())
            .build();

    static String plain(Component c) {
        return c == null ? "" : PLAIN.serialize(c);
    }

    private static String translate(TranslatableComponent c) {
        String key = c.key();
        String name = null;
        for (String prefix : List.of("item.minecraft.", "block.minecraft.")) {
            if (key.startsWith(prefix)) name = key.substring(prefix.length());
        }
        // Other keys (and sub-keys such as potion effects) are shown as the key itself.
        if (name == null || name.contains(".")) return c.fallback() != null ? c.fallback() : key;
        StringBuilder b = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }
}
