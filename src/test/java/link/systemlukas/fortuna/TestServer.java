package link.systemlukas.fortuna;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test harness: the stand-in server in a temporary run folder, with this build's plug-in loaded
 * from the test class path (plugin.yml and classes, as the server loads a jar) and enabled. Tests
 * drive it with the same console lines a user types.
 */
public final class TestServer implements AutoCloseable {

    /** How long a wait for storage may take: on a busy machine one SQLite commit can take seconds. */
    private static final long PATIENCE_MILLIS = 30_000;

    public final StandinServer server;
    /** The plug-in's data folder, plugins/Fortuna. */
    public final Path data;
    private final Path dir;
    private final boolean vault;
    private final boolean papi;

    private TestServer(Path dir, boolean vault, boolean papi) {
        this.dir = dir;
        this.vault = vault;
        this.papi = papi;
        this.data = dir.resolve("plugins/Fortuna");
        server = StandinServer.start(dir, vault, papi);
        server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        server.tick(2);
    }

    /** Vault and PlaceholderAPI present, the shipped config. */
    public static TestServer start(Path dir) {
        return start(dir, true, true, c -> {});
    }

    /**
     * {@code config} edits the shipped config.yml, which is written into the data folder before the
     * plug-in enables (saveDefaultConfig then leaves it alone).
     */
    public static TestServer start(Path dir, boolean vault, boolean papi, Consumer<YamlConfiguration> config) {
        Path file = dir.resolve("plugins/Fortuna/config.yml");
        if (!Files.exists(file)) {
            try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                config.accept(yaml);
                Files.createDirectories(file.getParent());
                Files.writeString(file, yaml.saveToString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TestServer(dir, vault, papi);
    }

    /** Stops this server and starts a new one on the same run folder. */
    public TestServer restart() {
        server.stop();
        return new TestServer(dir, vault, papi);
    }

    /** Runs one console line as typed and returns what was printed while it ran. */
    public String run(String line) {
        return server.console(line);
    }

    /**
     * Runs one console line, then ticks until the output since the line contains {@code expected}
     * (storage work finishes on other threads); returns that output. Fails the test when it never comes.
     */
    public String await(String line, String expected) {
        int mark = server.output().size();
        server.console(line);
        return awaitOutput(mark, expected);
    }

    /** Ticks until everything printed since the mark contains {@code expected}; returns it, else fails. */
    public String awaitOutput(int mark, String expected) {
        assertTrue(until(() -> since(mark).contains(expected)), () -> "never printed: " + expected
                + "\n" + since(mark));
        return since(mark);
    }

    public int mark() {
        return server.output().size();
    }

    public String since(int mark) {
        var all = server.output();
        return String.join("\n", all.subList(Math.min(mark, all.size()), all.size()));
    }

    /**
     * Ticks with a short pause, so storage threads can answer in between, until done. Gives up after
     * {@link #PATIENCE_MILLIS} of wall-clock time, not after a tick count that passes within a second.
     */
    public boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + PATIENCE_MILLIS;
        while (!server.runUntil(done, 1)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** Ticks n times with a short pause, so storage threads can answer in between. */
    public void ticks(int n) {
        server.runUntil(() -> false, n);
    }

    /** The first column of the first row of a query on the SQLite database, -1 without a row. */
    public long sql(String query) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("fortuna.db"));
             ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    /** Ticks until the query gives {@code expected}: storage work runs on other threads. */
    public void awaitSql(long expected, String query) throws Exception {
        until(() -> gives(expected, query));
        assertEquals(expected, sql(query));
    }

    /**
     * Waits on the clock, with no tick, until the query gives {@code expected}: a wait that has to
     * stay below a tick count lets the storage write commit before the next tick.
     */
    public void awaitSqlWithoutTicks(long expected, String query) throws Exception {
        long end = System.currentTimeMillis() + PATIENCE_MILLIS;
        while (!gives(expected, query) && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(expected, sql(query));
    }

    private boolean gives(long expected, String query) {
        try {
            return sql(query) == expected;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
