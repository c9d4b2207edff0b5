/*
 * Keeps the key ledger in two tables: a per-player, per-crate virtual balance and one row per
 * physical key. Every change runs in db.transaction and records its audit row on the same
 * connection, so the change and its audit commit or roll back together. Reads use db.async and
 * return futures. A physical key's state is derived from its voided flag and used_at column.
 */
package link.systemlukas.fortuna.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Key ledger. Virtual keys are a per-player counter; physical keys are
 * individual rows identified by their key id.
 */
public final class KeyStore {

    private final Database db;

    public enum PhysicalState { VALID, USED, VOIDED, UNKNOWN }

    public record PhysicalKey(UUID id, String crate, PhysicalState state) {}

    public KeyStore(Database db) { this.db = db; }

    public CompletableFuture<Map<String, Long>> balances(UUID player) {
        return db.async(c -> {
            // A player with no rows gets an empty map; crates without a row are absent rather than
            // zero.
            Map<String, Long> out = new HashMap<>();
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT crate, amount FROM " + db.t("virtual_keys") + " WHERE uuid = ?", player);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getLong(2));
            }
            return out;
        });
    }

    /** Increments a crate's balance, returning the new total. */
    public CompletableFuture<Long> addVirtual(UUID player, String crate, long amount, String actor) {
        return db.transaction(c -> {
            // Creates a zero row first when none exists, so the following UPDATE always has a row
            // to add to; e.g. adding 5 for a new player inserts 0, then sets 5, and returns 5.
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("virtual_keys") + " (uuid, crate, amount) VALUES (?, ?, 0)", player, crate);
            Sql.update(c, "UPDATE " + db.t("virtual_keys") + " SET amount = amount + ? WHERE uuid = ? AND crate = ?", amount, player, crate);
            // Audit target is the player's UUID string and detail reads like "vote x5 (virtual)".
            AuditStore.write(db, c, actor, "KEY_ADD", "" + player, crate + " x" + amount + " (virtual)");
            return balance(c, player, crate);
        });
    }

    /** Returns the new balance, or {@code -1} if the player lacked enough keys. */
    public CompletableFuture<Long> takeVirtual(UUID player, String crate, long amount, String actor) {
        return db.transaction(c -> {
            // The amount >= ? guard in the same statement keeps balances from going negative; with
            // balance 3, taking 5 matches no row and the balance stays 3.
            int changed = Sql.update(c, "UPDATE " + db.t("virtual_keys") + " SET amount = amount - ? "
                    + "WHERE uuid = ? AND crate = ? AND amount >= ?", amount, player, crate, amount);
            // Returning -1 instead of throwing lets the empty transaction commit without an audit
            // row; a missing balance row lands here too.
            if (changed == 0) return -1L;
            AuditStore.write(db, c, actor, "KEY_TAKE", "" + player, crate + " x" + amount + " (virtual)");
            return balance(c, player, crate);
        });
    }

    private long balance(Connection c, UUID player, String crate) throws SQLException {
        try (PreparedStatement ps = Sql.prepare(c,
                "SELECT amount FROM " + db.t("virtual_keys") + " WHERE uuid = ? AND crate = ?", player, crate);
             ResultSet rs = ps.executeQuery()) {
            // Missing row reads as a balance of 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    public CompletableFuture<Void> issuePhysical(UUID keyId, String crate, UUID to, String actor) {
        return db.transaction(c -> {
            // Key ids and player UUIDs are stored as strings; with no recipient, issued_to is null
            // and the audit target becomes "-".
            Sql.update(c, "INSERT INTO " + db.t("physical_keys") + " (key_id, crate, issued_to, issued_by, issued_at) VALUES (?, ?, ?, ?, ?)",
                    keyId.toString(), crate, to == null ? null : to.toString(), actor, System.currentTimeMillis());
            AuditStore.write(db, c, actor, "KEY_ISSUE", to == null ? "-" : to.toString(), crate + " " + keyId);
            return null;
        });
    }

    /** Voids a key that is neither used nor already voided; returns whether it changed. */
    public CompletableFuture<Boolean> voidPhysical(UUID keyId, String actor) {
        return db.transaction(c -> {
            // The used_at and voided conditions make voiding one-shot: a second call, or a call on
            // a used or unknown key, changes no row, returns false and writes no audit.
            int n = Sql.update(c, "UPDATE " + db.t("physical_keys")
                    + " SET voided = 1 WHERE key_id = ? AND used_at IS NULL AND voided = 0", keyId.toString());
            if (n > 0) AuditStore.write(db, c, actor, "KEY_VOID", keyId.toString(), null);
            return n > 0;
        });
    }

    public CompletableFuture<PhysicalKey> physical(UUID keyId) {
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT crate, used_at, voided FROM " + db.t("physical_keys") + " WHERE key_id = ?", keyId.toString());
                 ResultSet rs = ps.executeQuery()) {
                // An unknown key id is reported with an empty crate and UNKNOWN state rather than
                // an error.
                if (!rs.next()) return new PhysicalKey(keyId, "", PhysicalState.UNKNOWN);
                // Voided takes precedence over used, so a key with both set reports VOIDED;
                // otherwise a non-null used_at means USED.
                PhysicalState st = rs.getInt(3) != 0 ? PhysicalState.VOIDED
                        : rs.getObject(2) != null ? PhysicalState.USED : PhysicalState.VALID;
                return new PhysicalKey(keyId, rs.getString(1), st);
            }
        });
    }
}
