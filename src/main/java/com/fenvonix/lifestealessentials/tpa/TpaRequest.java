/*
 * Immutable pending request holding sender and receiver UUIDs, absolute expiry millis, sender
 * location and direction.
 */
package com.fenvonix.lifestealessentials.tpa;

import java.util.UUID;

import org.bukkit.Location;

public record TpaRequest(UUID from, UUID to, long expiresAt, Location fromLocation, RequestType type) {
    public enum RequestType {
        TPA,
        TPA_HERE
    }
}
