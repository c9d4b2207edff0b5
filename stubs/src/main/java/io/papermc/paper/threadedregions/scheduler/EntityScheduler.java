// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread owning an entity. Once the entity is gone (removed, or a player who
 * quit) scheduling is refused: run* return null, and neither callback runs. A task already
 * scheduled when the entity goes runs its {@code retired} callback instead.
 */
public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
