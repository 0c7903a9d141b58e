/*
 * Writes server-wide values into the map: online and maximum player counts, online names, version,
 * MOTD, TPS and MSPT from the plugin's monitor, JVM heap use, uptime and an entity count. It
 * relies on NordeLor.getInstance() returning a plugin whose TPS monitor is available.
 */
package com.nordelor.placeholder;

import com.nordelor.NordeLor;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ServerPlaceholders {

    public static void fill(Map<String, String> map) {
        NordeLor plugin = NordeLor.getInstance();

        int online = Bukkit.getOnlinePlayers().size();
        int max    = Bukkit.getMaxPlayers();

        map.put("ONLINE_PLAYERS",  String.valueOf(online));
        map.put("MAX_PLAYERS",     String.valueOf(max));
        // Names are joined with ", ", giving an empty string when nobody is online.
        map.put("ONLINE_LIST",     Bukkit.getOnlinePlayers().stream()
                                        .map(Player::getName)
                                        .collect(Collectors.joining(", ")));
        map.put("SERVER_VERSION",  Bukkit.getVersion());
        map.put("SERVER_MOTD",     Bukkit.getMotd());

        // TPS / MSPT
        double tps  = plugin.getTpsMonitor().getTps();
        double mspt = plugin.getTpsMonitor().getMspt();
        // String.format uses the default locale, so the decimal separator may be a comma.
        map.put("TPS",  String.format("%.2f", tps));
        map.put("MSPT", String.format("%.1f", mspt));

        // RAM
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free bytes, divided by 2^30; 1,610,612,736 bytes gives "1.5".
        // The percentage is taken against maxMemory, not totalMemory.
        double usedGb  = (rt.totalMemory() - rt.freeMemory()) / 1_073_741_824.0;
        double maxGb   = rt.maxMemory() / 1_073_741_824.0;
        double percent = (usedGb / maxGb) * 100.0;
        map.put("RAM_USAGE",   String.format("%.1f", usedGb));
        map.put("RAM_MAX",     String.format("%.1f", maxGb));
        map.put("RAM_PERCENT", String.format("%.1f", percent));

        // Uptime
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        // Hours do not wrap at 24, so 26 h 5 min 3 s gives "26:05:03".
        long h = TimeUnit.MILLISECONDS.toHours(uptimeMs);
        long m = TimeUnit.MILLISECONDS.toMinutes(uptimeMs) % 60;
        long s = TimeUnit.MILLISECONDS.toSeconds(uptimeMs) % 60;
        map.put("UPTIME",      String.format("%02d:%02d:%02d", h, m, s));

        // Total mobs
        long mobs = Bukkit.getWorlds().stream()
                .flatMap(w -> w.getEntities().stream())
                .filter(e -> !(e instanceof Player))
                .count();
        // Every entity in every world that is not a Player is counted.
        map.put("TOTAL_MOBS", String.valueOf(mobs));
    }
}
