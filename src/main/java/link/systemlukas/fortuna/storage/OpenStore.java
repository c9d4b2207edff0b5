/*
 * Runs each crate opening as one transaction on a single connection: it claims a physical or
 * virtual key, ensures and reads the player's pity row for that crate, asks the caller's Roller
 * for a reward, then writes the new miss count, an opens row and an audit entry. The other public
 * methods each run one short query through db.async against the opens and pity tables. Two
 * helpers, records and counts, turn result rows into records or crate/rarity-to-count maps. The
 * openId returned by open is the value markDelivered later expects.
 */
package link.systemlukas.fortuna.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Opening pipeline transactions: key → pity → reward → open log → audit.
 */
public final class OpenStore {

    /**
     * Every method reaches SQL only through this handle, via transaction for open and async for
     * all other queries.
     */
    private final Database db;

    public OpenStore(Database db) {
        this.db = db;
    }

    /** Outcome of one attempt to open a crate. */
    public record Result(Status status, long openId, Roll roll) {
    }

    /** Reward pick produced inside the open transaction. */
    public record Roll(String rewardId, String rarity, boolean pityTriggered, int newMisses) {
    }

    /** One row of the opens table. */
    public record OpenRecord(long id, UUID player, String crate, String rewardId, String rarity, boolean pity,
            long openedAt, boolean delivered) {
    }

    /**
     * NO_KEY comes only from the virtual-key path and KEY_INVALID only from the physical-key path;
     * both return openId -1 and a null roll.
     */
    public enum Status {OK, NO_KEY, KEY_INVALID}

    @FunctionalInterface
    public interface Roller {
        /**
         * Receives the miss count read inside the open transaction and must return the count to
         * store next; an exception thrown here escapes the transaction lambda.
         */
        Roll roll(int misses);
    }

    /**
     * Atomically consume a key, bump pity and record the result. When the roll
     * function throws the transaction rolls back.
     *
     * @param physicalKeyId null for a virtual key
     */
    public CompletableFuture<Result> open(UUID player, String crate, UUID physicalKeyId, Roller roller) {
        return db.transaction(c -> {
            // One timestamp serves both the key's used_at and the open's opened_at, so the two
            // rows record the same instant.
            long now = System.currentTimeMillis();
            if (physicalKeyId != null) {
                // The WHERE clause claims the key only if it exists, belongs to this crate, is
                // unused and not voided; any other case changes no row and gives n == 0.
                int n = Sql.update(c, "UPDATE " + db.t("physical_keys")
                                + " SET used_at = ?, used_by = ? WHERE key_id = ? AND crate = ? AND used_at IS NULL AND voided = 0",
                        now, player.toString(), physicalKeyId.toString(), crate);
                // Callers must check status before reading roll, since it is null here and openId
                // is -1.
                if (n == 0) {
                    return new Result(Status.KEY_INVALID, -1, null);
                }
            } else {
                // The amount >= 1 guard stops the balance going below zero; a player with amount 0
                // or no row gets n == 0.
                int n = Sql.update(c, "UPDATE " + db.t("virtual_keys")
                        + " SET amount = amount - 1 WHERE uuid = ? AND crate = ? AND amount >= 1", player, crate);
                if (n == 0) {
                    return new Result(Status.NO_KEY, -1, null);
                }
            }

            // Pity row does not exist until the first open.
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("pity") + " (uuid, crate, misses) VALUES (?, ?, 0)",
                    player, crate);
            // Read after the insert-if-absent above, so a row is normally present; the 0 fallback
            // covers an empty result.
            int misses;
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT misses FROM " + db.t("pity") + " WHERE uuid = ? AND crate = ?" + db.dialect().forUpdate,
                    player, crate)) {
                try (ResultSet rs = ps.executeQuery()) {
                    misses = rs.next() ? rs.getInt(1) : 0;
                }
            }

            // The roller runs inside the transaction with the key already claimed, so all its work
            // happens while the connection is held.
            Roll roll = roller.roll(misses);

            // The roller's value is stored as is: misses 4 and a roll returning 5 stores 5;
            // resetting pity means the roller returns 0.
            Sql.update(c, "UPDATE " + db.t("pity") + " SET misses = ? WHERE uuid = ? AND crate = ?",
                    roll.newMisses(), player, crate);
            // key_ref holds the physical key id or null for virtual keys, and the pity flag is
            // stored as 1 or 0 because the reading queries compare it as an integer.
            long openId = Sql.insert(c, "INSERT INTO " + db.t("opens")
                            + " (uuid, crate, reward_id, rarity, key_type, key_ref, pity_triggered, opened_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    player, crate, roll.rewardId(), roll.rarity(),
                    physicalKeyId == null ? "virtual" : "physical",
                    physicalKeyId == null ? null : physicalKeyId.toString(),
                    roll.pityTriggered() ? 1 : 0, now);

            // Written on the same connection c, so the audit row joins the open transaction; the
            // detail reads like "id (rare) pity" when pity fired.
            AuditStore.write(db, c, player.toString(), "OPEN", crate,
                    roll.rewardId() + " (" + roll.rarity() + ")" + (roll.pityTriggered() ? " pity" : ""));
            return new Result(Status.OK, openId, roll);
        });
    }

    /** Mark an open delivered; idempotent via the extra WHERE clause. */
    public CompletableFuture<Void> markDelivered(long openId) {
        // The delivered_at IS NULL condition keeps the first delivery time on repeated calls; an
        // unknown id updates nothing.
        return db.async(c -> {
            Sql.update(c, "UPDATE " + db.t("opens") + " SET delivered_at = ? WHERE id = ? AND delivered_at IS NULL",
                    System.currentTimeMillis(), openId);
            return null;
        });
    }

    /** Undelivered opens of one player, oldest first. */
    public CompletableFuture<List<OpenRecord>> undelivered(UUID player) {
        return db.async(c -> {
            // Sorted by id; the column list must keep the order that records reads.
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT id, uuid, crate, reward_id, rarity, pity_triggered, opened_at, delivered_at FROM "
                            + db.t("opens") + " WHERE uuid = ? AND delivered_at IS NULL ORDER BY id", player)) {
                try (ResultSet rs = ps.executeQuery()) {
                    return records(rs);
                }
            }
        });
    }

    /** Most recent opens, newest first. */
    public CompletableFuture<List<OpenRecord>> recent(int limit) {
        return db.async(c -> {
            // The limit is bound as a parameter, not spliced into the SQL.
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT id, uuid, crate, reward_id, rarity, pity_triggered, opened_at, delivered_at FROM "
                            + db.t("opens") + " ORDER BY id DESC LIMIT ?", limit)) {
                try (ResultSet rs = ps.executeQuery()) {
                    return records(rs);
                }
            }
        });
    }

    /**
     * Reads columns by position, so both SELECT lists must keep this order; delivered is true when
     * delivered_at is non-null, and pity is any nonzero value.
     */
    private static List<OpenRecord> records(ResultSet rs) throws SQLException {
        List<OpenRecord> out = new ArrayList<>();
        while (rs.next()) {
            out.add(new OpenRecord(rs.getLong(1), UUID.fromString(rs.getString(2)),
                    rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6) != 0,
                    rs.getLong(7), rs.getObject(8) != null));
        }
        return out;
    }

    /** Pity counters for one player, crate id → misses. */
    public CompletableFuture<Map<String, Integer>> misses(UUID player) {
        // Only crates with a pity row appear, and such rows are created by open, so a crate the
        // player never opened is absent rather than 0.
        return db.async(c -> {
            Map<String, Integer> out = new HashMap<>();
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT crate, misses FROM " + db.t("pity") + " WHERE uuid = ?", player)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.put(rs.getString(1), rs.getInt(2));
                    }
                }
            }
            return out;
        });
    }

    /** Reset a pity counter to zero. */
    public CompletableFuture<Void> resetPity(UUID player, String crate) {
        return db.async(c -> {
            // Changes nothing when the player has no pity row for the crate.
            Sql.update(c, "UPDATE " + db.t("pity") + " SET misses = 0 WHERE uuid = ? AND crate = ?", player, crate);
            return null;
        });
    }

    /** Per-crate open counts for one player. */
    public CompletableFuture<Map<String, Integer>> opensPerCrate(UUID player) {
        // Crates with no opens are absent from the map rather than mapped to 0.
        return db.async(c -> counts(c, "SELECT crate, COUNT(*) FROM " + db.t("opens")
                + " WHERE uuid = ? GROUP BY crate", player));
    }

    /** Per-rarity open counts for one player. */
    public CompletableFuture<Map<String, Integer>> opensPerRarity(UUID player) {
        return db.async(c -> counts(c, "SELECT rarity, COUNT(*) FROM " + db.t("opens")
                + " WHERE uuid = ? GROUP BY rarity", player));
    }

    /** Number of guaranteed (pity) wins for one player. */
    public CompletableFuture<Integer> pityTriggers(UUID player) {
        return db.async(c -> {
            // Counts only opens stored with pity_triggered = 1, the value open writes when the
            // roll reports pity.
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT COUNT(*) FROM " + db.t("opens") + " WHERE uuid = ? AND pity_triggered = 1", player)) {
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    /**
     * The SQL must bind exactly one parameter, the player, and return a key column then a count
     * column; GROUP BY keeps keys unique, so put never overwrites.
     */
    private static Map<String, Integer> counts(Connection c, String sql, UUID player) throws SQLException {
        Map<String, Integer> out = new HashMap<>();
        try (PreparedStatement ps = Sql.prepare(c, sql, player)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), rs.getInt(2));
                }
            }
        }
        return out;
    }
}
