package link.systemlukas.fortuna.logic;

import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.random.RandomGenerator;

/**
 * Cumulative weight table for rarity drawing.
 *
 * <p>Weights are relative numbers, not percentages: they do not have to sum to 100,
 * a table with {@code 97}, {@code 2.5} and {@code 0.5} is coherent.
 * Picking runs in {@code O(log n)} over a prefix sum table.
 */
public final class WeightedTable<T> {

    private final List<T> items;
    private final double[] cumulative;
    private final double total;

    public WeightedTable(List<T> items, ToDoubleFunction<T> weight) {
        if (items.isEmpty()) {
            throw new IllegalArgumentException("a weighted table needs at least one entry");
        }
        // Copied so changes to the caller's list cannot drift from the cumulative sums.
        this.items = List.copyOf(items);
        this.cumulative = new double[items.size()];
        double sum = 0;
        for (int i = 0; i < items.size(); i++) {
            double w = weight.applyAsDouble(items.get(i));
            // The negated comparison also rejects NaN, which fails every comparison.
            if (!(w > 0) || Double.isInfinite(w)) {
                throw new IllegalArgumentException("weights must be positive and finite, got " + w);
            }
            sum += w;
            cumulative[i] = sum;
        }
        this.total = sum;
    }

    public T pick(RandomGenerator rng) {
        // r lies in [0, total); the search finds the first cumulative sum above r. Example:
        // weights 97, 2.5, 0.5 → sums 97, 99.5, 100; r = 98 → index 1.
        double r = rng.nextDouble() * total;
        // hi starts at the last index, so even if rounding pushes r to the last sum, the last item
        // is returned.
        int lo = 0, hi = cumulative.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumulative[mid] > r) hi = mid;
            else lo = mid + 1;
        }
        return items.get(lo);
    }

    public double total() {
        return total;
    }

    /** Share in percent of an entry — e.g. so that previews can show the chance. */
    public double percent(int index) {
        // Example: weights 97, 2.5, 0.5, index 1 → 2.5 / 100 × 100 = 2.5. An index outside the
        // table throws.
        double before = index == 0 ? 0 : cumulative[index - 1];
        return (cumulative[index] - before) / total * 100.0;
    }

    public List<T> items() {
        return items;
    }
}
