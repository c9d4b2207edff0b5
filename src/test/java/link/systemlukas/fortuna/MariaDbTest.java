/*
 * Runs the storage-backed features against a live MariaDB, once through a full server and once
 * straight against the store classes. Each test's tables share one database under their own
 * prefix, mt_ or ml_, and cleanSchema drops those tables before every test so counts start from
 * zero. Connection details come from environment variables with local defaults, and the raw JDBC
 * helpers read rows back after the server has stopped. The first test checks that data outlives a
 * restart; the second fires parallel writes and checks that the per-player limits still hold.
 */
package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.storage.Database;
import link.systemlukas.fortuna.storage.KeyStore;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.storage.StorageFactory;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J33: storage.type mariadb against a real server. Where to find it comes from FORTUNA_DB_HOST,
 * FORTUNA_DB_PORT, FORTUNA_DB_NAME, FORTUNA_DB_USER and FORTUNA_DB_PASSWORD (defaults: this
 * machine as .ci/run sets it up). Without a server the tests are skipped, except under CI (CI set),
 * where they fail.
 */
class MariaDbTest {

    /**
     * Each setting falls back to its default when the variable is unset or blank.
     */
    static final String HOST = env("FORTUNA_DB_HOST", "127.0.0.1");
    static final int PORT = Integer.parseInt(env("FORTUNA_DB_PORT", "3306"));
    static final String NAME = env("FORTUNA_DB_NAME", "fortuna_test");
    static final String USER = env("FORTUNA_DB_USER", "fortuna");
    static final String PASSWORD = env("FORTUNA_DB_PASSWORD", "fortuna");

    @TempDir Path dir;

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? def : v;
    }

    /**
     * A new JDBC connection per call, to the same database the plug-in is configured for.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
    }

    /** Skips (or fails under CI) without a server, and drops what an earlier run left. */
    @BeforeEach
    void cleanSchema() throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = DATABASE() AND (table_name LIKE 'mt\\_%' OR table_name LIKE 'ml\\_%')")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String t : tables) st.execute("DROP TABLE " + t);
        } catch (SQLException e) {
            // Any value of CI turns a missing server into a failure; otherwise the test is
            // skipped.
            if (System.getenv("CI") != null) fail("no MariaDB at " + HOST + ":" + PORT + "/" + NAME + ": " + e.getMessage());
            Assumptions.abort("no MariaDB at " + HOST + ":" + PORT + ": " + e.getMessage());
        }
    }

    private static void storage(YamlConfiguration c, String prefix) {
        c.set("storage.type", "mariadb");
        c.set("storage.host", HOST);
        c.set("storage.port", PORT);
        c.set("storage.database", NAME);
        c.set("storage.username", USER);
        c.set("storage.password", PASSWORD);
        // The prefix keeps each test's tables apart, and it is what cleanSchema matches on.
        c.set("storage.table-prefix", prefix);
    }

    private static long count(String sql) throws SQLException {
        // Reads the first column of the first row; the queries used here always return a row.
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void storeBackedJobsRunOnMariaDb() throws Exception {
        TestServer t = TestServer.start(dir, true, true, c -> {
            storage(c, "mt_");
            c.set("keys.open-cooldown-ms", 0);
            c.set("lottery.ceremony.enabled", false);
        });
        try {
            String log = t.since(0);
            // On the first start the schema is migrated; after the restart below the same log must
            // show no migration at all.
            assertTrue(log.contains("Applying storage migration 2") && log.contains("Storage ready (mysql, schema v2)")
                    && log.contains("Enabled: 3 crate(s), 0 placed, lottery on"), log);
            assertFalse(log.contains("[Fortuna] WARNING") || log.contains("[Fortuna] SEVERE"), log);
            t.run("join Steve");
            t.run("op Steve");
            t.run("balance Steve 1000");
            t.run("look Steve 0 63 2");
            t.await("cmd Steve crate place daily", "Placed");

            // A physical key opens once; a copy of the spent key is refused.
            t.await("/crate give Steve daily 1 physical", "Gave");
            // The clone taken before the open copies the physical key, so the second click below
            // presents a key that has already been spent.
            ItemStack copy = t.server.getOnline("Steve").getInventory().getItemInMainHand().clone();
            t.await("rclick Steve 0 64 2", "You won");
            t.server.getOnline("Steve").getInventory().setItemInMainHand(copy);
            t.await("rclick Steve 0 64 2", "already used");

            t.await("/crate give Steve daily 3 virtual", "Gave");
            t.await("/crate take Steve daily 1", "Took");
            t.await("rclick Steve 0 64 2", "You won");
            t.await("cmd Steve lottery buy 3", "Bought");
            // Three tickets from the one player, so the draw awards round 1 to them.
            t.await("/lottery draw", "round #1");
            String audit = t.await("/crate audit 20", "CRATE_PLACE");
            for (String a : List.of("CRATE_PLACE", "KEY_ISSUE", "KEY_REJECTED", "KEY_ADD", "KEY_TAKE", "OPEN", "TICKET_BUY", "LOTTERY_DRAW")) {
                assertTrue(audit.contains(" " + a + " "), a + " missing in " + audit);
            }

            // t is reassigned, so the finally block closes the restarted server, not the one that
            // was already stopped.
            t = t.restart();
            log = t.since(0);
            assertTrue(log.contains("Storage ready (mysql, schema v2)") && !log.contains("Applying storage migration")
                    && log.contains("Enabled: 3 crate(s), 1 placed, lottery on"), log);
            t.run("join Steve");
            t.ticks(20);
            assertTrue(t.run("papi Steve %fortuna_keys_daily% %fortuna_opens_daily% %fortuna_lottery_round% %fortuna_lottery_last_winner%")
                    .contains("Resolved: 1 2 2 Steve"));
        } finally {
            t.close();
        }
        // These counts run after close, straight against the tables the server wrote.
        assertEquals(2, count("SELECT COUNT(delivered_at) FROM mt_opens"));
        assertEquals(1, count("SELECT COUNT(*) FROM mt_physical_keys WHERE used_at IS NOT NULL"));
        // count returns the first row's amount, the payout from round 1's $300.00 pool.
        assertEquals(2100000, count("SELECT amount FROM mt_lottery_payouts"));
    }

    @Test
    void limitGuardedWritesHoldUnderConcurrentConnections() throws Exception {
        Database db = StorageFactory.create(new Settings.Storage(Settings.Storage.Type.MYSQL, "", HOST, PORT, NAME,
                USER, PASSWORD, "ml_", 6, false), dir, Logger.getAnonymousLogger());
        try {
            LotteryStore lottery = new LotteryStore(db);
            LotteryStore.Round round = lottery.currentOrCreate(Instant.now().plusSeconds(3600), BigDecimal.ZERO).join();
            UUID p = UUID.randomUUID();
            // Eight buys of 2 against a limit of 5: exactly two pass, and only they reach the pool.
            List<CompletableFuture<LotteryStore.Buy>> buys = IntStream.range(0, 8)
                    .mapToObj(i -> lottery.buy(round.id(), p, 2, 5, BigDecimal.TEN)).toList();
            assertEquals(2, buys.stream().map(CompletableFuture::join)
                    .filter(b -> b.status() == LotteryStore.BuyStatus.OK).count());
            LotteryStore.Round now = lottery.current().join().orElseThrow();
            assertEquals(4, lottery.tickets(round.id(), p).join());
            assertEquals(4, now.ticketsSold());
            // Four tickets at 10 each make a pool of 20; compareTo ignores scale, unlike equals.
            assertEquals(0, BigDecimal.valueOf(20).compareTo(now.pool()));

            // Six takes of 1 from a balance of 3: three pass, the balance never goes below 0.
            KeyStore keys = new KeyStore(db);
            keys.addVirtual(p, "daily", 3, "test").join();
            List<CompletableFuture<Long>> takes = IntStream.range(0, 6)
                    .mapToObj(i -> keys.takeVirtual(p, "daily", 1, "test")).toList();
            // A take that fails returns a negative number, so the non-negative results count the
            // successes.
            assertEquals(3, takes.stream().map(CompletableFuture::join).filter(b -> b >= 0).count());
            assertEquals(0L, keys.balances(p).join().get("daily"));
        } finally {
            db.close();
        }
    }
}
