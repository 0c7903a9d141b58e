/*
 * Fills the value map with server-wide entries that need no player: online count, maximum and
 * names, version, MOTD, TPS and MSPT from the TPS monitor, JVM memory, JVM uptime and an entity
 * count. Every value is read at call time, so each template resolution recomputes all of them.
 * That includes a walk over every entity in every world.
 */
package com.nordelor.placeholder;

import com.nordelor.NordeLorFabric;
import com.nordelor.ServerContext;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.class_155;
import net.minecraft.class_3222;

public class ServerPlaceholders {

    public static void fill(Map<String, String> map) {
        int online = ServerContext.getOnlinePlayers().size();
        int max    = ServerContext.getMaxPlayers();

        map.put("ONLINE_PLAYERS", String.valueOf(online));
        map.put("MAX_PLAYERS",    String.valueOf(max));
        // Names are joined with ", "; with nobody online the value is an empty string.
        map.put("ONLINE_LIST",    ServerContext.getOnlinePlayers().stream()
                .map(p -> p.method_7334().getName())
                .collect(Collectors.joining(", ")));
        map.put("SERVER_VERSION", class_155.method_16673().method_48019());
        map.put("SERVER_MOTD",    ServerContext.get().method_3818());

        double tps  = NordeLorFabric.getInstance().getTpsMonitor().getTps();
        double mspt = NordeLorFabric.getInstance().getTpsMonitor().getMspt();
        // TPS gets two decimals and MSPT one; String.format uses the default locale, so the
        // decimal separator can differ between machines.
        map.put("TPS",  String.format("%.2f", tps));
        map.put("MSPT", String.format("%.1f", mspt));

        Runtime rt      = Runtime.getRuntime();
        // Byte counts are divided by 2^30, so 2,147,483,648 used bytes shows as "2.0"; RAM_PERCENT
        // is computed from the unrounded values.
        double  usedGb  = (rt.totalMemory() - rt.freeMemory()) / 1_073_741_824.0;
        double  maxGb   = rt.maxMemory() / 1_073_741_824.0;
        map.put("RAM_USAGE",   String.format("%.1f", usedGb));
        map.put("RAM_MAX",     String.format("%.1f", maxGb));
        map.put("RAM_PERCENT", String.format("%.1f", (usedGb / maxGb * 100)));

        // Hours are not wrapped at 24, so 3,725,000 ms gives "01:02:05" and 100 hours gives
        // "100:00:00".
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        long h = TimeUnit.MILLISECONDS.toHours(uptimeMs);
        long m = TimeUnit.MILLISECONDS.toMinutes(uptimeMs) % 60;
        long s = TimeUnit.MILLISECONDS.toSeconds(uptimeMs) % 60;
        map.put("UPTIME", String.format("%02d:%02d:%02d", h, m, s));

        // Anything in each world's method_27909() that is not a class_3222 is counted, across
        // every world from method_3738().
        long mobs = StreamSupport.stream(ServerContext.get().method_3738().spliterator(), false)
                .flatMap(w -> StreamSupport.stream(w.method_27909().spliterator(), false))
                .filter(e -> !(e instanceof class_3222))
                .count();
        map.put("TOTAL_MOBS", String.valueOf(mobs));
    }
}
