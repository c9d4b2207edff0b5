// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread; delays and periods in ticks (at least 1). */
public interface GlobalRegionScheduler {
    /** Runs the task on the next tick. */
    void execute(Plugin plugin, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
