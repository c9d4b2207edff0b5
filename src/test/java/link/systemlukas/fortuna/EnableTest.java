package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J01 (enable, broken crates.yml, disable) and J32 (German messages, English fallback). */
class EnableTest {

    @TempDir Path dir;

    private static void noWarnings(String log) {
        assertFalse(log.contains("[Fortuna] WARNING") || log.contains("[Fortuna] SEVERE"), log);
    }

    @Test
    void enablesWithShippedFilesAndDisableFinishesOpenings() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            String log = t.since(0);
            assertTrue(log.contains("[Fortuna] INFO: Enabled: 3 crate(s), 0 placed, lottery on"), log);
            noWarnings(log);
            for (String f : List.of("config.yml", "crates.yml", "lang/messages_en.yml", "lang/messages_de.yml",
                    "fortuna.db", "fortuna.db-wal")) {
                assertTrue(Files.isRegularFile(t.data.resolve(f)), f);
            }
            // A roulette still spinning when the server stops is handed over and marked delivered.
            t.run("join Steve");
            t.run("op Steve");
            t.await("/crate give Steve mystic 1 virtual", "Gave");
            t.await("cmd Steve crate open mystic", "menu opened");
        }
        // Closing the database checkpoints SQLite's write-ahead file away.
        assertFalse(Files.exists(dir.resolve("plugins/Fortuna/fortuna.db-wal")));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Fortuna/fortuna.db"));
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT COUNT(*), COUNT(delivered_at) FROM fortuna_opens")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
    }

    @Test
    void brokenCratesFileDisablesWithEachError() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Fortuna"));
        Files.writeString(dir.resolve("plugins/Fortuna/crates.yml"), """
                crates:
                  Bad: {rewards: {a: {rarity: common, xp: 1}}}
                  empty:
                    rewards:
                      a: {rarity: mythic, xp: 1}
                """);
        try (TestServer t = TestServer.start(dir)) {
            String log = t.since(0);
            assertTrue(log.contains("crates.yml has 3 error(s), Fortuna cannot start:"), log);
            assertTrue(log.contains("  - crates.Bad: crate ids may only"), log);
            assertTrue(log.contains("  - crates.empty.rewards.a.rarity: unknown rarity 'mythic'"), log);
            assertTrue(log.contains("  - crates.empty.rewards: a crate needs at least one valid reward"), log);
            assertFalse(log.contains("Enabled:"), log);
            assertFalse(t.server.getPluginManager().isPluginEnabled("Fortuna"));
        }
    }

    @Test
    void germanMessagesFallBackToEnglishForAMissingKey() throws Exception {
        try (TestServer t = TestServer.start(dir, true, true, c -> c.set("language", "de"))) {
            noWarnings(t.since(0));
            t.run("join Steve");
            String out = t.await("cmd Steve crate list", "deine Schlüssel");
            assertTrue(out.contains("[Steve] chat: Kisten"), out);
        }
        // The German file without cmd.list-header: a warning, and the English header in its place.
        Path de = dir.resolve("plugins/Fortuna/lang/messages_de.yml");
        Files.writeString(de, Files.readString(de).replaceFirst("(?m)^  list-header:.*\\n", ""));
        try (TestServer t = TestServer.start(dir, true, true, c -> {})) {
            assertTrue(t.since(0).contains("[Fortuna] WARNING: lang/messages_de.yml: missing key 'cmd.list-header', using English text"),
                    t.since(0));
            t.run("join Steve");
            String out = t.await("cmd Steve crate list", "deine Schlüssel");
            assertTrue(out.contains("[Steve] chat: Crates"), out);
        }
    }
}
