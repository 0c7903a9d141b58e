package com.nordelor.link;

import java.util.UUID;

/** A short-lived verification code that a player gives to the Discord bot. */
public record LinkCode(String code, UUID playerUuid, long expiresAt) {

    /** Returns true if the code has passed its expiry time. */
    public boolean isExpired() {
        // expiresAt is in epoch seconds, not milliseconds, so the current time is divided by 1000
        // to match.
        return System.currentTimeMillis() / 1000L > expiresAt;
    }
}
