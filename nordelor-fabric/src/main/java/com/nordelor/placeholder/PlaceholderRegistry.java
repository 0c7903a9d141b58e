package com.nordelor.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_3222;

public class PlaceholderRegistry {

    /**
     * Tokens are only uppercase letters, digits and underscores in braces, for example {MCID};
     * lowercase names never match.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([A-Z0-9_]+)\\}");

    public static String resolve(String template, class_3222 player) {
        return resolve(template, player, new HashMap<>());
    }

    public static String resolve(String template, class_3222 player,
                                  Map<String, String> extra) {
        Map<String, String> values = buildValues(player, extra);
        StringBuffer sb      = new StringBuffer();
        Matcher      m       = TOKEN.matcher(template);
        while (m.find()) {
            String key = m.group(1);
            // An unknown key leaves the original text, so "{FOO}" stays "{FOO}" in the output.
            String val = values.getOrDefault(key, m.group(0)); // leave unknown tokens as-is
            // quoteReplacement keeps a $ or backslash in a value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── Value map ─────────────────────────────────────────────────────────────

    private static Map<String, String> buildValues(class_3222 player,
                                                    Map<String, String> extra) {
        // A fresh map is built on every resolve, so each message reflects server and player state
        // at that moment.
        Map<String, String> map = new HashMap<>();

        // Global / discord (no player needed)
        DiscordPlaceholders.fillDefaults(map);

        // Server state
        ServerPlaceholders.fill(map);

        // Time — needs a world reference
        TimePlaceholders.fill(map, player);

        // Player-specific (only if a player is in scope)
        if (player != null) {
            // A null player skips this block, so tokens like HP or X stay literal unless extra
            // supplies them.
            PlayerPlaceholders.fill(map, player);
        }

        // Extra overrides (MCID, CHAT_MESSAGE, DEATH_MESSAGE, etc.) always win
        map.putAll(extra);
        return map;
    }
}
