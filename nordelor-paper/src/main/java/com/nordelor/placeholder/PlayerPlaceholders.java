/*
 * Writes one player's values into the map as strings: identity, ping, health, food, level, game
 * mode, block coordinates, dimension and the items held in each hand. The registry calls it only
 * with a non-null player. The dimension is derived in two steps: the world name is turned into a
 * namespaced id, and that id is turned into a display label.
 */
package com.nordelor.placeholder;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerPlaceholders {

    public static void fill(Map<String, String> map, Player player) {
        map.put("MCID", player.getName());
        // Colour codes are stripped so the display name is plain text.
        map.put("DISPLAYNAME", ChatColor.stripColor(player.getDisplayName()));
        map.put("UUID", player.getUniqueId().toString());
        map.put("PING", String.valueOf(player.getPing()));
        // These two keys always hold the fixed text "Unknown".
        map.put("CLIENT_VERSION", "Unknown");
        map.put("CLIENT_LANGUAGE", "Unknown");

        // The cast truncates, so 19.5 health becomes "19".
        map.put("HP", String.valueOf((int) player.getHealth()));
        map.put("MAX_HP", String.valueOf((int) player.getMaxHealth()));

        map.put("FOOD", String.valueOf(player.getFoodLevel()));
        map.put("EXP_LEVEL", String.valueOf(player.getLevel()));

        map.put("GAME_MODE", formatGameMode(player.getGameMode()));

        // Coordinates
        map.put("X", String.valueOf(player.getLocation().getBlockX()));
        map.put("Y", String.valueOf(player.getLocation().getBlockY()));
        map.put("Z", String.valueOf(player.getLocation().getBlockZ()));

        // Dimension
        String worldName = player.getWorld().getName();
        // Only the three default world folder names are mapped; any other name passes through both
        // steps unchanged, so both keys hold it. For example, "world_nether" becomes
        // "minecraft:the_nether", then "Nether".
        String dimensionRaw = worldToRaw(worldName);
        map.put("DIMENSION_RAW", dimensionRaw);
        map.put("DIMENSION", rawToDimension(dimensionRaw));

        // Items in hand
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        map.put("ITEM_IN_HAND", formatItem(mainHand));
        map.put("ITEM_IN_OFFHAND", formatItem(offHand));
    }

    /**
     * Each of the four modes returns its own constant name.
     */
    private static String formatGameMode(GameMode gm) {
        return switch (gm) {
            case SURVIVAL -> "SURVIVAL";
            case CREATIVE -> "CREATIVE";
            case ADVENTURE -> "ADVENTURE";
            case SPECTATOR -> "SPECTATOR";
        };
    }

    private static String worldToRaw(String name) {
        return switch (name) {
            case "world" -> "minecraft:overworld";
            case "world_nether" -> "minecraft:the_nether";
            case "world_the_end" -> "minecraft:the_end";
            default -> name;
        };
    }

    private static String rawToDimension(String raw) {
        return switch (raw) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "The End";
            default -> raw;
        };
    }

    /**
     * Null or AIR gives "Empty". Otherwise the material name is lowercased, its underscores become
     * spaces and each word is capitalised, so DIAMOND_SWORD becomes "Diamond Sword".
     */
    private static String formatItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "Empty";
        String name = item.getType().name().toLowerCase().replace('_', ' ');

        // Prettify name: Capitalize words
        String[] words = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Empty pieces from consecutive underscores are skipped, and trim removes the trailing
            // space after the last word.
            if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
