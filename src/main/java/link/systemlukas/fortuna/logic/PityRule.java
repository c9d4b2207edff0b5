package link.systemlukas.fortuna.logic;

/**
 * Pity counter rule: after enough misses, the next opening is guaranteed to
 * yield a reward of at least {@code minRank}. Which rank qualifies is
 * configurable per crate.
 */
public record PityRule(boolean enabled, int threshold, int minRank) {

    /**
     * A threshold of 0 is allowed only because the rule is disabled.
     */
    public static final PityRule OFF = new PityRule(false, 0, 0);

    public PityRule {
        if (enabled && threshold < 1) {
            throw new IllegalArgumentException("pity threshold must be at least 1");
        }
    }

    /** Whether the next opening is guaranteed to come from the qualifying rarity. */
    public boolean guaranteed(int missesSoFar) {
        // Example: threshold 10, 9 misses → the 10th opening is guaranteed.
        return enabled && missesSoFar + 1 >= threshold;
    }

    public boolean qualifies(int rank) {
        // minRank itself qualifies.
        return rank >= minRank;
    }

    /** Opens until the guarantee kicks in, 1 = next one guaranteed, 0 when pity is off. */
    public int opensUntilGuarantee(int missesSoFar) {
        // Example: threshold 10, 3 misses → 7. Misses at or past the threshold clamp to 1.
        return enabled ? Math.max(1, threshold - missesSoFar) : 0;
    }
}
