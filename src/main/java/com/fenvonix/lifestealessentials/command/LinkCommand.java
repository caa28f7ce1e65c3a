/*
 * Prints a framed message containing a header, the link as plain text, and a clickable button that
 * opens the link, with hover text repeating it. Players also get a click sound and a two-second
 * cooldown of their own. Non-player senders skip both and always see the message.
 */
package com.fenvonix.lifestealessentials.command;

import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.CooldownUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommand implements CommandExecutor {
    private static final long COOLDOWN_MILLIS = 2000L;

    private final String headerMessage;
    private final String ctaMessage;
    private final String url;
    /**
     * Each LinkCommand instance has its own cooldown tracker, so separate link commands do not
     * share cooldowns.
     */
    private final CooldownUtil cooldown = new CooldownUtil();

    public LinkCommand(String headerMessage, String ctaMessage, String url) {
        this.headerMessage = headerMessage;
        this.ctaMessage = ctaMessage;
        this.url = url;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (cooldown.isOnCooldown(player.getUniqueId())) {
                // Integer division rounds the remaining time down, and the max keeps it at one or
                // more: 1500 ms shows "1s", and 400 ms also shows "1s".
                long seconds = Math.max(1L, cooldown.getRemainingMillis(player.getUniqueId()) / 1000L);
                ColorUtil.send(player, "<red>You are on cooldown for <white>" + seconds + "s");
                return true;
            }
            // The cooldown starts as soon as the check passes, before any output is sent.
            cooldown.set(player.getUniqueId(), COOLDOWN_MILLIS);
            playClick(player);
        }

        // This same framing line is sent before and after the content.
        ColorUtil.send(sender, "<dark_gray><bold>\u2726\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2726");
        ColorUtil.send(sender, headerMessage);
        ColorUtil.send(sender, "<gray><bold>Link</bold> <dark_gray>• <white>" + url);
        // The button text comes from ctaMessage. Clicking opens url, and hovering shows a bold
        // prompt followed by the url.
        Component button = ColorUtil.mm(ctaMessage)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(ColorUtil.mm("<yellow><bold>Click to open</bold>\n<gray>" + url)));
        sender.sendMessage(button);
        ColorUtil.send(sender, "<dark_gray><bold>\u2726\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2726");
        return true;
    }

    private void playClick(Player player) {
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.6f, 1.0f);
        } catch (Throwable ignored) {
            GuiSound.click(player);
        }
    }
}
