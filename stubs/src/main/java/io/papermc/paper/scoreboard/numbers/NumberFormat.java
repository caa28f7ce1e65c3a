// Stand-in for the host's NumberFormat: how a sidebar shows score numbers (blank() hides them).
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    public static NumberFormat blank() { return BLANK; }

    @Override
    public String toString() { return "NumberFormat[blank]"; }
}
