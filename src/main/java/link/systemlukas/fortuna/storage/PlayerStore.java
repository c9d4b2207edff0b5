/*
 * Keeps the last name and last-seen time for each UUID, a lottery-bar flag per player, and named
 * per-player cooldown deadlines. Each write first runs the dialect's insertIgnore statement so a
 * row exists, then a plain UPDATE sets the values, because that UPDATE alone changes nothing for
 * an unseen player. Reads turn a missing row into Optional.empty, an omitted map entry or a
 * default. Only tryCooldown runs in a transaction, so its check and set of the deadline happen
 * together.
 */
package link.systemlukas.fortuna.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Player identity cache and per-player preferences that do not fit the
 * key/pity/open tables (cooldowns, lottery-bar toggle).
 */
public final class PlayerStore {

    private final Database db;

    public PlayerStore(Database db) {
        this.db = db;
    }

    /** Remember the current name behind a UUID. */
    public CompletableFuture<Void> touch(UUID uuid, String name) {
        // The first call inserts the row; the UPDATE then refreshes name and last_seen for a known
        // UUID. The two clock reads may differ by a few milliseconds.
        return db.async(c -> {
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("players") + " (uuid, name, last_seen) VALUES (?, ?, ?)",
                    uuid, name, System.currentTimeMillis());
            Sql.update(c, "UPDATE " + db.t("players") + " SET name = ?, last_seen = ? WHERE uuid = ?",
                    name, System.currentTimeMillis(), uuid);
            return null;
        });
    }

    /** Case-insensitive UUID lookup; most recently seen wins. */
    public CompletableFuture<Optional<UUID>> findUuid(String name) {
        // Several UUIDs can carry the same stored name, so the one with the latest last_seen is
        // chosen.
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT uuid FROM " + db.t("players") + " WHERE LOWER(name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1",
                    name)) {
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(UUID.fromString(rs.getString(1))) : Optional.empty();
                }
            }
        });
    }

    /**
     * Empty when the UUID was never passed to touch.
     */
    public CompletableFuture<Optional<String>> nameOf(UUID uuid) {
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c, "SELECT name FROM " + db.t("players") + " WHERE uuid = ?", uuid)) {
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
                }
            }
        });
    }

    /** Bulk name resolution; unknown UUIDs are left out. */
    public CompletableFuture<Map<UUID, String>> names(Collection<UUID> uuids) {
        return db.async(c -> {
            Map<UUID, String> out = new HashMap<>();
            // Runs one query per UUID on the same connection; an empty collection yields an empty
            // map.
            for (UUID uuid : uuids) {
                try (PreparedStatement ps = Sql.prepare(c, "SELECT name FROM " + db.t("players") + " WHERE uuid = ?", uuid)) {
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            out.put(uuid, rs.getString(1));
                        }
                    }
                }
            }
            return out;
        });
    }

    /** Lottery-bar opt-in, default on. */
    public CompletableFuture<Boolean> lotteryBar(UUID uuid) {
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT lottery_bar FROM " + db.t("prefs") + " WHERE uuid = ?", uuid)) {
                try (ResultSet rs = ps.executeQuery()) {
                    // No prefs row means the player never chose, so true is returned; otherwise
                    // any nonzero value counts as on.
                    return !rs.next() || rs.getInt(1) != 0;
                }
            }
        });
    }

    public CompletableFuture<Void> setLotteryBar(UUID uuid, boolean on) {
        return db.async(c -> {
            // The insert seeds 1, matching the default that lotteryBar reports; the UPDATE then
            // applies the requested value.
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("prefs") + " (uuid, lottery_bar) VALUES (?, 1)", uuid);
            Sql.update(c, "UPDATE " + db.t("prefs") + " SET lottery_bar = ? WHERE uuid = ?", on ? 1 : 0, uuid);
            return null;
        });
    }

    /**
     * Atomic cooldown check-and-set. Returns 0 when the caller may proceed
     * (and the new until-timestamp is stored), otherwise the remaining wait.
     */
    public CompletableFuture<Long> tryCooldown(UUID uuid, String name, long nowMs, long untilMs) {
        // Example: nowMs 1000 and stored until_at 900 lets the UPDATE match, so untilMs is stored
        // and 0 is returned. A stored until_at of 1500 matches nothing, and 500 is returned. A new
        // row starts at 0, so the first call always proceeds.
        return db.transaction(c -> {
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("cooldowns") + " (uuid, name, until_at) VALUES (?, ?, 0)",
                    uuid, name);
            int changed = Sql.update(c,
                    "UPDATE " + db.t("cooldowns") + " SET until_at = ? WHERE uuid = ? AND name = ? AND until_at <= ?",
                    untilMs, uuid, name, nowMs);
            if (changed == 1) {
                return 0L;
            }
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT until_at FROM " + db.t("cooldowns") + " WHERE uuid = ? AND name = ?", uuid, name)) {
                try (ResultSet rs = ps.executeQuery()) {
                    // Math.max keeps a refusal from ever returning 0, which means proceed; a
                    // missing row also yields 1.
                    return rs.next() ? Math.max(1L, rs.getLong(1) - nowMs) : 1L;
                }
            }
        });
    }

    /** Reset a cooldown so it is ready immediately. */
    public CompletableFuture<Void> clearCooldown(UUID uuid, String name) {
        return db.async(c -> {
            // Setting 0 lets the next tryCooldown pass for any nowMs of 0 or more; a missing row
            // is left missing.
            Sql.update(c, "UPDATE " + db.t("cooldowns") + " SET until_at = 0 WHERE uuid = ? AND name = ?", uuid, name);
            return null;
        });
    }
}
