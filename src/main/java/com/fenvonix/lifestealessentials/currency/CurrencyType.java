/*
 * Lists the three currencies, each with a display name, symbol, color code and a starting balance
 * of zero.
 */
package com.fenvonix.lifestealessentials.currency;

public enum CurrencyType {
    MONEY("Money", "$", "§a", 0),
    COINS("Coins", "⛃", "§6", 0),
    SHARDS("Shards", "✦", "§d", 0);

    private final String displayName;
    private final String symbol;
    private final String color;
    private final double startingBalance;

    CurrencyType(String displayName, String symbol, String color, double startingBalance) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.color = color;
        this.startingBalance = startingBalance;
    }

    public String displayName() { return displayName; }
    public String symbol() { return symbol; }
    public String color() { return color; }
    public double startingBalance() { return startingBalance; }
    /**
     * COINS and SHARDS hold whole numbers only, and CurrencyManager floors them; MONEY keeps two
     * decimals.
     */
    public boolean isIntegerOnly() { return this == COINS || this == SHARDS; }
}
