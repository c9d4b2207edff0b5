package link.systemlukas.fortuna.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

/** The lottery's pure rules: house cut, settlement, the weighted draw and the schedule. */
class LotteryRulesTest {

    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);
    private static final UUID C = new UUID(0, 3);

    @Test
    void houseCutIsFlooredToTheScale() {
        // 0.297 keeps 0.29: the remainder stays with the house, it is not rounded up.
        assertEquals(new BigDecimal("0.29"),
                LotteryMath.netOfHouseCut(new BigDecimal("0.33"), 1, new BigDecimal("10"), 2));
        // An item lottery counts whole items: 13.5 gives 13.
        assertEquals(new BigDecimal("13"),
                LotteryMath.netOfHouseCut(new BigDecimal("5"), 3, new BigDecimal("10"), 0));
    }

    @Test
    void settleFillsTiersInOrderAndRollsTheRestOver() {
        List<LotteryMath.Tier> tiers = List.of(
                new LotteryMath.Tier("Jackpot", new BigDecimal("70"), 1),
                new LotteryMath.Tier("Runner-up", new BigDecimal("20"), 2));
        BigDecimal pool = new BigDecimal("100.0000");

        // One name for three slots: the jackpot is paid, both runner-up slots roll over.
        LotteryMath.Settlement one = LotteryMath.settle(pool, tiers, List.of(A), 4);
        assertEquals(List.of(new LotteryMath.Payout(A, 0, "Jackpot", new BigDecimal("70.0000"))), one.payouts());
        assertEquals(new BigDecimal("30.0000"), one.rollover());

        // Two names: the second takes one runner-up slot (20 / 2), the empty slot rolls over.
        LotteryMath.Settlement two = LotteryMath.settle(pool, tiers, List.of(A, B), 4);
        assertEquals(new LotteryMath.Payout(B, 1, "Runner-up", new BigDecimal("10.0000")), two.payouts().get(1));
        assertEquals(new BigDecimal("20.0000"), two.rollover());

        // Rounding remainders roll over too: 33.33 over three slots pays 11.11 each.
        LotteryMath.Settlement thirds = LotteryMath.settle(new BigDecimal("100.00"),
                List.of(new LotteryMath.Tier("T", new BigDecimal("33.33"), 3)), List.of(A, B, C), 2);
        assertEquals(3, thirds.payouts().size());
        assertEquals(new BigDecimal("66.67"), thirds.rollover());
    }

    @Test
    void ticketDrawIsWeightedAndWithoutReplacement() {
        Map<UUID, Long> tickets = Map.of(A, 3L, B, 1L, C, 0L);
        // r 0-2 falls on A's three tickets, r 3 on B's one; the second pick has only B's ticket left.
        assertEquals(List.of(A, B), TicketDraw.pick(tickets, 5, fixed(2, 0)));
        assertEquals(List.of(B, A), TicketDraw.pick(tickets, 5, fixed(3, 2)));
        // Fewer holders than winners: each holder at most once, the zero-ticket name never.
        assertEquals(List.of(A), TicketDraw.pick(tickets, 1, fixed(0)));
    }

    @Test
    void scheduleIsAlignedAndStrictlyLater() {
        LotterySchedule every = new LotterySchedule.Interval(Duration.ofMinutes(1));
        assertEquals(Instant.ofEpochSecond(180), every.next(Instant.ofEpochSecond(125)));
        assertEquals(Instant.ofEpochSecond(180), every.next(Instant.ofEpochSecond(120)));

        LotterySchedule daily = new LotterySchedule.Daily(
                List.of(LocalTime.of(20, 0), LocalTime.of(8, 0)), ZoneOffset.UTC);
        assertEquals(Instant.parse("2024-01-01T20:00:00Z"), daily.next(Instant.parse("2024-01-01T10:00:00Z")));
        assertEquals(Instant.parse("2024-01-02T08:00:00Z"), daily.next(Instant.parse("2024-01-01T20:00:00Z")));
        assertEquals(Instant.parse("2024-01-01T08:00:00Z"), daily.next(Instant.parse("2024-01-01T00:00:00Z")));
    }

    /** Answers the given draws in turn, each already below the bound asked for. */
    private static RandomGenerator fixed(long... draws) {
        Deque<Long> queue = new ArrayDeque<>();
        for (long d : draws) queue.add(d);
        return new RandomGenerator() {
            @Override public long nextLong() { throw new UnsupportedOperationException(); }
            @Override public long nextLong(long bound) {
                long r = queue.remove();
                if (r >= bound) throw new IllegalArgumentException(r + " >= " + bound);
                return r;
            }
        };
    }
}
