// Stand-in for Paper's schedulers: global, region and entity tasks (and BukkitScheduler.runTask) run on
// the host's ticks on its main thread; async tasks run on a thread pool.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

final class Tasks implements GlobalRegionScheduler, RegionScheduler, BukkitScheduler {
    private final Host host;
    private final List<Task> queue = new ArrayList<>();
    private long sequence;
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> async = Collections.synchronizedList(new ArrayList<>());
    final Async asyncScheduler = new Async();

    Tasks(Host host) {
        this.host = host;
    }

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final char kind;
        final long period;
        long due;
        long order;
        Entity entity;
        Runnable retired;
        volatile boolean cancelled;
        volatile boolean done;
        Future<?> future;

        Task(Plugin plugin, Consumer<ScheduledTask> body, char kind, long period) {
            if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.body = body;
            this.kind = kind;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            if (done) return CancelledState.ALREADY_EXECUTED;
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            if (future != null) future.cancel(false);
            return CancelledState.CANCELLED_BY_CALLER;
        }

        void runBody() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                host.logger.log(Level.WARNING, "Task for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Task task, long delay) {
        synchronized (queue) {
            task.due = host.getCurrentTick() + delay;
            task.order = sequence++;
            queue.add(task);
        }
        return task;
    }

    private static long positive(long ticks, String what) {
        if (ticks < 1) throw new IllegalArgumentException(what + " ticks may not be <= 0");
        return ticks;
    }

    /** Runs the tasks due at the current tick. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            queue.removeIf(t -> t.cancelled);
            for (Task t : queue) if (t.due <= host.getCurrentTick()) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
            queue.removeAll(due);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.entity != null && !t.entity.isValid()) {
                t.done = true;
                if (t.retired != null) t.retired.run();
                continue;
            }
            t.runBody();
            if (t.period > 0 && !t.cancelled) schedule(t, t.period);
            else t.done = true;
        }
    }

    /** Cancels a plugin's tasks of the given kinds (g global, r region, e entity, a async). */
    void cancel(Plugin plugin, String kinds) {
        List<Task> all = new ArrayList<>();
        synchronized (queue) {
            all.addAll(queue);
        }
        synchronized (async) {
            all.addAll(async);
        }
        for (Task t : all) if (t.plugin == plugin && kinds.indexOf(t.kind) >= 0) t.cancel();
    }

    /** Waits (up to the timeout) until no one-shot async task is pending. */
    void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Task pending = null;
            synchronized (async) {
                async.removeIf(t -> t.done || t.cancelled);
                for (Task t : async) if (t.period == 0) pending = t;
            }
            if (pending == null) return;
            try {
                pending.future.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // the task logs its own failure
            }
        }
    }

    void shutdown() { pool.shutdownNow(); }

    @Override public void execute(Plugin plugin, Runnable run) { schedule(new Task(plugin, t -> run.run(), 'g', 0), 1); }
    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, "g"); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(new Task(plugin, task, 'g', 0), positive(delayTicks, "Delay"));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(new Task(plugin, task, 'g', positive(periodTicks, "Period")), positive(initialDelayTicks, "Initial delay"));
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) { schedule(new Task(plugin, t -> run.run(), 'r', 0), 1); }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        schedule(new Task(plugin, x -> task.run(), 'g', 0), 1);
        // Unlike Bukkit's, the returned task is not tied to the scheduled one, so it cannot cancel
        // it.
        return new BukkitTask() { };
    }

    EntityScheduler entityScheduler(Entity entity) {
        return new EntityScheduler() {
            private Task task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired) {
                Task t = new Task(plugin, body, 'e', 0);
                t.entity = entity;
                t.retired = retired;
                return t;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired) {
                return entity.isValid() ? schedule(task(plugin, body, retired), 1) : null;
            }
        };
    }

    final class Async implements AsyncScheduler {
        private Task submit(Task task, long delay, long period, TimeUnit unit) {
            Runnable body = () -> {
                if (task.cancelled) return;
                task.runBody();
                if (period == 0) task.done = true;
            };
            async.add(task);
            task.future = period > 0 ? pool.scheduleAtFixedRate(body, delay, period, unit) : pool.schedule(body, delay, unit);
            return task;
        }

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return submit(new Task(plugin, task, 'a', 0), 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            if (period < 1) throw new IllegalArgumentException("Period may not be < 1");
            return submit(new Task(plugin, task, 'a', period), initialDelay, period, unit);
        }

        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, "a"); }
    }
}
