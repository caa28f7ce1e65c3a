package com.fenvonix.lifestealessentials.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class CurrencyTest extends PluginTestBase {

    private String console(String line) {
        // The console buffer is cleared first, so only this command's replies are returned.
        server.getConsole().clearMessages();
        server.dispatchCommand(server.getConsoleSender(), line);
        return String.join("\n", server.getConsole().getMessages());
    }

    @Test
    void balanceCommandsShowTheThreeBalances() {
        CraftPlayer alice = join("Alice");
        console("eco give Alice money 1500");
        console("eco give Alice coins 7");
        console("eco give Alice shards 3");
        for (String command : new String[] {"/bal", "/money", "/coins", "/shards"}) {
            // 1500 is shown as $1.5k, and all four commands print the same three lines.
            assertEquals("Money: $1.5k\nCoins: 7\nShards: 3", type(alice, command), command);
        }
    }

    @Test
    void payCommandsMoveEachCurrency() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        console("eco set Alice money 1000");
        console("eco set Alice coins 10");
        console("eco set Alice shards 10");

        assertTrue(type(alice, "/pay Bob 250").contains("Paid $250 to Bob."));
        assertTrue(String.join("\n", bob.getMessages()).contains("You received $250 from Alice."));
        type(alice, "/paycoins Bob 4");
        type(alice, "/payshards Bob 6");

        // 1000 - 250 = 750 money, 10 - 4 = 6 coins, and 10 - 6 = 4 shards for Alice.
        assertEquals(750, balance(alice, CurrencyType.MONEY));
        assertEquals(250, balance(bob, CurrencyType.MONEY));
        assertEquals(6, balance(alice, CurrencyType.COINS));
        assertEquals(4, balance(bob, CurrencyType.COINS));
        assertEquals(4, balance(alice, CurrencyType.SHARDS));
        assertEquals(6, balance(bob, CurrencyType.SHARDS));

        // The queued save writes the latest balances, so they stand when the payer leaves and rejoins.
        server.quit(alice);
        // 40 ticks give the queued save time to finish before Alice rejoins.
        server.tick(40);
        assertEquals(750, balance(server.join("Alice"), CurrencyType.MONEY));
    }

    @Test
    void paymentsAreRefusedForSelfOfflineBadAmountsAndLowBalance() {
        CraftPlayer alice = join("Alice");
        join("Bob");
        console("eco set Alice money 100");

        assertTrue(type(alice, "/pay Alice 10").contains("You cannot pay yourself."));
        assertTrue(type(alice, "/pay Carol 10").contains("Target player is not online."));
        // Text that is not a number is refused with a hint about the k/m/b/t suffixes, and a
        // negative amount is refused while it is read.
        assertTrue(type(alice, "/pay Bob abc").contains("Use k/m/b/t"));
        assertTrue(type(alice, "/pay Bob -5").contains("Invalid amount: -5."));
        // 0, and 101 against a balance of 100, get as far as the transaction and fail there.
        assertTrue(type(alice, "/pay Bob 0").contains("Transaction failed"));
        assertTrue(type(alice, "/pay Bob 101").contains("Transaction failed"));
        // Leaving out the amount shows the usage line.
        assertTrue(type(alice, "/pay Bob").contains("Usage: /pay <player> <amount>"));
        // None of the refused payments touched the balance.
        assertEquals(100, balance(alice, CurrencyType.MONEY));
    }

    @Test
    void ecoIsForOperatorsAndTheConsole() {
        CraftPlayer alice = join("Alice");
        CraftPlayer admin = joinOp("Admin");

        assertTrue(type(alice, "/eco give Alice money 100").contains("You do not have permission."));
        // The refused give leaves the balance at 0.
        assertEquals(0, balance(alice, CurrencyType.MONEY));

        assertTrue(type(admin, "/eco give Alice money 100").contains("Added $100 to Alice."));
        assertTrue(type(admin, "/eco take Alice money 30").contains("Removed $30 from Alice."));
        // 100 - 30 = 70 is less than 500, so the take is refused and the balance stays at 70.
        assertTrue(type(admin, "/eco take Alice money 500").contains("Could not take funds"));
        assertEquals(70, balance(alice, CurrencyType.MONEY));
        assertTrue(console("eco set Alice coins 12").contains("Set Alice Coins to"));
        assertEquals(12, balance(alice, CurrencyType.COINS));

        // Only MONEY, COINS and SHARDS are accepted as currencies.
        assertTrue(type(admin, "/eco give Alice gems 1").contains("must be MONEY, COINS, or SHARDS"));
        assertTrue(type(admin, "/eco give Nobody money 1").contains("Target player is not online."));
        assertTrue(type(admin, "/eco give Alice money").contains("Usage: /eco"));
    }

    @Test
    void balancesSurviveARestartInTheDatabaseAndInYaml() {
        CraftPlayer alice = join("Alice");
        console("eco set Alice money 321.5");
        restart();
        assertEquals(321.5, balance(alice, CurrencyType.MONEY));

        // Without a database (the file cannot be opened) the balances go to data/currencies.yml.
        server.disablePlugin(plugin);
        File db = new File(plugin.getDataFolder(), "playerdata.db");
        // A directory with the database file's name cannot be opened as a database, so the plugin
        // comes up without one, as the next assert checks.
        assertTrue(db.delete() && db.mkdir());
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        assertNull(plugin.getPlayerDataDatabase());
        console("eco set Alice coins 44");
        restart();
        // This time the balance after the restart is read from YAML.
        assertEquals(44, balance(alice, CurrencyType.COINS));
        assertTrue(new File(plugin.getDataFolder(), "data/currencies.yml").length() > 0);
    }
}
