/*
 * Measures server tick rate by counting one run per scheduler tick and converting each 100-tick
 * window's wall-clock time into TPS and milliseconds per tick.
 */
package com.nordelor.tps;

import com.nordelor.NordeLor;

import org.bukkit.scheduler.BukkitRunnable;

public class TpsMonitor extends BukkitRunnable {
    private static final int SAMPLE = 100;
    private long lastTime = System.currentTimeMillis();
    private int tickCount = 0;
    /**
     * Until the first 100-tick window completes, the getters report 20 TPS and 0 mspt.
     */
    private double tps = 20.0;
    private double mspt = 0.0;

    public void start() {
        // A zero delay and a period of one schedule run on every server tick.
        runTaskTimer(NordeLor.getInstance(), 0L, 1L);
    }

    @Override
    public void run() {
        tickCount++;
        if (tickCount >= SAMPLE) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            // For example, 100 ticks over 5000 ms gives 20.0, while 100 ticks over 4000 ms gives
            // 25 and is capped to 20.
            tps = Math.min(20.0, tickCount / (elapsed / 1000.0));
            // Continuing the example, 5000 ms over 100 ticks gives 50.0 mspt.
            mspt = (double) elapsed / tickCount;
            tickCount = 0;
            lastTime = now;
        }
    }

    public double getTps() { return Math.round(tps * 100.0) / 100.0; }
    public double getMspt() { return Math.round(mspt * 10.0) / 10.0; }
}
