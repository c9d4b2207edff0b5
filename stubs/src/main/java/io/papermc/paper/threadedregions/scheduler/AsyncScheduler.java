// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on a thread pool, off the main thread; delays in wall-clock time. */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                 TimeUnit unit);

    void cancelTasks(Plugin plugin);
}
