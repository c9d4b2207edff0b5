/*
 * Stores lottery rounds, per-player tickets and payouts in the prefixed tables and exposes each
 * operation as a future from either db.async or db.transaction. A round is opened by
 * currentOrCreate, filled by buy and refund, which move pool, tickets_sold and the player's count
 * together, and closed by draw. draw claims the round, hands the pool and ticket map to a
 * caller-supplied DrawFn, writes payouts and opens the next round seeded with the rollover.
 * Winners then read unclaimed and call claim. Amounts cross the database as long units via
 * Money.toUnits and Money.fromUnits, and times as epoch milliseconds.
 */
package link.systemlukas.fortuna.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.fortuna.logic.LotteryMath;
import link.systemlukas.fortuna.logic.Money;

/**
 * Pool rounds, tickets and payouts.
 *
 * <p>Ticket purchases use a guarded increment ({@code count + qty <= limit}), so two buys racing
 * for the last slot cannot exceed the per-player limit. Refunds only subtract when enough tickets
 * are held.
 */
public final class LotteryStore {

    /**
     * OPEN rounds accept tickets; DRAWING is set when draw claims a round and is replaced by DRAWN
     * when payouts were written, or NODRAW when none were, within the same transaction.
     */
    public enum Status { OPEN, DRAWING, DRAWN, NODRAW }

    /**
     * participants is counted live for OPEN rounds and read from the stored column otherwise (see
     * SELECT_ROUND); drawnAt is null until the round is drawn.
     */
    public record Round(long id, Status status, Instant drawAt, BigDecimal pool, long ticketsSold,
            int participants, Instant drawnAt) {}

    /**
     * claimed is derived from claimed_at being non-null, so the claim time itself is not carried.
     */
    public record Payout(long id, long roundId, UUID player, int tier, String tierName,
            BigDecimal amount, Instant createdAt, boolean claimed) {}

    /** Result of a ticket purchase attempt. */
    public enum BuyStatus { OK, LIMIT, CLOSED }

    /**
     * round is filled only for OK; CLOSED also reports ticketsNow as 0, while LIMIT reports the
     * count the player already holds.
     */
    public record Buy(BuyStatus status, int ticketsNow, Round round) {}

    /**
     * Called by draw only when enough players hold tickets; it returns the payouts plus the
     * rollover that seeds the next round.
     */
    @FunctionalInterface
    public interface DrawFn {
        LotteryMath.Settlement draw(BigDecimal pool, Map<UUID, Long> tickets);
    }

    /**
     * round is re-read after settling, so it carries the final status and drawnAt; next is the
     * round opened with the rollover.
     */
    public record DrawReport(Round round, Map<UUID, Long> tickets, List<Payout> payouts, Round next) {}

    private final Database db;
    /**
     * Shared column list read by round(ResultSet) by position, so the order id, status, draw_at,
     * pool, tickets_sold, participants, drawn_at must stay in step with that method. The
     * correlated subquery refers to the outer table by its prefixed name.
     */
    private final String SELECT_ROUND;

    public LotteryStore(Database db) {
        this.db = db;
        // Open rounds count current ticket holders live; settled rounds use the participant
        // count stored when they were drawn.
        this.SELECT_ROUND = "SELECT id, status, draw_at, pool, tickets_sold, "
                + "CASE WHEN status = 'OPEN' THEN (SELECT COUNT(*) FROM " + db.t("lottery_tickets") + " t "
                + "WHERE t.round_id = " + db.t("lottery_rounds") + ".id AND t.count > 0) "
                + "ELSE participants END, drawn_at FROM " + db.t("lottery_rounds");
    }

    // ---- rounds

    public CompletableFuture<Round> currentOrCreate(Instant drawAt, BigDecimal seed) {
        // Looking up and creating in one transaction keeps the check and the insert together;
        // drawAt and seed are used only when no OPEN round exists.
        return db.transaction(c -> {
            Optional<Round> open = findOpen(c);
            if (open.isPresent()) return open.get();
            return createRound(c, drawAt, seed);
        });
    }

    public CompletableFuture<Optional<Round>> current() {
        return db.async(this::findOpen);
    }

    /**
     * If several OPEN rows existed, the one with the highest id wins.
     */
    private Optional<Round> findOpen(Connection c) throws SQLException {
        try (PreparedStatement ps = Sql.prepare(c,
                SELECT_ROUND + " WHERE status = 'OPEN' ORDER BY id DESC LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? Optional.of(round(rs)) : Optional.empty();
        }
    }

    /**
     * The returned Round is built locally rather than re-read, with zero tickets and participants
     * matching the column defaults.
     */
    private Round createRound(Connection c, Instant drawAt, BigDecimal pool) throws SQLException {
        long id = Sql.insert(c,
                "INSERT INTO " + db.t("lottery_rounds") + " (status, draw_at, pool) VALUES ('OPEN', ?, ?)",
                drawAt.toEpochMilli(), Money.toUnits(pool));
        return new Round(id, Status.OPEN, drawAt, pool, 0, 0, null);
    }

    /**
     * drawn_at is read with getObject because getLong would turn SQL NULL into 0, which would show
     * an undrawn round as drawn at the epoch.
     */
    private static Round round(ResultSet rs) throws SQLException {
        Object drawn = rs.getObject(7);
        return new Round(rs.getLong(1), Status.valueOf(rs.getString(2)),
                Instant.ofEpochMilli(rs.getLong(3)), Money.fromUnits(rs.getLong(4)),
                rs.getLong(5), rs.getInt(6),
                drawn == null ? null : Instant.ofEpochMilli(((Number) drawn).longValue()));
    }

    /**
     * Rounds that are no longer OPEN are left unchanged, and the future completes normally either
     * way.
     */
    public CompletableFuture<Void> setDrawAt(long roundId, Instant drawAt) {
        return db.async(c -> {
            Sql.update(c, "UPDATE " + db.t("lottery_rounds") + " SET draw_at = ? WHERE id = ? AND status = 'OPEN'",
                    drawAt.toEpochMilli(), roundId);
            return null;
        });
    }

    /**
     * The audit row is written even when the status guard matches no row, since the update count
     * is not checked.
     */
    public CompletableFuture<Void> addToPool(long roundId, BigDecimal amount, String actor) {
        return db.transaction(c -> {
            Sql.update(c, "UPDATE " + db.t("lottery_rounds") + " SET pool = pool + ? WHERE id = ? AND status = 'OPEN'",
                    Money.toUnits(amount), roundId);
            AuditStore.write(db, c, actor, "LOTTERY_POOL", String.valueOf(roundId), amount.toPlainString());
            return null;
        });
    }

    // ---- tickets

    /**
     * Atomically add tickets: raise the player's count only if the new total stays within the limit,
     * and grow the pool and slot count alongside it.
     */
    public CompletableFuture<Buy> buy(long roundId, UUID player, int count, int maxPerPlayer,
                                      BigDecimal poolShare) {
        return db.transaction(c -> {
            // Raising the pool first doubles as the open check: a missing or non-OPEN round
            // matches no row and returns CLOSED before any ticket row is touched.
            int open = Sql.update(c,
                    "UPDATE " + db.t("lottery_rounds")
                            + " SET pool = pool + ?, tickets_sold = tickets_sold + ?"
                            + " WHERE id = ? AND status = 'OPEN'",
                    Money.toUnits(poolShare), count, roundId);
            if (open == 0) return new Buy(BuyStatus.CLOSED, 0, null);

            // Ensures a ticket row with count 0 exists; on an existing (round_id, uuid) key the
            // dialect's insert-ignore leaves it alone, so the next update always has a row to
            // guard.
            Sql.update(c, db.dialect().insertIgnore + " " + db.t("lottery_tickets")
                    + " (round_id, uuid, count) VALUES (?, ?, 0)", roundId, player);
            // The limit is enforced in SQL, not in Java. With maxPerPlayer 10, a holding of 8 and
            // count 3, 8 + 3 = 11 > 10, so no row matches and the pool raise above is rolled back.
            int ok = Sql.update(c,
                    "UPDATE " + db.t("lottery_tickets") + " SET count = count + ?"
                            + " WHERE round_id = ? AND uuid = ? AND count + ? <= ?",
                    count, roundId, player, count, maxPerPlayer);
            if (ok == 0) {
                c.rollback();  // queued updates above are void; the purchase is not applied
                return new Buy(BuyStatus.LIMIT, tickets(c, roundId, player), null);
            }
            // The round is re-read inside the same transaction so its pool and tickets_sold
            // include this purchase.
            return new Buy(BuyStatus.OK, tickets(c, roundId, player), findRound(c, roundId));
        });
    }

    /** Give tickets back; undoes what {@link #buy} added. */
    public CompletableFuture<Void> refund(long roundId, UUID player, int count, BigDecimal poolShare) {
        return db.transaction(c -> {
            // count >= ? keeps the count from going below zero; with fewer tickets held, nothing
            // changes and nothing is audited.
            if (Sql.update(c, "UPDATE " + db.t("lottery_tickets") + " SET count = count - ?"
                    + " WHERE round_id = ? AND uuid = ? AND count >= ?", count, roundId, player, count) == 0) return null;
            // Pool and tickets_sold are reduced only while the round is still OPEN, and by the
            // poolShare the caller passes, which must match what buy added.
            Sql.update(c, "UPDATE " + db.t("lottery_rounds")
                    + " SET pool = pool - ?, tickets_sold = tickets_sold - ?"
                    + " WHERE id = ? AND status = 'OPEN'", Money.toUnits(poolShare), count, roundId);
            AuditStore.write(db, c, player.toString(), "TICKET_REFUND", String.valueOf(roundId),
                    "x" + count);
            return null;
        });
    }

    public CompletableFuture<Integer> tickets(long roundId, UUID player) {
        return db.async(c -> tickets(c, roundId, player));
    }

    /**
     * A player with no ticket row reads as 0 rather than as an error.
     */
    private int tickets(Connection c, long roundId, UUID player) throws SQLException {
        try (PreparedStatement ps = Sql.prepare(c,
                "SELECT count FROM " + db.t("lottery_tickets") + " WHERE round_id = ? AND uuid = ?",
                roundId, player);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private Round findRound(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = Sql.prepare(c, SELECT_ROUND + " WHERE id = ?", id);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? round(rs) : null;
        }
    }

    // ---- drawing

    /**
     * Settle a round: claim it (OPEN to DRAWING, so a second concurrent call draws nothing), settle
     * the pool with the supplied draw function, record payouts and the rollover, mark this round
     * drawn or no-draw and open the next one. All in one transaction.
     *
     * @return the report, or empty when the round was already claimed
     */
    public CompletableFuture<Optional<DrawReport>> draw(long roundId, int minParticipants,
            DrawFn fn, Instant nextDrawAt) {
        return db.transaction(c -> {
            // The status guard makes this a claim: of two concurrent draws of one round, only the
            // first matches a row; the other returns empty without touching anything.
            int claimed = Sql.update(c, "UPDATE " + db.t("lottery_rounds")
                    + " SET status = 'DRAWING' WHERE id = ? AND status = 'OPEN'", roundId);
            if (claimed == 0) return Optional.empty();

            Round r = findRound(c, roundId);
            // Only positive counts are loaded, so players who refunded everything neither count
            // towards minParticipants nor reach the DrawFn.
            Map<UUID, Long> tickets = new HashMap<>();
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT uuid, count FROM " + db.t("lottery_tickets")
                            + " WHERE round_id = ? AND count > 0", roundId);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) tickets.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
            }

            // One timestamp is shared by every payout's created_at and the round's drawn_at, so
            // they line up exactly.
            long now = System.currentTimeMillis();
            // With minParticipants 3 and two ticket holders, enough is false: there are no
            // payouts, the whole pool becomes the rollover, the round ends NODRAW and the next
            // round starts with that pool.
            boolean enough = tickets.size() >= minParticipants;
            LotteryMath.Settlement settlement = enough
                    ? fn.draw(r.pool(), tickets)
                    : new LotteryMath.Settlement(List.of(), r.pool());

            List<Payout> payouts = new ArrayList<>();
            for (LotteryMath.Payout p : settlement.payouts()) {
                long id = Sql.insert(c, "INSERT INTO " + db.t("lottery_payouts")
                                + " (round_id, uuid, tier, tier_name, amount, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                        roundId, p.player(), p.tier(), p.tierName(),
                        Money.toUnits(p.amount()), now);
                payouts.add(new Payout(id, roundId, p.player(), p.tier(), p.tierName(),
                        p.amount(), Instant.ofEpochMilli(now), false));
                AuditStore.write(db, c, "lottery", "LOTTERY_WIN", p.player().toString(),
                        "round " + roundId + " " + p.tierName() + " " + p.amount().toPlainString());
            }

            // Chosen from the payouts written, not from enough, so a DrawFn that returns no
            // winners also yields NODRAW.
            Status status = payouts.isEmpty() ? Status.NODRAW : Status.DRAWN;
            Sql.update(c, "UPDATE " + db.t("lottery_rounds")
                            + " SET status = ?, drawn_at = ?, participants = ? WHERE id = ?",
                    status.name(), now, tickets.size(), roundId);
            AuditStore.write(db, c, "lottery", "LOTTERY_DRAW", String.valueOf(roundId),
                    status + " pool " + r.pool().toPlainString()
                            + " rollover " + settlement.rollover().toPlainString());

            // The next round is opened inside the same transaction, so a failure leaves neither
            // the settlement nor the new round.
            Round next = createRound(c, nextDrawAt, settlement.rollover());
            return Optional.of(new DrawReport(findRound(c, roundId), tickets, payouts, next));
        });
    }

    // ---- payouts

    public CompletableFuture<List<Payout>> unclaimed(UUID player) {
        return db.async(c -> {
            // Ordered by id, so the oldest payouts come first.
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT id, round_id, uuid, tier, tier_name, amount, created_at, claimed_at"
                            + " FROM " + db.t("lottery_payouts") + " WHERE uuid = ? AND claimed_at IS NULL"
                            + " ORDER BY id", player);
                 ResultSet rs = ps.executeQuery()) {
                return payouts(rs);
            }
        });
    }

    public CompletableFuture<List<Payout>> payoutsOfRound(long roundId) {
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT id, round_id, uuid, tier, tier_name, amount, created_at, claimed_at"
                            + " FROM " + db.t("lottery_payouts") + " WHERE round_id = ? ORDER BY tier, id", roundId);
                 ResultSet rs = ps.executeQuery()) {
                return payouts(rs);
            }
        });
    }

    /** @return true only the first time: concurrent claims cannot pay out twice */
    public CompletableFuture<Boolean> claim(long payoutId) {
        return db.transaction(c -> {
            // The claimed_at IS NULL guard lets exactly one of several concurrent calls change the
            // row; the audit row and the true result follow only that change.
            int n = Sql.update(c,
                    "UPDATE " + db.t("lottery_payouts") + " SET claimed_at = ? WHERE id = ? AND claimed_at IS NULL",
                    System.currentTimeMillis(), payoutId);
            if (n > 0) AuditStore.write(db, c, "lottery", "PAYOUT_CLAIM", String.valueOf(payoutId), null);
            return n > 0;
        });
    }

    /** Undo a claim, marking the payout unclaimed again. */
    public CompletableFuture<Void> unclaim(long payoutId) {
        // Clears claimed_at whether or not it was set, and writes no audit row.
        return db.async(c -> {
            Sql.update(c, "UPDATE " + db.t("lottery_payouts") + " SET claimed_at = NULL WHERE id = ?", payoutId);
            return null;
        });
    }

    /**
     * Expects the column order id, round_id, uuid, tier, tier_name, amount, created_at, claimed_at
     * used by both payout queries.
     */
    private static List<Payout> payouts(ResultSet rs) throws SQLException {
        List<Payout> out = new ArrayList<>();
        while (rs.next()) {
            out.add(new Payout(rs.getLong(1), rs.getLong(2), UUID.fromString(rs.getString(3)),
                    rs.getInt(4), rs.getString(5), Money.fromUnits(rs.getLong(6)),
                    Instant.ofEpochMilli(rs.getLong(7)), rs.getObject(8) != null));
        }
        return out;
    }

    /**
     * Every non-OPEN status is listed, DRAWING included, newest first; offset counts rows skipped
     * for paging.
     */
    public CompletableFuture<List<Round>> history(int limit, int offset) {
        return db.async(c -> {
            try (PreparedStatement ps = Sql.prepare(c,
                    SELECT_ROUND + " WHERE status <> 'OPEN' ORDER BY id DESC LIMIT ? OFFSET ?",
                    limit, offset);
                 ResultSet rs = ps.executeQuery()) {
                List<Round> out = new ArrayList<>();
                while (rs.next()) out.add(round(rs));
                return out;
            }
        });
    }

    /** Player-to-tickets for one round. */
    public CompletableFuture<Map<UUID, Long>> ticketsOfRound(long roundId) {
        // Like the snapshot in draw, only positive counts are included, so players who refunded
        // everything are left out.
        return db.async(c -> {
            Map<UUID, Long> out = new HashMap<>();
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT uuid, count FROM " + db.t("lottery_tickets") + " WHERE round_id = ? AND count > 0",
                    roundId);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
            }
            return out;
        });
    }
}
