// Stand-in server: the tick queue behind the global, region and entity schedulers (all on the one main thread).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

/**
 * Tasks may be scheduled from any thread; they are queued thread-safely and run by {@link #runDue}
 * on whichever thread ticks (the main thread). A task scheduled with delay d during tick t runs in
 * tick t + d, so nothing scheduled while a tick runs joins that same tick.
 */
final class MainTasks {
    private final StandinServer server;
    private final AtomicLong tick = new AtomicLong();
    private final AtomicLong seq = new AtomicLong();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<EntityImpl> retiredEntities = new ConcurrentLinkedQueue<>();
    /** Touched by the ticking thread only. */
    private final List<Task> pending = new ArrayList<>();

    MainTasks(StandinServer server) {
        this.server = server;
    }

    long currentTick() {
        return tick.get();
    }

    Task schedule(Plugin plugin, EntityImpl entity, Consumer<ScheduledTask> body, Runnable retired,
                  long delay, long period) {
        Task t = new Task(plugin, entity, body, retired, tick.get() + delay, period, seq.incrementAndGet());
        incoming.add(t);
        return t;
    }

    /** The entity is gone: its queued tasks run their retired callbacks on the next tick. */
    void retire(EntityImpl entity) {
        retiredEntities.add(entity);
    }

    void cancelAll(Plugin plugin) {
        for (Task t : incoming) if (t.plugin == plugin) t.cancel();
        // pending is read only by the ticking thread, but a cancel flag is safe to set from here.
        synchronized (pending) {
            for (Task t : pending) if (t.plugin == plugin) t.cancel();
        }
    }

    /** One tick: advance the counter, then run every task due by now in (due, scheduling) order. */
    void runDue() {
        long now = tick.incrementAndGet();
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            for (Task t; (t = incoming.poll()) != null; ) pending.add(t);
            for (EntityImpl e; (e = retiredEntities.poll()) != null; ) {
                EntityImpl gone = e;
                pending.removeIf(t -> {
                    if (t.entity != gone) return false;
                    if (!t.isCancelled() && t.retired != null) due.add(t);
                    return true;
                });
            }
        }
        // Retired callbacks of a gone entity first: they answer for work scheduled earlier.
        for (Task t : due) run(t.plugin, t.retired);
        due.clear();
        synchronized (pending) {
            pending.removeIf(Task::isCancelled);
            for (Task t : pending) if (t.due <= now) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.seq));
        for (Task t : due) {
            if (t.isCancelled()) continue;
            if (t.entity != null && !t.entity.isValid()) {
                // Retired between the sweep and now (e.g. removed by an earlier task of this tick).
                t.cancelled = true;
                if (t.retired != null) run(t.plugin, t.retired);
                continue;
            }
            run(t.plugin, () -> t.body.accept(t));
            if (t.period > 0) t.due = now + t.period;
            else t.cancelled = true;
        }
        synchronized (pending) {
            pending.removeIf(Task::isCancelled);
        }
    }

    private void run(Plugin plugin, Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            server.log(Level.WARNING, "Task of " + (plugin == null ? "the server" : plugin.getName())
                    + " generated an exception", e);
        }
    }

    /** A task queued for the main thread, optionally owned by an entity. */
    static final class Task implements ScheduledTask {
        final Plugin plugin;
        final EntityImpl entity;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final long period;
        final long seq;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin plugin, EntityImpl entity, Consumer<ScheduledTask> body, Runnable retired, long due,
             long period, long seq) {
            this.plugin = plugin;
            this.entity = entity;
            this.body = body;
            this.retired = retired;
            this.due = due;
            this.period = period;
            this.seq = seq;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
