package link.systemlukas.fortuna.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

/** The pity rule as the roll applies it: when it forces, when it resets, when it cannot force. */
class RollEngineTest {

    private record R(String id, double weight, int rank) implements Rollable {}

    private static final R COMMON = new R("common", 1_000_000, 0);
    private static final R EPIC = new R("epic", 1, 2);
    private static final List<R> CRATE = List.of(COMMON, EPIC);
    /** threshold 3: after 2 misses the third opening is guaranteed an epic or better. */
    private static final PityRule PITY = new PityRule(true, 3, 2);

    /** Always draws the same point of the table: 0 = the first entry, just below 1 = the last. */
    private static RandomGenerator at(double point) {
        return new RandomGenerator() {
            @Override public long nextLong() { return 0; }
            @Override public double nextDouble() { return point; }
        };
    }

    @Test
    void guaranteesAtTheThresholdAndCountsMissesBelowIt() {
        RollEngine.Result<R> below = RollEngine.roll(CRATE, PITY, 1, at(0));
        assertSame(COMMON, below.reward());
        assertFalse(below.pityTriggered());
        assertEquals(2, below.newMisses());

        // The draw point picks the common on the full table; forced, only the epic is left.
        RollEngine.Result<R> forced = RollEngine.roll(CRATE, PITY, 2, at(0));
        assertSame(EPIC, forced.reward());
        assertTrue(forced.pityTriggered());
        assertEquals(0, forced.newMisses());
    }

    @Test
    void aNaturalQualifyingHitResetsWithoutCountingAsPity() {
        RollEngine.Result<R> natural = RollEngine.roll(CRATE, PITY, 1, at(0.9999999999));
        assertSame(EPIC, natural.reward());
        assertFalse(natural.pityTriggered());
        assertEquals(0, natural.newMisses());
    }

    @Test
    void nothingQualifyingMeansNotForcedAndPityOffCountsNothing() {
        PityRule unreachable = new PityRule(true, 3, 5);
        RollEngine.Result<R> r = RollEngine.roll(CRATE, unreachable, 7, at(0));
        assertSame(COMMON, r.reward());
        assertFalse(r.pityTriggered());
        assertEquals(8, r.newMisses());

        RollEngine.Result<R> off = RollEngine.roll(CRATE, PityRule.OFF, 40, at(0));
        assertFalse(off.pityTriggered());
        assertEquals(0, off.newMisses());
    }
}
