package link.systemlukas.fortuna.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure arithmetic for lottery pots: house cut, tier shares and payouts.
 */
public final class LotteryMath {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * share is a percentage from 0 to 100 of the pool; every tier has at least one winner slot.
     */
    public record Tier(String name, BigDecimal share, int winners) {
        public Tier {
            if (share.signum() < 0 || share.compareTo(HUNDRED) > 0 || winners < 1) {
                throw new IllegalArgumentException("invalid tier " + name);
            }
        }
    }

    public record Payout(UUID player, int tier, String tierName, BigDecimal amount) {}

    public record Settlement(List<Payout> payouts, BigDecimal rollover) {}

    private LotteryMath() {}

    /**
     * Floors to scale, so rounding remainders stay with the house. Example: 2.50 × 10 tickets at
     * 5% house, scale 2 → 25.00 × 0.95 = 23.75.
     */
    public static BigDecimal netOfHouseCut(BigDecimal price, int count, BigDecimal housePercent, int scale) {
        BigDecimal gross = price.multiply(BigDecimal.valueOf(count));
        // Dividing by 100 always terminates, so this exact divide cannot throw.
        BigDecimal keep = HUNDRED.subtract(housePercent).divide(HUNDRED);
        return gross.multiply(keep).setScale(scale, RoundingMode.DOWN);
    }

    /** Whether the tier shares add up to at most 100 percent; the rest of the pot rolls over. */
    public static boolean sharesValid(List<Tier> tiers) {
        // An empty tier list sums to 0 and is valid.
        BigDecimal sum = tiers.stream().map(Tier::share).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.compareTo(HUNDRED) <= 0;
    }

    /**
     * A tier without winners pays nothing of its share. Winners are assigned from
     * {@code winnersInOrder} per tier, in the order the tiers stand: the first names
     * fill the first tier. The undistributed rest (rounding plus unfilled slots)
     * is returned as rollover.
     */
    public static Settlement settle(BigDecimal pool, List<Tier> tiers,
                                    List<UUID> winnersInOrder, int scale) {
        List<Payout> payouts = new ArrayList<>();
        BigDecimal paid = BigDecimal.ZERO;
        int cursor = 0;
        for (int t = 0; t < tiers.size(); t++) {
            Tier tier = tiers.get(t);
            // Example: pool 100.00, share 33.33, 3 winners, scale 2 → tier pool 33.33, 11.11 per
            // slot.
            BigDecimal tierPool = pool.multiply(tier.share()).divide(HUNDRED, scale, RoundingMode.DOWN);
            BigDecimal perSlot = tierPool.divide(BigDecimal.valueOf(tier.winners()), scale, RoundingMode.DOWN);
            // cursor runs across all tiers; once names run out, every later slot stays unpaid and
            // goes to rollover.
            for (int slot = 0; slot < tier.winners() && cursor < winnersInOrder.size(); slot++, cursor++) {
                // A slot worth 0 still uses up a name but produces no payout.
                if (perSlot.signum() > 0) {
                    payouts.add(new Payout(winnersInOrder.get(cursor), t, tier.name(), perSlot));
                    paid = paid.add(perSlot);
                }
            }
        }
        return new Settlement(List.copyOf(payouts), pool.subtract(paid));
    }

    /**
     * Total number of winner slots over all tiers.
     */
    public static int slots(List<Tier> tiers) {
        return tiers.stream().mapToInt(Tier::winners).sum();
    }
}
