/*
 * Chat color helpers: mc turns ampersand codes into section-sign codes, strip removes codes after
 * translating them, and discordColorToMc maps a packed 0xRRGGBB integer to one of sixteen legacy
 * codes.
 */
package com.nordelor.util;

import net.md_5.bungee.api.ChatColor;

public class ColorUtil {
    public static String mc(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String strip(String text) {
        return ChatColor.stripColor(mc(text));
    }

    // Picks the legacy chat color closest to the given RGB value by squared distance.
    public static String discordColorToMc(int rgb) {
        // Zero maps to white, not to black, which would otherwise be its nearest match.
        if (rgb == 0) return "§f";
        // The masks keep only the low 24 bits, so any alpha or higher bits are ignored.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        String[][] colors = {
            {"§0", "0","0","0"}, {"§1", "0","0","170"}, {"§2", "0","170","0"},
            {"§3", "0","170","170"}, {"§4", "170","0","0"}, {"§5", "170","0","170"},
            {"§6", "255","170","0"}, {"§7", "170","170","170"}, {"§8", "85","85","85"},
            {"§9", "85","85","255"}, {"§a", "85","255","85"}, {"§b", "85","255","255"},
            {"§c", "255","85","85"}, {"§d", "255","85","255"}, {"§e", "255","255","85"},
            {"§f", "255","255","255"}
        };
        String best = "§f"; double minDist = Double.MAX_VALUE;
        for (String[] entry : colors) {
            int cr = Integer.parseInt(entry[1]), cg = Integer.parseInt(entry[2]), cb = Integer.parseInt(entry[3]);
            double dist = Math.pow(r-cr,2) + Math.pow(g-cg,2) + Math.pow(b-cb,2);
            // Strict less-than keeps the earlier table entry on ties. For example, 0xFF0000 is
            // 7225 from §4 and 14450 from §c, so it maps to §4.
            if (dist < minDist) { minDist = dist; best = entry[0]; }
        }
        return best;
    }
}
