/*
 * Rolls one reward from a weighted table. When pity applies and some reward qualifies, the roll is
 * limited to qualifying rewards. It returns the reward, whether pity forced it, and the updated
 * miss count.
 */
package link.systemlukas.fortuna.logic;

import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Pure reward rolling with pity handling.
 */
public final class RollEngine {

    public record Result<T extends Rollable>(T reward, boolean pityTriggered, int newMisses) {}

    private RollEngine() {}

    public static <T extends Rollable> Result<T> roll(List<T> rewards, PityRule pity,
                                                      int misses, RandomGenerator rng) {
        if (rewards.isEmpty()) {
            throw new IllegalArgumentException("crate has no rewards");
        }
        boolean forced = pity.guaranteed(misses);
        List<T> pool = rewards;
        if (forced) {
            List<T> qualifying = rewards.stream().filter(r -> pity.qualifies(r.rank())).toList();
            // No reward in the crate qualifies: nothing to guarantee then.
            if (!qualifying.isEmpty()) {
                pool = qualifying;
            } else {
                forced = false;
            }
        }
        // The weights of the narrowed pool decide only among qualifying rewards.
        T picked = new WeightedTable<>(pool, Rollable::weight).pick(rng);
        boolean hit = pity.enabled() && pity.qualifies(picked.rank());
        // With misses 4, a non-qualifying pick returns 5. A qualifying pick, or pity being off,
        // resets the count to 0.
        int next = pity.enabled() && !hit ? misses + 1 : 0;
        return new Result<>(picked, forced, next);
    }
}
