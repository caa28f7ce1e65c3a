/*
 * Tests the /leaderboard command, which places a board built from text-display entities in front
 * of the admin. The helpers locate a board through the entity whose text holds its title and
 * gather all displays in the same column. The cases cover kills, kill-streak, money and bounty
 * boards, moving a board, resetting a period, unknown types and missing permission; ticks of 100
 * give the boards time to refresh.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

class LeaderboardTest extends PluginTestBase {

    /**
     * Finds the first text display in the default world whose plain text contains the title; it
     * throws if there is none.
     */
    private TextDisplay headOf(String title) {
        return server.getDefaultWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(d -> plain(d).contains(title)).findFirst().orElseThrow();
    }

    /** The lines of the board whose title contains the word, top to bottom. */
    private List<String> board(String title) {
        TextDisplay head = headOf(title);
        // Rows of a board share the head's exact X and Z, and sorting by negative Y puts the
        // highest display, the title, first.
        return server.getDefaultWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(d -> d.getLocation().getX() == head.getLocation().getX() && d.getLocation().getZ() == head.getLocation().getZ())
                .sorted(Comparator.comparingDouble(d -> -d.getLocation().getY()))
                .map(LeaderboardTest::plain).toList();
    }

    private static String plain(TextDisplay display) {
        return PlainTextComponentSerializer.plainText().serialize(display.text());
    }

    /** Steps 10 blocks east and places a board there, so each board stands apart. */
    private String place(CraftPlayer admin, String args) {
        // Each call first moves the admin 10 blocks further east, so boards placed one after
        // another do not share a column.
        admin.teleport(admin.getLocation().add(10, 0, 0));
        return type(admin, "/leaderboard " + args);
    }

    @Test
    void leaderboardCommandPlacesTheKillsBoardWithTheTopKillers() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer carl = join("Carl");
        CraftPlayer bob = join("Bob");
        // With no arguments the command creates the kills board.
        assertEquals("kills leaderboard created in front of you.", type(admin, "/leaderboard"));
        TextDisplay head = server.getDefaultWorld().getEntitiesByClass(TextDisplay.class).iterator().next();
        // The title sits 2.2 blocks above the admin and 2 blocks along Z from the admin's
        // location.
        assertEquals(admin.getLocation().add(0, 2.2, 2), head.getLocation());
        List<String> lines = board("KILLS");
        // 11 lines: the title and ten ranks, with an empty rank shown as "--".
        assertEquals(11, lines.size());
        assertEquals(List.of("⚔ TOP 10 KILLS ⚔", "① -- - ⚔ --"), lines.subList(0, 2));

        bob.damage(100, carl);
        bob.damage(100, carl);
        server.tick(100);
        assertEquals(List.of("① Carl - ⚔ 2", "② -- - ⚔ --"), board("KILLS").subList(1, 3));

        admin.teleport(admin.getLocation().add(0, 0, 20));
        assertEquals("kills leaderboard moved in front of you.", type(admin, "/leaderboard move kills"));
        // Moving the board replaces its entities rather than adding a second copy, so only one
        // display still holds "KILLS".
        assertEquals(1, server.getDefaultWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(d -> plain(d).contains("KILLS")).count());
        assertEquals(admin.getLocation().getZ() + 2, headOf("KILLS").getLocation().getZ());

        assertEquals("Unknown leaderboard type. Use: kills, bounty, money, kill-streak, coins, shards",
                type(admin, "/leaderboard create deaths"));
        assertEquals("You do not have permission.", type(carl, "/leaderboard"));
    }

    @Test
    void killStreaksEndOnDeathAndAResetClearsItsPeriod() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer carl = join("Carl");
        CraftPlayer bob = join("Bob");
        place(admin, "kills");
        place(admin, "kill-streak");
        bob.damage(100, carl);
        bob.damage(100, carl);
        server.tick(100);
        assertEquals("① Carl - 🔥 2", board("STREAK").get(1));
        carl.damage(100, bob);
        server.tick(100);
        // Carl's death ends his streak of 2, so only Bob's new streak of 1 is left.
        assertEquals(List.of("① Bob - 🔥 1", "② -- - 🔥 --"), board("STREAK").subList(1, 3));

        // The boards show the weekly period: a monthly reset leaves them, a weekly reset clears them
        assertEquals("Monthly leaderboards reset.", type(admin, "/leaderboard reset monthly"));
        server.tick(100);
        // A monthly reset leaves the weekly boards as they were: Carl still has 2 kills and Bob 1.
        assertEquals(List.of("① Carl - ⚔ 2", "② Bob - ⚔ 1"), board("KILLS").subList(1, 3));
        assertEquals("Weekly leaderboards reset.", type(admin, "/leaderboard reset weekly"));
        server.tick(100);
        assertEquals("① -- - ⚔ --", board("KILLS").get(1));
        assertEquals("① -- - 🔥 --", board("STREAK").get(1));
        // Only weekly, monthly and yearly are accepted as periods; "daily" gets the usage text.
        assertEquals("Usage: /leaderboard reset <weekly|monthly|yearly>", type(admin, "/leaderboard reset daily"));
    }

    @Test
    void moneyAndBountyBoardsShowBalancesAndOpenBounties() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer carl = join("Carl");
        CraftPlayer bob = join("Bob");
        place(admin, "money");
        place(admin, "bounty");
        type(admin, "/eco give Bob money 5000");
        type(admin, "/eco give Carl money 300");
        type(bob, "/bounty Carl 1k");
        server.tick(100);
        // Bob's 5000 minus the 1k bounty he placed leaves 4000, shown as 4k; Carl's 300 stays
        // under a thousand and is shown as is.
        assertEquals(List.of("① Bob - $ 4k", "② Carl - $ 300"), board("BALANCES").subList(1, 3));
        assertEquals(List.of("① Carl - $ 1k", "② -- - $ --"), board("BOUNTY").subList(1, 3));

        // Claimed by Bob's kill: the bounty leaves the board
        carl.damage(100, bob);
        server.tick(100);
        // Bob's kill of Carl claims the bounty, so the bounty board is empty again.
        assertEquals("① -- - $ --", board("BOUNTY").get(1));
    }
}
