/*
 * Tracks a per-player expiry time in a concurrent map. Entries that have expired are removed only
 * when they are read, and a null UUID reads as no cooldown.
 */
package com.fenvonix.lifestealessentials.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownUtil {

    private final Map<UUID, Long> expiresAt = new ConcurrentHashMap<>();

    public void set(UUID uuid, long millis) {
        // Negative durations are clamped to 0, so such a cooldown has already expired.
        expiresAt.put(uuid, System.currentTimeMillis() + Math.max(0L, millis));
    }

    public boolean isOnCooldown(UUID uuid) {
        return getRemainingMillis(uuid) > 0L;
    }

    public long getRemainingMillis(UUID uuid) {
        Long until = uuid == null ? null : expiresAt.get(uuid);
        if (until == null) {
            return 0L;
        }
        long left = until - System.currentTimeMillis();
        if (left <= 0L) {
            // Removes only the expiry value that was read, so a newer set that raced in is kept.
            expiresAt.remove(uuid, until);
            return 0L;
        }
        return left;
    }

    public void clear(UUID uuid) {
        if (uuid != null) {
            expiresAt.remove(uuid);
        }
    }
}
