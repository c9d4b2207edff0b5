package link.systemlukas.fortuna.crate.animation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One opening, from the pull to the hand-over. Animations can read everything about it
 * but cannot change it.
 */
public final class OpeningSession {

    private final Player player;
    private final Crate crate;
    private final Reward reward;
    private final Rarity rarity;
    private final long openId;
    private final boolean pityTriggered;
    private final Location crateLocation;
    private final Consumer<OpeningSession> delivery;
    /**
     * Guards finish across threads: compareAndSet lets exactly one caller through, even when two
     * calls race.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Copy-on-write, so cleanups can be registered from scheduled tasks while cleanup() is
     * iterating without a concurrent-modification failure.
     */
    private final List<Runnable> cleanups = new CopyOnWriteArrayList<>();

    public OpeningSession(Player player, Crate crate, Reward reward, Rarity rarity,
                          long openId, boolean pityTriggered, Location crateLocation,
                          Consumer<OpeningSession> delivery) {
        this.player = player;
        this.crate = crate;
        this.reward = reward;
        this.rarity = rarity;
        this.openId = openId;
        this.pityTriggered = pityTriggered;
        this.crateLocation = crateLocation;
        this.delivery = delivery;
    }

    public Player player() {
        return player;
    }

    public Crate crate() {
        return crate;
    }

    public Reward reward() {
        return reward;
    }

    public Rarity rarity() {
        return rarity;
    }

    public long openId() {
        return openId;
    }

    public boolean pityTriggered() {
        return pityTriggered;
    }

    public Location crateLocation() {
        return crateLocation;
    }

    public boolean isFinished() {
        return finished.get();
    }

    /** Registers something the animation spawned or locked, to be released by {@link #cleanup()}. */
    public void onCleanup(Runnable cleanup) {
        cleanups.add(cleanup);
    }

    /**
     * Hands the reward over. Only the first call delivers; later calls do nothing.
     */
    public void finish() {
        // A later call, such as the menu closing after the roulette has already finished, returns
        // here without delivering again.
        if (!finished.compareAndSet(false, true)) return;
        // The flag is set before delivery, so a re-entrant finish from inside the delivery is also
        // ignored.
        delivery.accept(this);
    }

    /** Runs every registered cleanup and forgets them. */
    public void cleanup() {
        for (Runnable c : cleanups) {
            try {
                c.run();
            } catch (RuntimeException ignored) {
                // One failing cleanup must not stop the rest.
            }
        }
        // Cleared after running, so a second cleanup() call does nothing.
        cleanups.clear();
    }
}
