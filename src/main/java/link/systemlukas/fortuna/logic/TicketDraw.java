package link.systemlukas.fortuna.logic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

/** Lottery draw in which every ticket is one chance to win. */
public final class TicketDraw {

    private TicketDraw() {}

    /**
     * Draws {@code winners} names without replacement, weighted by ticket
     * count. The first name in the result is the first one drawn.
     */
    public static List<UUID> pick(Map<UUID, Long> tickets, int winners, RandomGenerator rng) {
        // Names with zero or negative tickets can never win and are dropped.
        List<Map.Entry<UUID, Long>> pool = new ArrayList<>(
                tickets.entrySet().stream()
                        .filter(e -> e.getValue() > 0)
                        // Fixed order, so a seeded generator gives the same result.
                        .sorted(Map.Entry.comparingByKey(Comparator.<UUID>naturalOrder()))
                        .toList());
        long total = pool.stream().mapToLong(Map.Entry::getValue).sum();
        List<UUID> result = new ArrayList<>();
        while (result.size() < winners && !pool.isEmpty()) {
            // The pool holds only positive counts, so total > 0 whenever the pool is non-empty, as
            // nextLong requires.
            long r = rng.nextLong(total);
            int i = 0;
            // The last entry is taken without subtracting: r < total means it must be the hit.
            // Example: A=3, B=1; r 0–2 → A, r 3 → B.
            for (; i < pool.size() - 1; i++) {
                r -= pool.get(i).getValue();
                if (r < 0) break;
            }
            // Removing the hit makes the draw without replacement; with fewer names than winners
            // the result is shorter.
            var hit = pool.remove(i);
            total -= hit.getValue();
            result.add(hit.getKey());
        }
        return result;
    }
}
