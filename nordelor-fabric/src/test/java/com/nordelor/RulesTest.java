/*
 * Checks TickScheduler on a bare MinecraftServer with no mod loaded, using the overworld's
 * timeOfDay as the tick count, and checks ColorUtil with fixed inputs. The scheduler is static and
 * shared, so down() clears it. sentinel() waits for a later run-once task to show that tasks due
 * earlier have had their ticks.
 */
package com.nordelor;

import static org.junit.jupiter.api.Assertions.*;

import com.nordelor.scheduler.TickScheduler;
import com.nordelor.util.ColorUtil;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TickScheduler on a bare ticking server (no mod), and ColorUtil. */
class RulesTest {
    static MinecraftServer server;

    @BeforeAll
    static void up() {
        // Drops listeners left by servers of earlier test classes, so only this server's tick hook
        // runs.
        Event.resetAll();
        server = new MinecraftServer();
        server.start(() -> {});
        TickScheduler.register(server);
    }

    @AfterAll
    static void down() {
        TickScheduler.clear();
        server.halt();
    }

    static long now() { return server.overworld().timeOfDay; }

    /** Schedules a run-once task on the server thread and waits until it ran. */
    static void sentinel(long delay) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Scheduled on the server thread; done completes on the tick the task runs.
        server.runAndWait(() -> TickScheduler.scheduleOnce(delay, () -> done.complete(null)));
        done.join();
    }

    @Test
    void delaysAndPeriodsCountTicksAndCancelStops() {
        List<Long> once = new CopyOnWriteArrayList<>(), rep = new CopyOnWriteArrayList<>();
        long[] t0 = new long[1];
        TickScheduler.TickTask[] task = new TickScheduler.TickTask[1];
        server.runAndWait(() -> {
            t0[0] = now();
            // Delay 5 runs on the fifth tick and records 5; the task scheduled inside it is added
            // during a tick, so it waits for the next one and records 6.
            TickScheduler.scheduleOnce(5, () -> {
                once.add(now() - t0[0]);
                TickScheduler.scheduleOnce(0, () -> once.add(now() - t0[0])); // during a tick: a later tick
            });
            // Delay 2, then every 3: runs at 2, 5 and 8.
            task[0] = TickScheduler.scheduleRepeating(2, 3, () -> rep.add(now() - t0[0]));
        });
        ModFixture.await("three runs", () -> rep.size() >= 3);
        // Cancelled on the server thread; a sentinel 10 ticks later then shows that the run count
        // stayed put.
        server.runAndWait(task[0]::cancel);
        int runs = rep.size();
        sentinel(10);
        assertEquals(List.of(5L, 6L), once);
        // Only the first three runs are compared, since a fourth may land before the cancel.
        assertEquals(List.of(2L, 5L, 8L), rep.subList(0, 3));
        assertEquals(runs, rep.size());
    }

    @Test
    void tasksFromOtherThreadsRunOnServerThreadAndFailuresDoNotStopOthers() {
        CompletableFuture<String> ran = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            // Scheduled from a pool thread; the scheduler logs the throwing task and the next one
            // still runs, on the server thread.
            TickScheduler.scheduleOnce(1, () -> { throw new IllegalStateException("boom"); });
            TickScheduler.scheduleOnce(1, () -> ran.complete(Thread.currentThread().getName()));
        }).join();
        assertEquals("Server thread", ran.join());
    }

    @Test
    void clearDropsPendingTasks() {
        List<String> ran = new CopyOnWriteArrayList<>();
        server.runAndWait(() -> {
            TickScheduler.scheduleOnce(2, () -> ran.add("once"));
            TickScheduler.scheduleRepeating(1, 1, () -> ran.add("repeating"));
            // Cleared in the same server-thread step, before any tick, so neither task ever runs;
            // the sentinel waits past both delays.
            TickScheduler.clear();
        });
        sentinel(5);
        assertEquals(List.of(), ran);
    }

    @Test
    void colorCodes() {
        // &A and &L become lower-case codes, while &z, which is not a colour code, and a lone
        // trailing & stay.
        assertEquals("§aGreen §lbold &zkept &", ColorUtil.mc("&AGreen &Lbold &zkept &"));
        assertEquals("Green bold &z", ColorUtil.strip("§aGreen §Lbold &z"));
        assertEquals("", ColorUtil.mc(null));
        assertEquals("", ColorUtil.strip(null));
        // 0 gives §f, and the other cases map hex colours to codes, even a near-black one to §0.
        assertEquals("§f", ColorUtil.discordColorToMc(0));
        assertEquals("§c", ColorUtil.discordColorToMc(0xFF5555));
        assertEquals("§a", ColorUtil.discordColorToMc(0x55FF55));
        assertEquals("§1", ColorUtil.discordColorToMc(0x0000B0));
        assertEquals("§0", ColorUtil.discordColorToMc(0x010101));
    }
}
