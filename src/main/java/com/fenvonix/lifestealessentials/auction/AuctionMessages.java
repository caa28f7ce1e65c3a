/*
 * Builds auction chat lines by putting a tagged prefix before the message, and sends them through
 * ColorUtil.
 */
package com.fenvonix.lifestealessentials.auction;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import org.bukkit.entity.Player;

public final class AuctionMessages {

    private static final String PREFIX = "<dark_gray>[<gold>Auction<dark_gray>] ";

    private AuctionMessages() {
    }

    public static String format(String message) {
        // The reset tag stops the prefix's colours from carrying over into the message.
        return PREFIX + "<reset>" + message;
    }

    public static void send(Player player, String message) {
        ColorUtil.send(player, format(message));
    }
}
