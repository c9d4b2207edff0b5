// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread owning a location; the stand-in server has one region, so that is the
 * main thread. Delays and periods in ticks (at least 1).
 */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);
}
