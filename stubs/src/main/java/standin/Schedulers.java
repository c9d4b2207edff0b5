// Stand-in server: Paper's Folia-style schedulers (global, region, entity on the main thread; async on a pool).
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** The four schedulers; the stand-in has one region, so region and entity tasks run on the main thread. */
final class Schedulers {
    private Schedulers() {
    }

    static void requirePositive(long ticks, String what) {
        if (ticks < 1) throw new IllegalArgumentException(what + " must be at least 1 tick, was " + ticks);
    }

    /**
     * Only execute, runDelayed and runAtFixedRate exist here; Paper's GlobalRegionScheduler also
     * has run and cancelTasks, which this stub lacks.
     */
    static final class Global implements GlobalRegionScheduler {
        private final MainTasks tasks;

        Global(MainTasks tasks) {
            this.tasks = tasks;
        }

        @Override
        public void execute(Plugin plugin, Runnable run) {
            tasks.schedule(plugin, null, t -> run.run(), null, 1, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            requirePositive(delayTicks, "delay");
            return tasks.schedule(plugin, null, task, null, delayTicks, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            requirePositive(initialDelayTicks, "initial delay");
            requirePositive(periodTicks, "period");
            return tasks.schedule(plugin, null, task, null, initialDelayTicks, periodTicks);
        }
    }

    /** The location only names the region; with one region it changes nothing. */
    static final class Region implements RegionScheduler {
        private final Global global;

        Region(Global global) {
            this.global = global;
        }

        @Override
        public void execute(Plugin plugin, Location location, Runnable run) {
            global.execute(plugin, run);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long delayTicks) {
            return global.runDelayed(plugin, task, delayTicks);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                            long initialDelayTicks, long periodTicks) {
            return global.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
        }
    }

    /** Bound to one entity: refuses work once the entity is gone. */
    static final class Entity implements EntityScheduler {
        private final MainTasks tasks;
        private final EntityImpl entity;

        Entity(MainTasks tasks, EntityImpl entity) {
            this.tasks = tasks;
            this.entity = entity;
        }

        /**
         * Only run and runDelayed exist here; Paper's EntityScheduler also offers execute with a
         * delay and runAtFixedRate.
         */
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            if (!entity.isValid()) return null;
            return tasks.schedule(plugin, entity, task, retired, 1, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long delayTicks) {
            requirePositive(delayTicks, "delay");
            if (!entity.isValid()) return null;
            return tasks.schedule(plugin, entity, task, retired, delayTicks, 0);
        }
    }

    /** Runs on a cached thread pool. */
    static final class Async implements AsyncScheduler {
        private final StandinServer server;
        private final ExecutorService pool = Executors.newCachedThreadPool(daemon("standin-async"));
        private final Set<AsyncTask> live = ConcurrentHashMap.newKeySet();

        Async(StandinServer server) {
            this.server = server;
        }

        ExecutorService pool() {
            return pool;
        }

        /**
         * runNow and cancelTasks are the only scheduling calls here; Paper's AsyncScheduler also
         * has runDelayed and runAtFixedRate, which take a TimeUnit.
         */
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            AsyncTask t = new AsyncTask(plugin);
            live.add(t);
            pool.execute(() -> runOnce(t, task));
            return t;
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (AsyncTask t : live) if (t.plugin == plugin) t.cancel();
        }

        void shutdown() {
            for (AsyncTask t : live) t.cancel();
            pool.shutdown();
            try {
                // Work already running (e.g. a database write) gets a moment to finish.
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void runOnce(AsyncTask t, Consumer<ScheduledTask> task) {
            if (!t.cancelled) {
                try {
                    task.accept(t);
                } catch (Throwable e) {
                    server.log(Level.WARNING, "Async task of " + t.plugin.getName() + " generated an exception", e);
                }
            }
            live.remove(t);
        }

        private final class AsyncTask implements ScheduledTask {
            final Plugin plugin;
            volatile boolean cancelled;

            AsyncTask(Plugin plugin) {
                this.plugin = plugin;
            }

            /**
             * This returns nothing, unlike Paper's cancel, which reports a CancelledState; it only
             * sets the flag, so a task that is already running still finishes.
             */
            @Override
            public void cancel() {
                cancelled = true;
                live.remove(this);
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        }
    }

    static ThreadFactory daemon(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            // Daemon threads never keep the JVM alive after stop.
            t.setDaemon(true);
            return t;
        };
    }
}
