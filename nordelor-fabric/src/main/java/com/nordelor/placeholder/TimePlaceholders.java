/*
 * Fills time, weather and difficulty entries from the player's world, or from the first world the
 * server iterates when no player is given. If no world is found, it stores fixed defaults and
 * returns early.
 */
package com.nordelor.placeholder;

import com.nordelor.ServerContext;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class TimePlaceholders {

    public static void fill(Map<String, String> map, class_3222 player) {
        class_3218 world = player != null ? player.method_51469() : null;
        // Fall back to the first loaded world
        if (world == null) {
            Iterator<class_3218> it = ServerContext.get().method_3738().iterator();
            if (it.hasNext()) world = it.next();
        }

        if (world == null) {
            map.put("MC_TIME_RAW",  "0");
            map.put("MC_TIME_24",   "00:00");
            map.put("MC_TIME_12",   "AM 12:00");
            map.put("WEATHER",      "Unknown");
            map.put("DIFFICULTY",   "Unknown");
            return;
        }

        // The value is taken modulo 24000 and scaled to 1440 minutes with a six-hour offset. For
        // example, 18000 gives 1080 minutes and hour (18+6)%24 = 0, so the results are "00:00" and
        // "AM 12:00".
        long rawTime = world.method_8532() % 24000L;
        map.put("MC_TIME_RAW", String.valueOf(rawTime));

        int totalMinutes = (int) ((rawTime / 24000.0) * 1440);
        int h   = (totalMinutes / 60 + 6) % 24; // rawTime=0 is 06:00
        int min = totalMinutes % 60;

        map.put("MC_TIME_24", String.format("%02d:%02d", h, min));

        String ampm = h < 12 ? "AM" : "PM";
        // Hours 0 and 12 both show as 12, and AM applies below hour 12, so hour 12 gives "PM
        // 12:00".
        int    h12  = h % 12; if (h12 == 0) h12 = 12;
        map.put("MC_TIME_12", String.format("%s %02d:%02d", ampm, h12, min));

        // Thunder takes precedence over rain
        String weather;
        if      (world.method_8546()) weather = "Storm";
        else if (world.method_8419()) weather = "Rain";
        else                           weather = "Clear";
        map.put("WEATHER",   weather);
        // The value is the method_5460() string of the world's method_8407(), upper-cased.
        map.put("DIFFICULTY", world.method_8407().method_5460().toUpperCase());
    }
}
