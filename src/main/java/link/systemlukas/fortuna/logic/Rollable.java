package link.systemlukas.fortuna.logic;

/**
 * A single reward that gets drawn from the weighted table.
 * {@link #weight()} sets its chance, {@link #rank()} is used for pity.
 */
public interface Rollable {

    String id();

    /**
     * Relative, must be positive and finite; WeightedTable rejects anything else.
     */
    double weight();

    /** Only matters with pity: the guarantee targets a minimum rank. */
    int rank();
}
