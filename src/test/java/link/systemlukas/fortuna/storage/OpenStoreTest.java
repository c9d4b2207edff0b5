/*
 * Runs OpenStore.open against SQLite. A key is checked first, either a virtual balance (null
 * physical key) or an issued physical key UUID for the same crate. Only after it passes does the
 * roll callback run. An accepted open writes the open row, the pity misses and an OPEN audit row,
 * and spends the key. A refused one writes nothing and never rolls. When the roll throws, join
 * raises CompletionException and the key is restored. rows() reduces the tables to one comparable
 * string, and rolledWith records the misses each roll saw.
 */
package link.systemlukas.fortuna.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import link.systemlukas.fortuna.config.Settings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The write-ahead open: a refused key changes no row, an accepted one writes all of them at once. */
class OpenStoreTest {

    private static final UUID P = new UUID(0, 5);

    @TempDir
    Path dir;
    private Database db;
    private OpenStore opens;
    private KeyStore keys;
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private final List<Integer> rolledWith = new ArrayList<>();

    @BeforeEach
    void open() throws Exception {
        db = StorageFactory.create(new Settings.Storage(Settings.Storage.Type.SQLITE, "t.db",
                "", 0, "", "", "", "fortuna_", 1, false), dir, Logger.getLogger("test"));
        opens = new OpenStore(db);
        keys = new KeyStore(db);
    }

    @AfterEach
    void close() {
        db.close();
    }

    /**
     * Opens crate "box" for P. A null physical key spends a virtual key. The roll returns reward
     * "gem" and stores the misses it was given plus one.
     */
    private OpenStore.Result open(UUID physical, String rarity) {
        return opens.open(P, "box", physical, misses -> {
            rolledWith.add(misses);
            return new OpenStore.Roll("gem", rarity, false, misses + 1);
        }).join();
    }

    /** opens rows, pity misses, audit rows, virtual balance. */
    private String rows() {
        return db.sync(c -> {
            StringBuilder s = new StringBuilder();
            // Each aggregate returns one row. COALESCE makes "no pity row" read -1 and "no virtual
            // keys" read 0, so an untouched database gives "0 -1 0 0".
            for (String q : List.of("SELECT COUNT(*) FROM fortuna_opens",
                    "SELECT COALESCE(MAX(misses), -1) FROM fortuna_pity",
                    "SELECT COUNT(*) FROM fortuna_audit_log WHERE action = 'OPEN'",
                    "SELECT COALESCE(SUM(amount), 0) FROM fortuna_virtual_keys")) {
                try (ResultSet rs = c.createStatement().executeQuery(q)) {
                    rs.next();
                    s.append(rs.getLong(1)).append(' ');
                }
            }
            return s.toString().trim();
        });
    }

    @Test
    void refusedKeysChangeNoRowAndDoNotRoll() {
        // With no virtual key and no physical key the open is refused before any roll.
        assertEquals(OpenStore.Status.NO_KEY, open(null, "rare").status());
        UUID other = UUID.randomUUID();
        // A real key, but for crate "other"; opening "box" with it must fail.
        keys.issuePhysical(other, "other", P, "test").join();
        // Never issued, and issued for another crate: both invalid here.
        assertEquals(OpenStore.Status.KEY_INVALID, open(UUID.randomUUID(), "rare").status());
        assertEquals(OpenStore.Status.KEY_INVALID, open(other, "rare").status());
        assertEquals("0 -1 0 0", rows());
        assertEquals(List.of(), rolledWith);
    }

    @Test
    void okWritesOpenPityAndAuditAndSpendsTheKeyOnce() {
        keys.addVirtual(P, "box", 1, "test").join();
        OpenStore.Result ok = open(null, "rare");
        assertEquals(OpenStore.Status.OK, ok.status());
        // One open, misses 1 (the roll saw 0 and returned 1), one audit row, and the virtual
        // balance spent down to 0.
        assertEquals("1 1 1 0", rows());
        OpenStore.OpenRecord rec = opens.undelivered(P).join().get(0);
        assertEquals(List.of(ok.openId(), "box", "gem", "rare"),
                List.of(rec.id(), rec.crate(), rec.rewardId(), rec.rarity()));
        assertEquals(OpenStore.Status.NO_KEY, open(null, "rare").status());

        // A physical key opens once; the roll sees the stored misses.
        UUID key = UUID.randomUUID();
        keys.issuePhysical(key, "box", P, "test").join();
        assertEquals(OpenStore.Status.OK, open(key, "rare").status());
        assertEquals(OpenStore.Status.KEY_INVALID, open(key, "rare").status());
        // The physical-key roll saw the 1 stored by the first open, so the pity count carries
        // across key kinds.
        assertEquals(List.of(0, 1), rolledWith);
        assertEquals("2 2 2 0", rows());
    }

    @Test
    void aFailingRollRestoresTheKey() {
        keys.addVirtual(P, "box", 1, "test").join();
        // The roll throws; join wraps that in CompletionException.
        assertThrows(CompletionException.class, () -> opens.open(P, "box", null, m -> {
            throw new IllegalStateException("no rewards");
        }).join());
        // No open, pity or audit row was kept, and the virtual balance is back to 1.
        assertEquals("0 -1 0 1", rows());
    }
}
