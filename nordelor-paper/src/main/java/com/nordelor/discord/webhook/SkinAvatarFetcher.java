package com.nordelor.discord.webhook;

import com.nordelor.config.ConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a Minecraft skin URL for a given player for use as a Discord webhook avatar.
 * Results are cached for 1 hour.
 */
public class SkinAvatarFetcher {

    /**
     * Expiry is an absolute wall-clock time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private record CachedUrl(String url, long expiresAt) {}

    private static final Map<UUID, CachedUrl> CACHE = new ConcurrentHashMap<>();
    private static final long TTL_MS = 3_600_000L;

    /**
     * Returns the skin URL for {@code uuid}/{@code mcid} using the provider configured in
     * {@code config.yml}. Unknown providers fall back to crafatar.
     */
    public static String getAvatarUrl(UUID uuid, String mcid) {
        CachedUrl cached = CACHE.get(uuid);
        // An entry expires strictly after its TTL, and stale entries are overwritten here, never
        // removed.
        if (cached != null && System.currentTimeMillis() < cached.expiresAt()) {
            return cached.url();
        }

        String url = buildUrl(uuid, mcid);
        // Two threads missing at once may both build and store a URL. That is harmless because the
        // result depends only on the config and the arguments.
        CACHE.put(uuid, new CachedUrl(url, System.currentTimeMillis() + TTL_MS));
        return url;
    }

    private static String buildUrl(UUID uuid, String mcid) {
        String provider = ConfigManager.get().skinProvider;

        // The provider name is matched case-insensitively. Any unmatched name, including an empty
        // one, falls through to crafatar.
        return switch (provider.toLowerCase()) {
            // Only minotar is keyed by player name; every other provider uses the UUID.
            case "minotar" ->
                "https://minotar.net/avatar/" + mcid + "/128";
            case "mc-heads", "mc-heads-avatar" ->
                "https://mc-heads.net/avatar/" + uuid + "/128";
            case "mc-heads-head" ->
                "https://mc-heads.net/head/" + uuid + "/128";
            default -> // crafatar (default)
                "https://crafatar.com/avatars/" + uuid + "?size=128&overlay";
        };
    }
}
