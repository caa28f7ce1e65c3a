package com.fenvonix.lifestealessentials.core;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player locks to prevent concurrent transaction race conditions.
 */
public class TransactionManager {

    /**
     * The value is the time the lock was taken; only the key's presence is checked.
     */
    private final ConcurrentHashMap<UUID, Long> locks = new ConcurrentHashMap<>();

    /**
     * Try to acquire a lock for the player. Returns false if already locked.
     */
    public boolean lock(UUID playerId) {
        // putIfAbsent is atomic, so only one caller gets true for a free player.
        return locks.putIfAbsent(playerId, System.currentTimeMillis()) == null;
    }

    /**
     * Release the lock for the player.
     */
    public void unlock(UUID playerId) {
        // Ownership is not checked: any caller can release any player's lock.
        locks.remove(playerId);
    }

    /**
     * Check if the player is locked.
     */
    public boolean isLocked(UUID playerId) {
        return locks.containsKey(playerId);
    }

    /**
     * Execute an operation while holding the player's lock.
     * Automatically releases the lock when done.
     *
     * @param playerId the player's UUID
     * @param operation the operation to perform
     * @param fallback value to return if lock acquisition fails
     * @return result of operation or fallback
     */
    public <T> T withLock(UUID playerId, LockedOperation<T> operation, T fallback) {
        // The lock is not reentrant. A nested withLock for the same player returns the fallback.
        if (!lock(playerId)) {
            return fallback;
        }
        try {
            return operation.execute();
        } finally {
            // Released even when the operation throws.
            unlock(playerId);
        }
    }

    @FunctionalInterface
    public interface LockedOperation<T> {
        T execute();
    }
}
