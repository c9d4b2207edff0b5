/*
 * Checks the plug-in's life cycle on a TestServer. It covers enabling with the shipped files and
 * finishing running openings when the server stops. It also covers refusing to enable on an
 * invalid crates.yml with every error logged, and choosing a message language with English as the
 * fallback. After a stop, the SQLite database is opened directly over JDBC to check the stored
 * openings. A second start on the same directory then checks that nothing is delivered again.
 */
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

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J01 (enable, broken crates.yml, disable) and J32 (German messages, English fallback). */
class EnableTest {

    @TempDir Path dir;

    /**
     * Fails on any WARNING or SEVERE line logged by Fortuna.
     */
    private static void noWarnings(String log) {
        assertFalse(log.contains("[Fortuna] WARNING") || log.contains("[Fortuna] SEVERE"), log);
    }

    @Test
    void enablesWithShippedFilesAndDisableFinishesOpenings() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            String log = t.since(0);
            // The shipped crates.yml defines 3 crates, and nothing is placed on a fresh start.
            assertTrue(log.contains("[Fortuna] INFO: Enabled: 3 crate(s), 0 placed, lottery on"), log);
            noWarnings(log);
            // The database's write-ahead file exists only while the database is open. The later
            // check that it is gone shows it was closed cleanly.
            for (String f : List.of("config.yml", "crates.yml", "lang/messages_en.yml", "lang/messages_de.yml",
                    "fortuna.db", "fortuna.db-wal")) {
                assertTrue(Files.isRegularFile(t.data.resolve(f)), f);
            }
            // Openings still running at stop: a roulette, and a wheel on a placed crate.
            t.run("op Admin");
            t.run("join Admin");
            t.run("look Admin 0 63 2");
            t.await("cmd Admin crate place legend", "Placed");
            // The crate's entities are collected before the stop, so the test can check afterwards
            // that all of them were removed.
            List<Entity> crateParts = t.server.entitiesNear(0, 64, 2, 3).stream()
                    .filter(e -> !(e instanceof Player)).toList();
            t.run("join Steve");
            t.run("op Steve");
            t.run("join Alex");
            t.await("/crate give Steve mystic 1 virtual", "Gave");
            t.await("/crate give Alex legend 1 virtual", "Gave");
            t.await("cmd Steve crate open mystic", "menu opened");
            t.run("look Alex 0 64 2");
            // Without coordinates, the click goes to the block Alex is looking at, which is the
            // placed legend crate.
            t.run("rclick Alex");
            // Steve's roulette runs on: no tick passes until Alex's roll is stored.
            t.awaitSqlWithoutTicks(2, "SELECT COUNT(*) FROM fortuna_opens");
            t.ticks(5);
            int mark = t.mark();
            t.server.stop();
            // The plug-in's disable finishes both while the players are still online.
            String stop = t.since(mark);
            // Only the text between the start of the disable and the first quit message is kept,
            // so the wins must be sent while both players are still online.
            String disable = stop.substring(stop.indexOf("Disabling Fortuna"), stop.indexOf("Steve left the game"));
            assertTrue(disable.contains("[Steve] chat: [Fortuna] You won"), stop);
            assertTrue(disable.contains("[Alex] chat: [Fortuna] You won"), stop);
            assertFalse(crateParts.isEmpty());
            assertTrue(crateParts.stream().noneMatch(Entity::isValid));
        }
        // Closing the database checkpoints SQLite's write-ahead file away.
        assertFalse(Files.exists(dir.resolve("plugins/Fortuna/fortuna.db-wal")));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Fortuna/fortuna.db"));
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT COUNT(*), COUNT(delivered_at) FROM fortuna_opens")) {
            rs.next();
            // Both openings were stored and both have a delivery time.
            assertEquals(2, rs.getInt(1));
            assertEquals(2, rs.getInt(2));
        }
        // Nothing is delivered again on the next join.
        try (TestServer t = TestServer.start(dir)) {
            int mark = t.mark();
            t.run("join Steve");
            t.run("join Alex");
            t.ticks(40);
            // No Fortuna output on rejoin means neither player had anything pending.
            assertFalse(t.since(mark).contains("[Fortuna]"), t.since(mark));
        }
    }

    @Test
    void brokenCratesFileDisablesWithEachError() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Fortuna"));
        // Two crates produce three errors: Bad fails the id rule, and empty has its only reward's
        // rarity rejected, which also leaves it with no valid reward.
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
            // With these errors, Fortuna never logs its enabled line and stays disabled.
            assertFalse(t.server.getPluginManager().isPluginEnabled("Fortuna"));
        }
    }

    @Test
    void germanMessagesFallBackToEnglishForAMissingKey() throws Exception {
        try (TestServer t = TestServer.start(dir, true, true, c -> c.set("language", "de"))) {
            noWarnings(t.since(0));
            t.run("join Steve");
            String out = t.await("cmd Steve crate list", "deine Schlüssel");
            // The German header is shown.
            assertTrue(out.contains("[Steve] chat: Kisten"), out);
        }
        // The German file without cmd.list-header: a warning, and the English header in its place.
        Path de = dir.resolve("plugins/Fortuna/lang/messages_de.yml");
        // The multiline regex removes the two-space-indented list-header line, the key the warning
        // names as cmd.list-header.
        Files.writeString(de, Files.readString(de).replaceFirst("(?m)^  list-header:.*\\n", ""));
        // The empty customiser leaves config.yml as the first run left it, still set to German, as
        // the German reply below confirms.
        try (TestServer t = TestServer.start(dir, true, true, c -> {})) {
            assertTrue(t.since(0).contains("[Fortuna] WARNING: lang/messages_de.yml: missing key 'cmd.list-header', using English text"),
                    t.since(0));
            t.run("join Steve");
            String out = t.await("cmd Steve crate list", "deine Schlüssel");
            // The header falls back to English, while the rest of the reply stays German.
            assertTrue(out.contains("[Steve] chat: Crates"), out);
        }
    }
}
