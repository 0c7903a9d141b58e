package com.nordelor.scheduler;

import com.nordelor.ServerContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Runs tasks on the server thread at the end of each server tick. Delays and periods are in
 * ticks (20 per second). Tasks may be scheduled from any thread, for example database and JDA
 * callbacks; a task scheduled during a tick first runs on a later tick.
 */
public class TickScheduler {

    private static final List<TickTask> TASKS = new CopyOnWriteArrayList<>();
    private static MinecraftServer current;

    /** A scheduled task; cancel() stops it before its next run. */
    public static final class TickTask {
        private final Runnable action;
        private final long period; // 0 = run once
        private long wait;
        private volatile boolean done;

        private TickTask(Runnable action, long delay, long period) {
            this.action = action;
            this.wait = delay;
            this.period = period;
        }

        public void cancel() { done = true; }
    }

    /**
     * Hooks the end of every tick of this server. One hook per server: a hook left by an earlier
     * server in the same JVM stays idle, and a second call for the same server adds none.
     */
    public static void register(MinecraftServer server) {
        if (server == current) return;
        current = server;
        ServerTickEvents.END_SERVER_TICK.register(s -> { if (s == server && server == current) tick(); });
    }

    /** Runs after delay ticks, then every period ticks, until cancelled. */
    public static TickTask scheduleRepeating(long delay, long period, Runnable action) {
        // Period 0 marks a one-shot task, so a zero or negative period becomes 1, which runs every
        // tick.
        return add(new TickTask(action, delay, Math.max(1, period)));
    }

    /** Runs once after delay ticks; 0 means the next tick. */
    public static TickTask scheduleOnce(long delay, Runnable action) {
        return add(new TickTask(action, delay, 0));
    }

    /** Drops every pending task. */
    public static void clear() {
        // Cancelling first makes a tick that is still iterating an older snapshot skip these
        // tasks.
        TASKS.forEach(TickTask::cancel);
        TASKS.clear();
    }

    private static TickTask add(TickTask task) {
        TASKS.add(task);
        return task;
    }

    // Iterates a snapshot, so tasks added while it runs wait for the next tick.
    private static void tick() {
        for (TickTask t : TASKS) {
            // wait is decremented before the test, so delay 0 and delay 1 both run on the first
            // tick, and delay 3 runs on the third. A repeating task resets wait to period, so
            // period 2 runs every second tick.
            if (t.done || --t.wait > 0) continue;
            t.wait = t.period;
            // A one-shot task is marked done before its action runs, so it is still removed if the
            // action throws.
            if (t.period == 0) t.done = true;
            try {
                t.action.run();
            } catch (Exception e) {
                ServerContext.getLogger().warning("[NordeLor] Scheduled task failed: " + e);
            }
        }
        TASKS.removeIf(t -> t.done);
    }
}
