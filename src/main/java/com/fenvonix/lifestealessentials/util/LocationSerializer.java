package com.fenvonix.lifestealessentials.util;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class LocationSerializer {

    private LocationSerializer() {
    }

    /** "world;x;y;z;yaw;pitch", or null for no location or no world. */
    public static String serialize(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        return String.format(Locale.ROOT, "%s;%s;%s;%s;%s;%s", location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /** Null for blank or malformed input; a world that is not loaded yet gives a Location without a world. */
    public static Location deserialize(String serialized) {
        if (serialized == null || serialized.isBlank()) {
            return null;
        }
        String[] parts = serialized.trim().split(";");
        if (parts.length != 4 && parts.length != 6) {
            return null;
        }
        try {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw = parts.length == 6 ? Float.parseFloat(parts[4]) : 0F;
            float pitch = parts.length == 6 ? Float.parseFloat(parts[5]) : 0F;
            return new Location(Bukkit.getWorld(parts[0]), x, y, z, yaw, pitch);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
