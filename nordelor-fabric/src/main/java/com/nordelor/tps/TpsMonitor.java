/*
 * Counts ticks from a TickScheduler task and, after each batch of SAMPLE ticks, turns the elapsed
 * wall time into TPS and MSPT; until the first batch ends, the getters return 20 and 0.
 */
package com.nordelor.tps;

import com.nordelor.scheduler.TickScheduler;

public class TpsMonitor {
    private static final int SAMPLE = 100;
    private long lastTime = System.currentTimeMillis();
    private int tickCount = 0;
    private double tps = 20.0;
    private double mspt = 0.0;
    private TickScheduler.TickTask task;

    public void start() {
        task = TickScheduler.scheduleRepeating(0, 1, this::run);
    }

    // Recomputes TPS and MSPT once every SAMPLE ticks
    private void run() {
        tickCount++;
        if (tickCount >= SAMPLE) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            // Capped at 20: 100 ticks over 4000 ms would be 25 and is reported as 20, while 100
            // ticks over 10000 ms gives 10.
            tps = Math.min(20.0, tickCount / (elapsed / 1000.0));
            mspt = (double) elapsed / tickCount;
            tickCount = 0;
            lastTime = now;
        }
    }

    public void cancel() {
        if (task != null) task.cancel();
    }

    public double getTps() {
        return Math.round(tps * 100.0) / 100.0;
    }

    public double getMspt() {
        return Math.round(mspt * 10.0) / 10.0;
    }
}
