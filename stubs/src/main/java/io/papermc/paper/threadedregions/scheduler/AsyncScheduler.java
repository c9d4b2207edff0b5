// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on a thread pool, off the main thread. */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void cancelTasks(Plugin plugin);
}
