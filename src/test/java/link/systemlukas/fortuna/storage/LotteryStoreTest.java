/*
 * Runs LotteryStore against a fresh SQLite database per test. It checks that buying stops at the
 * per-player limit, that a refused buy adds nothing to the pool, and that a drawn round takes no
 * more tickets. It also checks that a payout can be claimed only once. Store calls return futures,
 * and each test joins them in order, so every step sees the last one's writes.
 */
package link.systemlukas.fortuna.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.logic.LotteryMath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lottery store's guards: the per-player limit and paying a win only once. */
class LotteryStoreTest {

    private static final UUID P = new UUID(0, 7);

    /**
     * A new temp directory per test means t.db always starts empty.
     */
    @TempDir
    Path dir;
    private Database db;
    private LotteryStore store;

    @BeforeEach
    void open() throws Exception {
        db = StorageFactory.create(new Settings.Storage(Settings.Storage.Type.SQLITE, "t.db",
                "", 0, "", "", "", "fortuna_", 1, false), dir, Logger.getLogger("test"));
        store = new LotteryStore(db);
    }

    @AfterEach
    void close() {
        // Closes the database after each test, before the temp directory is removed.
        db.close();
    }

    @Test
    void buyStaysWithinTheLimitAndBooksNothingPastIt() {
        // The draw time is a minute ahead and the starting pool is zero, so the pool reflects only
        // ticket payments.
        long id = store.currentOrCreate(Instant.now().plusSeconds(60), BigDecimal.ZERO).join().id();
        LotteryStore.Buy first = store.buy(id, P, 3, 5, new BigDecimal("3")).join();
        assertEquals(LotteryStore.BuyStatus.OK, first.status());
        assertEquals(3, first.ticketsNow());

        // 3 + 3 > 5: refused, and neither the tickets nor the pool share are kept.
        LotteryStore.Buy over = store.buy(id, P, 3, 5, new BigDecimal("3")).join();
        assertEquals(LotteryStore.BuyStatus.LIMIT, over.status());
        // A refused buy still reports the player's current count, which stays at 3.
        assertEquals(3, over.ticketsNow());
        LotteryStore.Round round = store.current().join().orElseThrow();
        assertEquals(0, new BigDecimal("3").compareTo(round.pool()));
        assertEquals(3, round.ticketsSold());

        // Exactly up to the limit is allowed.
        LotteryStore.Buy last = store.buy(id, P, 2, 5, new BigDecimal("2")).join();
        assertEquals(LotteryStore.BuyStatus.OK, last.status());
        assertEquals(5, last.ticketsNow());
        // Pool 3 + 2 = 5; again compareTo, so scale does not matter.
        assertEquals(0, new BigDecimal("5").compareTo(last.round().pool()));

        // Once drawn, the round takes no more tickets.
        store.draw(id, 1, (pool, tickets) -> new LotteryMath.Settlement(List.of(), pool),
                Instant.now().plusSeconds(120)).join();
        // The settlement pays no one and rolls the whole pool over, which is enough to close the
        // round.
        assertEquals(LotteryStore.BuyStatus.CLOSED, store.buy(id, P, 1, 5, BigDecimal.ONE).join().status());
    }

    @Test
    void aWinIsClaimedOnlyOnce() {
        // Starting pool 50 plus one ticket at 10 gives a pool of 60.
        long id = store.currentOrCreate(Instant.now().plusSeconds(60), new BigDecimal("50")).join().id();
        store.buy(id, P, 1, 5, BigDecimal.TEN).join();
        LotteryStore.DrawReport report = store.draw(id, 1, (pool, tickets) -> LotteryMath.settle(pool,
                        List.of(new LotteryMath.Tier("Jackpot", new BigDecimal("100"), 1)),
                        List.copyOf(tickets.keySet()), 4),
                Instant.now().plusSeconds(120)).join().orElseThrow();
        // One jackpot tier at 100 with a single ticket holder pays the whole 60 to P.
        assertEquals(0, new BigDecimal("60").compareTo(report.payouts().get(0).amount()));

        long payout = store.unclaimed(P).join().get(0).id();
        // The first claim returns true and the second false; afterwards no unclaimed payout
        // remains.
        assertTrue(store.claim(payout).join());
        assertFalse(store.claim(payout).join());
        assertTrue(store.unclaimed(P).join().isEmpty());
    }
}
