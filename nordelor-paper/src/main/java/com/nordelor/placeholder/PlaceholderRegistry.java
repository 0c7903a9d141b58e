/*
 * Replaces {TOKEN} placeholders in a template with values from several sources. buildValues fills
 * a fresh map in a fixed order: Discord defaults first, then server, time and player values, then
 * the caller's extras, so each later source overwrites keys set by an earlier one. resolve then
 * scans the template once and substitutes each match.
 */
package com.nordelor.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class PlaceholderRegistry {

    /**
     * Only uppercase letters, digits and underscores inside braces match, so "{mcid}" or "{A-B}"
     * stay in the output untouched.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([A-Z0-9_]+)\\}");

    public static String resolve(String template, Player player) {
        return resolve(template, player, new HashMap<>());
    }

    public static String resolve(String template, Player player, Map<String, String> extra) {
        Map<String, String> values = buildValues(player, extra);

        StringBuffer sb = new StringBuffer();
        Matcher m = TOKEN.matcher(template);
        while (m.find()) {
            String key = m.group(1);
            // An unknown key keeps the whole match, so "{FOO}" stays "{FOO}" in the result.
            String val = values.getOrDefault(key, m.group(0)); // fallback to raw token
            // Quoting is needed because a value such as a name containing '$' or '\' would
            // otherwise be read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Map<String, String> buildValues(Player player, Map<String, String> extra) {
        Map<String, String> map = new HashMap<>();

        DiscordPlaceholders.fillDefaults(map);
        ServerPlaceholders.fill(map);
        TimePlaceholders.fill(map, player);
        // With no player, player keys are never added and stay as raw tokens; TimePlaceholders
        // handles a null player itself.
        if (player != null) {
            PlayerPlaceholders.fill(map, player);
        }

        // extra must not be null, since HashMap.putAll throws NullPointerException on null.
        map.putAll(extra); // extra overrides auto-filled values

        return map;
    }
}
