/*
 * Fills the value map with per-player entries: identity, health, food, level, game mode, block
 * position, dimension and held items. Numbers become plain strings, and three helpers turn the
 * game mode, dimension key and item id into readable text. PlaceholderRegistry calls this only
 * when a player is given and after the global, server and time entries, so these keys replace
 * earlier ones of the same name; caller extras still override them.
 */
package com.nordelor.placeholder;

import com.nordelor.util.ColorUtil;

import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public class PlayerPlaceholders {

    public static void fill(Map<String, String> map, class_3222 p) {
        String name = p.method_7334().getName();
        map.put("MCID",           name);
        // DISPLAYNAME is the color-stripped string of method_5476(), while MCID is the name from
        // method_7334().
        map.put("DISPLAYNAME",    ColorUtil.strip(p.method_5476().getString()));
        map.put("UUID",           p.method_5667().toString());
        // Ping and client info are stub values
        map.put("PING",           "0");
        map.put("CLIENT_VERSION", "Unknown");
        map.put("CLIENT_LANGUAGE","Unknown");
        // The int casts truncate, so a value of 19.5 becomes "19".
        map.put("HP",             String.valueOf((int) p.method_6032()));
        map.put("MAX_HP",         String.valueOf((int) p.method_6063()));
        map.put("FOOD",           String.valueOf(p.method_7344().method_7586()));
        map.put("EXP_LEVEL",      String.valueOf(p.field_7520));
        map.put("GAME_MODE",      formatGameMode(p.field_13974.method_14257()));
        // Each coordinate comes from method_24515(), so X, Y and Z are always whole numbers.
        map.put("X",              String.valueOf(p.method_24515().method_10263()));
        map.put("Y",              String.valueOf(p.method_24515().method_10264()));
        map.put("Z",              String.valueOf(p.method_24515().method_10260()));
        String worldKey = p.method_51469().method_27983().method_29177().toString();
        map.put("DIMENSION_RAW",  worldKey);
        map.put("DIMENSION",      formatDimension(worldKey));
        map.put("ITEM_IN_HAND",   formatItem(p.method_6047()));
        map.put("ITEM_IN_OFFHAND",formatItem(p.method_6079()));
    }

    /**
     * Null gives "UNKNOWN"; the switch expression has no default, so each of the four listed
     * constants maps to its upper-case label.
     */
    private static String formatGameMode(class_1934 gm) {
        if (gm == null) return "UNKNOWN";
        return switch (gm) {
            case field_9215 -> "SURVIVAL";
            case field_9220 -> "CREATIVE";
            case field_9216 -> "ADVENTURE";
            case field_9219 -> "SPECTATOR";
        };
    }

    /**
     * Only the three listed keys get friendly names; any other key passes through unchanged, so
     * "mymod:sky" stays "mymod:sky".
     */
    private static String formatDimension(String key) {
        return switch (key) {
            case "minecraft:overworld"  -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end"    -> "The End";
            default                      -> key;
        };
    }

    /**
     * Title-cases the method_12832() part of the registry id, so "diamond_sword" becomes "Diamond
     * Sword"; a null stack, or one where method_7960() is true, gives "Empty".
     */
    private static String formatItem(class_1799 item) {
        if (item == null || item.method_7960()) return "Empty";
        String id   = class_7923.field_41178.method_10221(item.method_7909()).method_12832();
        String name = id.replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        // The isEmpty check skips the empty pieces left by consecutive underscores, and trim
        // removes the trailing space added after the last word.
        for (String w : name.split(" ")) {
            if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0)))
                                 .append(w.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
