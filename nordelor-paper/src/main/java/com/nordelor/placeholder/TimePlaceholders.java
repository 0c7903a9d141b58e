/*
 * Writes in-game time, weather and difficulty from the player's world. Without a player it uses
 * the first world Bukkit lists, and if there are no worlds it writes fixed fallback values.
 */
package com.nordelor.placeholder;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TimePlaceholders {

    public static void fill(Map<String, String> map, Player player) {
        World world = player != null ? player.getWorld() : null;
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }

        if (world != null) {
            long rawTime = world.getTime();
            map.put("MC_TIME_RAW", String.valueOf(rawTime));

            // Formatting in-game time
            int totalMinutes = (int)((rawTime / 24000.0) * 1440);
            int h = (totalMinutes / 60 + 6) % 24;
            int m = totalMinutes % 60;

            // 24h format
            map.put("MC_TIME_24", String.format("%02d:%02d", h, m));

            // 12h format
            String ampm = h < 12 ? "AM" : "PM";
            // Hour 0 or 12 shows as 12, and AM/PM goes before the time, so h=13 gives "PM 01:00".
            int h12 = h % 12;
            if (h12 == 0) h12 = 12;
            map.put("MC_TIME_12", String.format("%s %02d:%02d", ampm, h12, m));

            // Weather
            String weather;
            // Thunder is tested first, so a world reporting both thunder and a storm is labelled
            // "Storm", not "Rain".
            if (world.isThundering()) weather = "Storm";
            else if (world.hasStorm()) weather = "Rain";
            else weather = "Clear";
            map.put("WEATHER", weather);

            // Difficulty
            map.put("DIFFICULTY", world.getDifficulty().name());
        } else {
            map.put("MC_TIME_RAW", "0");
            map.put("MC_TIME_24", "00:00");
            map.put("MC_TIME_12", "AM 12:00");
            map.put("WEATHER", "Unknown");
            map.put("DIFFICULTY", "Unknown");
        }
    }
}
