// Stands in for Bukkit's org.bukkit.scheduler.BukkitScheduler: tasks run on the main thread at tick counts, or on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final Logger LOG = LogManager.getLogger("Server");

    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<BukkitTask> pending = new ConcurrentLinkedQueue<>();
    private final Set<BukkitTask> live = ConcurrentHashMap.newKeySet();
    /** Main thread only. */
    private final PriorityQueue<BukkitTask> queue =
            new PriorityQueue<>(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;
    private volatile Thread mainThread;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less repeats every tick here; Bukkit also turns zero into one but
        // runs a negative period just once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, currentTick, -1);
        async.execute(() -> { if (!t.isCancelled()) run(t); });
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        // Asynchronous tasks never enter live, so they are not cancelled here, whereas Bukkit's
        // cancelTasks cancels them too.
        for (BukkitTask t : live) if (t.owner == plugin) t.cancel();
    }

    /** The tick count, one more each main-thread tick. */
    public long getCurrentTick() { return currentTick; }
    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    /**
     * Takes a null or disabled plug-in, where Bukkit's scheduler throws.
     */
    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, currentTick + Math.max(0, delay), period);
        live.add(t);
        pending.add(t);
        return t;
    }

    /** Host side: one tick on the main thread. Tasks scheduled during a tick run from the next one. */
    public void tick() {
        mainThread = Thread.currentThread();
        long now = ++currentTick;
        for (BukkitTask t; (t = pending.poll()) != null; ) queue.add(t);
        List<BukkitTask> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().nextRun <= now) due.add(queue.poll());
        for (BukkitTask t : due) {
            if (!t.isCancelled()) run(t);
            if (t.period > 0 && !t.isCancelled()) {
                t.nextRun = now + t.period;
                queue.add(t);
            } else {
                live.remove(t);
            }
        }
    }

    /** Host side: stops the worker threads. */
    public void shutdown() { async.shutdownNow(); }

    private static void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            LOG.warn("Task #" + t.id + " for " + (t.owner != null ? t.owner.getName() : "server") + " generated an exception", e);
        }
    }
}
