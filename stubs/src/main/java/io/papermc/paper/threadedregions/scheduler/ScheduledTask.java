// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask API (the real Paper API is not served here).
package io.papermc.paper.threadedregions.scheduler;

/** A scheduled task; cancelling stops every later run (a run already going finishes). */
public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
