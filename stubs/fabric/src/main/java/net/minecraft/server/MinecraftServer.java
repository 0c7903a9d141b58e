// Stand-in for Minecraft's MinecraftServer: the server thread ticking 20 times a second, the
// overworld, the players and the command manager.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {
    private static final Logger LOG = LogManager.getLogger("Minecraft");
    /** Every line the server printed ([to x], [broadcast], [kick x], console feedback). */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final class_3218 overworld = new class_3218(new class_2960("minecraft", "overworld"));
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170(class_2170.class_5364.DEDICATED);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile boolean running;

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }

    /** getCommandSource: the console */
    public class_2168 method_3739() { return new class_2168(this, null); }

    /** getWorlds */
    public Iterable<class_3218> method_3738() { return List.of(overworld); }

    /** getMaxPlayerCount */
    public int method_3802() { return 20; }

    /** getServerMotd */
    public String method_3818() { return "A Minecraft Server"; }

    public class_3218 overworld() { return overworld; }

    /** A printed line: to the log (log4j) or plainly to stdout. */
    public void print(String line, boolean log) {
        printed.add(line);
        if (log) LOG.info(line);
        else System.out.println(line);
    }

    /** Starts the server thread; onStarted runs on it first. */
    public void start(Runnable onStarted) {
        running = true;
        thread = new Thread(() -> {
            onStarted.run();
            long next = System.nanoTime();
            while (running) {
                try {
                    Runnable r;
                    while ((r = tasks.poll()) != null) r.run();
                    overworld.timeOfDay++;
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                } catch (RuntimeException e) {
                    LOG.error("Exception in server tick", e);
                }
                next += TimeUnit.MILLISECONDS.toNanos(50);
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
            Runnable r;
            while ((r = tasks.poll()) != null) r.run();
        }, "Server thread");
        thread.start();
    }

    /** Runs a task on the server thread and waits for it (runs inline when already there). */
    public void runAndWait(Runnable r) {
        if (Thread.currentThread() == thread) { r.run(); return; }
        if (!running) return;
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            try { r.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        done.join();
    }

    /** Ends the tick loop (after the current task). */
    public void halt() { running = false; }

    public boolean isRunning() { return running; }
}
