/*
 * Drives the team feature end to end on simulated players, using chat commands, hub clicks and
 * server ticks. The wolves helper builds the shared setup: Alice creates a team named Wolves, and
 * each name passed in is joined, invited and accepted in turn, so each test begins from a known
 * roster. online and team fetch a player who has already joined and that player's team from the
 * module's manager, so tests can check counters and sizes directly instead of through chat.
 * Several tests call restart to show that rosters, homes and the shared chest persist. The expiry
 * test rewrites team.yml before restarting so the short expiry is in force.
 */
package com.fenvonix.lifestealessentials.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TeamTest extends PluginTestBase {

    /** Alice creates Wolves and the others join it. */
    private CraftPlayer wolves(String... members) {
        // Alice is joined here, so a caller must not join her again. She leads the team and is the
        // player returned.
        CraftPlayer alice = join("Alice");
        assertTrue(type(alice, "/team create Wolves").contains("Team created: Wolves"));
        for (String name : members) {
            CraftPlayer member = join(name);
            // Each member joins just before the invite, because invites go only to online players
            // (see the kick test). The invite reply is not checked; the accept check on the next
            // line shows the invite worked.
            type(alice, "/team invite " + name);
            assertTrue(type(member, "/team accept").contains("You joined the team."));
        }
        return alice;
    }

    private CraftPlayer online(String name) {
        // The cast gives tests the CraftPlayer helpers (messages, clicks). It is meant only for
        // names that already joined through the test server.
        return (CraftPlayer) server.getPlayerExact(name);
    }

    private Team team(CraftPlayer player) {
        return module(TeamModule.class).getTeamManager().getTeamByPlayer(player.getUniqueId());
    }

    @Test
    void createInviteAcceptInfoListsBoth() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        type(alice, "/team create Wolves");
        // The 60s in the reply is the default invite expiry, which the last test shortens through
        // team.yml.
        assertTrue(type(alice, "/team invite Bob").contains("Invited Bob to your team. (expires in 60s)"));
        assertTrue(bob.getMessages().stream().anyMatch(m -> m.contains("Alice invited you to team Wolves")));
        assertTrue(type(bob, "/team accept").contains("You joined the team."));
        assertTrue(alice.getMessages().contains("Bob joined the team."));

        String info = type(bob, "/team info");
        assertTrue(info.contains("Leader: Alice"), info);
        // The 2/8 shows a default size limit of 8, the top of the 2 to 8 range checked in the size
        // test.
        assertTrue(info.contains("Members (2/8): Alice, Bob"), info);
    }

    @Test
    void friendlyFireBlockedUnlessEnabledAndKillsDeathsCounted() {
        CraftPlayer alice = wolves("Bob");
        CraftPlayer bob = online("Bob");
        CraftPlayer carol = join("Carol");

        // Bob hits his own team mate for 4. The hit is blocked, Alice stays at full 20 health and
        // Bob gets the action-bar notice.
        alice.damage(4, bob);
        assertEquals(20.0, alice.getHealth());
        assertTrue(bob.getActionBars().contains("You cannot hurt your team mate."));
        // Carol is outside the team, so her 4 damage lands: 20 to 16.
        alice.damage(4, carol);
        assertEquals(16.0, alice.getHealth());

        type(alice, "/team");
        // Hub slot 16 opens Team Settings. The title is checked only after one tick, as with every
        // screen change in these tests.
        alice.click(16);
        server.tick(1);
        assertTrue(title(alice).contains("Team Settings"), title(alice));
        // Settings slot 11 turns friendly fire on, so Bob's next hit lands: 16 to 12.
        alice.click(11);
        alice.damage(4, bob);
        assertEquals(12.0, alice.getHealth());

        // Alice kills Carol, which counts one team kill. Carol then kills Alice, which counts one
        // team death.
        carol.damage(100, alice);
        alice.damage(100, carol);
        assertEquals(1, team(alice).getKills());
        assertEquals(1, team(alice).getDeaths());
    }

    @Test
    void teamHomeAfterWarmupMoveCancelsCooldown() {
        CraftPlayer alice = wolves("Bob");
        CraftPlayer bob = online("Bob");
        assertTrue(type(alice, "/team home").contains("Your team home is not set."));
        alice.teleport(at(100, 70, 100));
        // Bob is a plain member, so he is refused. Alice then sets the home at her spot, x 100.
        assertTrue(type(bob, "/team sethome").contains("Only the leader or co-leader can set team home."));
        assertTrue(type(alice, "/team sethome").contains("Team home set."));

        alice.teleport(at(0, 70, 0));
        assertTrue(type(alice, "/team home").contains("Teleporting to team home. Do not move."));
        // After 60 ticks Alice has not moved, and after 120 she is at x 100. So the warmup ends
        // somewhere between tick 61 and tick 120.
        server.tick(60);
        assertEquals(0, alice.getLocation().getBlockX());
        server.tick(60);
        assertEquals(100, alice.getLocation().getBlockX());
        assertTrue(alice.getMessages().contains("Teleported to team home."));
        // Using home again right after arriving hits the cooldown.
        assertTrue(type(alice, "/team home").contains("You are on cooldown for"));

        bob.teleport(at(-20, 70, 0));
        type(bob, "/team home");
        server.tick(30);
        // A two-block step at tick 30 falls inside the warmup. The next 120 ticks then leave Bob
        // where he stepped, because the teleport was cancelled.
        bob.move(at(-22, 70, 0));
        server.tick(120);
        assertEquals(-22, bob.getLocation().getBlockX());
        assertTrue(bob.getMessages().contains("Team home teleport cancelled because you moved."));
    }

    @Test
    void hubButtonsOpenTheirScreensMembersOnlyChestAndList() {
        CraftPlayer alice = wolves("Bob");
        CraftPlayer bob = online("Bob");
        // A player outside any team gets a message rather than the hub.
        assertTrue(type(join("Carol"), "/team").contains("You are not in a team."));

        // slots[i] opens screens[i]. The hub is reopened on each pass because every click leaves
        // it.
        int[] slots = {10, 11, 12, 13, 15, 16, 22};
        String[] screens = {"Team Info", "Team Stats", "Team Members", "Team EnderChest", "Team Invites",
                "Team Settings", "Confirm Disband"};
        for (int i = 0; i < slots.length; i++) {
            type(alice, "/team");
            assertTrue(title(alice).contains("Team Hub"), title(alice));
            alice.click(slots[i]);
            server.tick(1);
            assertTrue(title(alice).contains(screens[i]), screens[i] + " vs " + title(alice));
        }
        // The confirm screen's title is in its colours, with no tags left.
        assertEquals("◆ Confirm Disband", title(alice));
        // findPart searches the title's component tree for the "Confirm Disband" text part, so its
        // own colour can be checked.
        assertEquals(NamedTextColor.DARK_RED, findPart(alice.getOpenInventory().title(),
                part -> part instanceof TextComponent text && text.content().equals("Confirm Disband")).color());

        type(bob, "/team");
        // For a member, Info (slot 10) is refused and the hub stays open. Members (slot 12) still
        // opens.
        bob.click(10);
        server.tick(1);
        assertTrue(title(bob).contains("Team Hub"));
        assertTrue(bob.getMessages().contains("Members can only access the team ender chest and member list."));
        bob.click(12);
        server.tick(1);
        assertTrue(title(bob).contains("Team Members"));
    }

    @Test
    void sharedChestKeepsItemsForMatesAndAcrossRestart() {
        CraftPlayer alice = wolves("Bob");
        CraftPlayer bob = online("Bob");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        type(alice, "/team");
        alice.click(13);
        server.tick(1);
        InventoryView view = alice.getOpenInventory();
        // Raw slots from the top inventory's size onward belong to Alice's own inventory. The loop
        // shift-clicks the one stack of 5 diamonds into the chest and stops there.
        int top = view.getTopInventory().getSize();
        for (int raw = top; raw < view.countSlots(); raw++) {
            ItemStack item = view.getItem(raw);
            if (item != null && item.getType() == Material.DIAMOND) {
                alice.click(raw, ClickType.SHIFT_LEFT);
                break;
            }
        }
        alice.closeInventory(InventoryCloseEvent.Reason.PLAYER);
        // All 5 diamonds have left Alice's inventory.
        assertEquals(0, count(alice, Material.DIAMOND));

        type(bob, "/team");
        bob.click(13);
        server.tick(1);
        // Bob opens the same slot and sees the same 5, so the chest belongs to the team, not to
        // one player.
        assertEquals(5, count(bob.getOpenInventory().getTopInventory(), Material.DIAMOND));
        bob.closeInventory(InventoryCloseEvent.Reason.PLAYER);

        restart();
        type(alice, "/team");
        alice.click(13);
        server.tick(1);
        assertEquals(5, count(alice.getOpenInventory().getTopInventory(), Material.DIAMOND));
    }

    @Test
    void kickLeaveDisbandAndLeaderOnlyActions() {
        CraftPlayer alice = wolves("Bob", "Carol");
        CraftPlayer bob = online("Bob");
        CraftPlayer carol = online("Carol");
        assertTrue(type(bob, "/team kick Carol").contains("Only the leader or co-leader can kick."));
        // Dave has not joined yet, so the offline check answers before the role check. Once he is
        // online, the role refusal appears.
        assertTrue(type(bob, "/team invite Dave").contains("Target player is not online."));
        join("Dave");
        assertTrue(type(bob, "/team invite Dave").contains("Only the leader or co-leader can invite."));
        assertTrue(type(bob, "/team disband").contains("Only the leader can disband."));
        assertTrue(type(alice, "/team kick Alice").contains("You cannot kick the leader."));

        // Only Alice and Bob remain after this kick.
        assertTrue(type(alice, "/team kick Carol").contains("Player kicked."));
        assertTrue(carol.getMessages().contains("You were kicked from team Wolves."));
        assertTrue(type(carol, "/team info").contains("You are not in a team."));

        // When the leader leaves, leadership passes to the remaining member, Bob.
        assertTrue(type(alice, "/team leave").contains("You left your team."));
        assertTrue(bob.getMessages().contains("Bob is now the team leader."));
        assertTrue(type(bob, "/team disband").contains("Team disbanded."));
        assertTrue(type(bob, "/team info").contains("You are not in a team."));
        // Disbanding frees the name Wolves for reuse.
        assertTrue(type(alice, "/team create Wolves").contains("Team created: Wolves"));
    }

    @Test
    void coLeaderLeavesFromTheHubButCannotDisband() {
        CraftPlayer alice = wolves("Bob", "Carol");
        CraftPlayer bob = online("Bob");
        type(alice, "/team");
        alice.click(12);
        server.tick(1);
        // Pressing slot 1 on the members screen makes Bob a co-leader. The size stays 3.
        assertTrue(press(alice, 1).contains("Bob is now a co-leader."));
        assertTrue(type(bob, "/team disband").contains("Only the leader can disband."));
        assertEquals(3, team(alice).getSize());

        type(bob, "/team");
        // For Bob, hub slot 22 holds an oak door that leads to Confirm Leave, where Alice's slot
        // 22 led to Confirm Disband.
        assertEquals(Material.OAK_DOOR, bob.getOpenInventory().getTopInventory().getItem(22).getType());
        bob.click(22);
        server.tick(1);
        assertTrue(title(bob).contains("Confirm Leave"), title(bob));
        // Slot 11 confirms leaving, and the team size drops from 3 to 2.
        assertTrue(press(bob, 11).contains("You left your team."));
        assertTrue(type(bob, "/team info").contains("You are not in a team."));
        assertEquals(2, team(alice).getSize());
    }

    @Test
    void teamsSurviveRestart() {
        CraftPlayer alice = wolves("Bob");
        alice.teleport(at(100, 70, 100));
        type(alice, "/team sethome");
        restart();

        String info = type(online("Bob"), "/team info");
        assertTrue(info.contains("Leader: Alice") && info.contains("Alice, Bob"), info);
        alice.teleport(at(0, 70, 0));
        type(alice, "/team home");
        // 120 ticks is the same wait that finished the warmup in the home test, so the home came
        // back after restart.
        server.tick(120);
        assertEquals(100, alice.getLocation().getBlockX());
    }

    @Test
    void nameRulesTeamSizeAndChatPrompts() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        // "ab" (2 characters) and the 20-character name are rejected, as is the "!". "Wolves" (6
        // letters) is accepted below.
        assertTrue(type(alice, "/team create ab").contains("Invalid team name."));
        assertTrue(type(alice, "/team create Wo!ves").contains("Invalid team name."));
        assertTrue(type(alice, "/team create ThisNameIsFarTooLong").contains("Invalid team name."));
        assertTrue(type(bob, "/team invite Carol").contains("You are not in a team."));
        type(alice, "/team create Wolves");
        // Names clash regardless of case: "wolves" collides with "Wolves".
        assertTrue(type(bob, "/team create wolves").contains("That team name is already taken."));
        assertTrue(type(alice, "/team create Other").contains("You are already in a team."));
        assertTrue(type(alice, "/team invite Alice").contains("You cannot invite yourself."));
        type(alice, "/team invite Bob");
        // A second invite to someone with a pending invite is refused.
        assertTrue(type(alice, "/team invite Bob").contains("That player already has a pending invite."));

        type(alice, "/team");
        alice.click(16);
        server.tick(1);
        // Settings slot 17 asks in chat for the size limit. 9 is outside 2 to 8, so the prompt is
        // reached again from the hub to enter 2.
        alice.click(17);
        alice.chat("9");
        server.tick(1);
        assertTrue(alice.getMessages().contains("Enter a number from 2 to 8."));
        type(alice, "/team");
        alice.click(16);
        server.tick(1);
        alice.click(17);
        alice.chat("2");
        server.tick(1);
        assertTrue(alice.getMessages().contains("Team size limit set to 2."));

        // Alice is still the only member, and Bob's invite is pending but not yet accepted. Even
        // so, a new invite is refused as full at a limit of 2.
        assertTrue(type(alice, "/team invite Carol").contains("Your team is already full."));

        type(alice, "/team");
        alice.click(16);
        server.tick(1);
        // Settings slot 15 renames the team through chat. Bob's earlier invite still works and
        // lands him in the renamed team, Pack.
        alice.click(15);
        alice.chat("Pack");
        server.tick(1);
        type(bob, "/team accept");
        assertTrue(type(bob, "/team info").contains("Team: Pack"));
    }

    @Test
    void expiredInviteCannotBeAccepted() throws IOException, InterruptedException {
        // This replaces team.yml with a 1-second expiry. The restart that follows loads it.
        Files.writeString(plugin.getDataFolder().toPath().resolve("team.yml"), "invite-expiry-seconds: 1\n");
        restart();
        CraftPlayer alice = wolves();
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        type(alice, "/team invite Bob");
        type(alice, "/team invite Carol");
        // A real sleep is used because the expiry is checked against wall-clock time, not ticks.
        Thread.sleep(1100);
        assertTrue(type(bob, "/team accept").contains("Your invite has expired."));
        // Ticking sends Carol the expiry notice. Her first accept still reports the expiry; only
        // the second finds no invite.
        server.tick(100);
        assertTrue(carol.getMessages().contains("Your team invite has expired."));
        assertTrue(type(carol, "/team accept").contains("Your invite has expired."));
        assertTrue(type(carol, "/team accept").contains("You have no team invite."));
        assertTrue(type(bob, "/team info").contains("You are not in a team."));
    }
}
