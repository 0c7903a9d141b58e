/*
 * Converts '&' formatting codes to '§' codes, removes '§' codes from text, and maps a 24-bit RGB
 * integer to the nearest of sixteen legacy chat colors.
 */
package com.nordelor.util;

public class ColorUtil {

    public static String mc(String text) {
        if (text == null) return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            // Stops one short of the end so a trailing '&' has no code to read.
            if (chars[i] == '&' && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i]     = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String strip(String text) {
        if (text == null) return "";
        // The match ignores case, so '§A' is removed as well as '§a', and a lone '§' with no valid
        // code after it is left in place.
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    public static String discordColorToMc(int rgb) {
        // Zero returns white before the search; by distance alone it would pick '§0', black.
        if (rgb == 0) return "§f";
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >>  8) & 0xFF;
        int b =  rgb        & 0xFF;

        // Legacy chat color codes with their RGB values; the nearest one is picked
        String[][] colors = {
            {"§0", "0","0","0"},      {"§1", "0","0","170"},   {"§2", "0","170","0"},
            {"§3", "0","170","170"},  {"§4", "170","0","0"},   {"§5", "170","0","170"},
            {"§6", "255","170","0"},  {"§7", "170","170","170"},{"§8", "85","85","85"},
            {"§9", "85","85","255"},  {"§a", "85","255","85"},  {"§b", "85","255","255"},
            {"§c", "255","85","85"},  {"§d", "255","85","255"}, {"§e", "255","255","85"},
            {"§f", "255","255","255"}
        };

        String best = "§f";
        double minDist = Double.MAX_VALUE;
        for (String[] entry : colors) {
            int cr = Integer.parseInt(entry[1]);
            int cg = Integer.parseInt(entry[2]);
            int cb = Integer.parseInt(entry[3]);
            // Squared distance ranks entries the same way true distance does; 0x55FF56 lies at
            // distance 1 from '§a'. Strict '<' keeps the earlier entry on ties.
            double dist = Math.pow(r - cr, 2) + Math.pow(g - cg, 2) + Math.pow(b - cb, 2);
            if (dist < minDist) {
                minDist = dist;
                best    = entry[0];
            }
        }
        return best;
    }
}
