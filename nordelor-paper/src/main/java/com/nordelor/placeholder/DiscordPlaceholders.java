package com.nordelor.placeholder;

import java.util.Map;

/**
 * Default values for Discord context placeholders. These defaults exist so
 * that the placeholder still appears as an empty string rather than as a raw
 * {TOKEN} if a template is rendered outside of a Discord interaction context.
 */
public class DiscordPlaceholders {

    /**
     * putIfAbsent keeps any value already present for these keys; only missing keys get the empty
     * or white default.
     */
    public static void fillDefaults(Map<String, String> map) {
        map.putIfAbsent("DISCORD_USER", "");
        map.putIfAbsent("DISCORD_NICK", "");
        map.putIfAbsent("DISCORD_ROLE", "");
        map.putIfAbsent("DISCORD_ROLE_COLOR", "§f"); // default white
        map.putIfAbsent("LINK_CODE", "");
    }
}
