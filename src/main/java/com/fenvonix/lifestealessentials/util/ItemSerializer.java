package com.fenvonix.lifestealessentials.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public final class ItemSerializer {

    private ItemSerializer() {
    }

    /** Base64 of the item with its meta; "" for no item or air. */
    public static String toBase64(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /** The item encoded by {@link #toBase64(ItemStack)}; null for a blank value, an exception for corrupt data. */
    public static ItemStack fromBase64(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data.trim()));
    }
}
