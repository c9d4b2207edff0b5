package link.systemlukas.fortuna.util;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's only way to schedule work. Everything goes through the region-aware schedulers,
 * which Paper and Folia both provide, so the same code runs on either server: world work on the
 * region owning a location, player work on the entity's own thread, server-wide work on the
 * global region, and blocking work off all of them.
 */
public final class Sched {

    private final JavaPlugin plugin;

    public Sched(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs off the server threads, so the task may block (database, file I/O). */
    public void async(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Runs on the global region on a later tick, never inline, even when called from there. */
    public void global(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Runs on the global region after {@code delayTicks} server ticks. */
    public void globalLater(long delayTicks, Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), ticks(delayTicks));
    }

    /**
     * Runs on the global region every {@code periodTicks} until the plug-in is disabled. The
     * first run also waits one period, so a caller that wants an early first run schedules it
     * separately.
     */
    public void globalRepeat(long periodTicks, Consumer<ScheduledTask> task) {
        long period = ticks(periodTicks);
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task, period, period);
    }

    /** Runs on the entity's owning thread; nothing runs if the entity is gone. */
    public void entity(Entity entity, Runnable task) {
        entity(entity, task, null);
    }

    /**
     * Runs {@code task} on the entity's owning thread, or {@code retired} (when not null) instead
     * if the entity is removed first. Exactly one of the two runs, so callers can release locks or
     * complete futures in either branch.
     */
    public void entity(Entity entity, Runnable task, Runnable retired) {
        ScheduledTask scheduled = entity.getScheduler().run(plugin, t -> task.run(), retired);
        // A scheduler that is already retired refuses the task with null and calls neither
        // callback itself, so the fallback is run here on the calling thread.
        if (scheduled == null && retired != null) {
            retired.run();
        }
    }

    /** Runs on the entity's owning thread after {@code delayTicks}; dropped if the entity is gone. */
    public void entityLater(Entity entity, long delayTicks, Runnable task) {
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, ticks(delayTicks));
    }

    /** Runs on the region that owns {@code location}. */
    public void at(Location location, Runnable task) {
        plugin.getServer().getRegionScheduler().execute(plugin, location, task);
    }

    /** Runs on the region that owns {@code location} after {@code delayTicks}. */
    public void atLater(Location location, long delayTicks, Runnable task) {
        plugin.getServer().getRegionScheduler().runDelayed(plugin, location, t -> task.run(), ticks(delayTicks));
    }

    /**
     * Runs on the region that owns {@code location} every {@code periodTicks}, starting on the next
     * tick so an animation's first frame shows at once. The returned handle, also passed to each
     * run, cancels the repetition.
     */
    public ScheduledTask atRepeat(Location location, long periodTicks, Consumer<ScheduledTask> task) {
        return plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, location, task, 1, ticks(periodTicks));
    }

    /** The delayed and repeating schedulers reject anything below one tick. */
    private static long ticks(long ticks) {
        return Math.max(1, ticks);
    }
}
