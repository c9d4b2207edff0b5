package link.systemlukas.fortuna.crate.animation;

/**
 * Plays one style of crate opening.
 *
 * <p>An implementation hands the reward over through {@link OpeningSession#finish()},
 * which delivers only once however often it is called.
 */
public interface Animation {

    /**
     * Every path should end in session.finish(), since that is where the reward is handed over.
     */
    void play(OpeningSession session);
}
