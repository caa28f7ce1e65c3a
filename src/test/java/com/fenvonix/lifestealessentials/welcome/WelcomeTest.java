/*
 * Tests the join, quit and kick broadcasts, a welcome that appears only on a player's first join,
 * and promos and sounds that run on timers. It also tests that the two link commands reply with
 * their link and then go on cooldown.
 */
package com.fenvonix.lifestealessentials.welcome;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import net.kyori.adventure.text.Component;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class WelcomeTest extends PluginTestBase {

    @Test
    void joinQuitAndKickMessagesAndFirstJoinWelcome() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = server.join("Bob");
        String bobSaw = String.join("\n", bob.getMessages());
        // On Bob's first join he gets a personal welcome, and Alice sees both the [+] line and the
        // welcome broadcast.
        assertTrue(bobSaw.contains("Welcome to the server, Bob!"), bobSaw);
        assertTrue(alice.getMessages().contains("[+] Bob"), alice.getMessages().toString());
        assertTrue(alice.getMessages().contains("Everyone welcome Bob to the server!"), alice.getMessages().toString());
        // The twinkle sound arrives within 30 ticks of joining, not at once.
        server.tick(30);
        assertTrue(bob.getSounds().contains("ENTITY_FIREWORK_ROCKET_TWINKLE"), bob.getSounds().toString());

        alice.clearMessages();
        server.quit(bob);
        assertTrue(alice.getMessages().contains("[-] Bob"), alice.getMessages().toString());

        bob = server.join("Bob");
        // On rejoining, Bob gets neither the welcome nor the broadcast, so the first join is
        // remembered across a quit.
        assertFalse(String.join("\n", bob.getMessages()).contains("Welcome to the server"), "welcome only the first time");
        assertFalse(alice.getMessages().contains("Everyone welcome Bob to the server!"));

        alice.clearMessages();
        bob.kick(Component.text("spamming"));
        String aliceSaw = String.join("\n", alice.getMessages());
        // A kick shows its own [X] line in place of the normal [-] quit line or the game's default
        // leave line.
        assertTrue(aliceSaw.contains("[X] Bob has been Kicked"), aliceSaw);
        assertFalse(aliceSaw.contains("[-] Bob") || aliceSaw.contains("Bob left the game"), aliceSaw);
    }

    @Test
    void promosAndAmbientMusicPlayOnTheirTimers() {
        CraftPlayer alice = join("Alice");
        // At 1200 ticks the ambient music has played but the shop promo has not. By 6000 the promo
        // and its pling have arrived.
        server.tick(1200);
        assertTrue(alice.getSounds().contains("MUSIC_GAME"), alice.getSounds().toString());
        assertFalse(String.join("\n", alice.getMessages()).contains("SHARD SHOP"));
        server.tick(4800);
        String said = String.join("\n", alice.getMessages());
        assertTrue(said.contains("SHARD SHOP") && said.contains("/shardshop"), said);
        assertTrue(alice.getSounds().contains("BLOCK_NOTE_BLOCK_PLING"));
        alice.clearMessages();
        // Another 6000 ticks brings a different promo, the one naming the other link command, so
        // the promos take turns.
        server.tick(6000);
        assertTrue(String.join("\n", alice.getMessages()).contains("/discord"), "promos rotate");
    }

    @Test
    void discordAndStorePrintTheirLinksWithACooldown() {
        CraftPlayer alice = join("Alice");
        String discord = type(alice, "/discord");
        assertTrue(discord.contains("Join our Discord") && discord.contains("https://discord.gg/yourserver"), discord);
        String store = type(alice, "/store");
        assertTrue(store.contains("Visit our store") && store.contains("https://store.yourserver.com"), store);
        // Calling the first link command again right away hits the cooldown.
        assertTrue(type(alice, "/discord").contains("on cooldown"));
    }
}
