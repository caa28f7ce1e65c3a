/*
 * Checks the compact number parsers. Suffixes k, M, b and t scale the value in either case, so
 * 1.5M gives 1,500,000. parseCompactMoney also takes a leading $: "$1.23457k" gives 1234.57. Bad
 * input throws IllegalArgumentException with a message meant for the player.
 */
package com.fenvonix.lifestealessentials.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NumberFormatUtilTest {

    @Test
    void parsesCompactSuffixes() {
        assertEquals(10_000, NumberFormatUtil.parseCompactAmount("10000"));
        assertEquals(10_000, NumberFormatUtil.parseCompactAmount("10k"));
        assertEquals(1_500_000, NumberFormatUtil.parseCompactAmount("1.5M"));
        assertEquals(2_000_000_000, NumberFormatUtil.parseCompactAmount("2b"));
        assertEquals(1e12, NumberFormatUtil.parseCompactAmount("1t"));
        assertEquals(1_234.57, NumberFormatUtil.parseCompactMoney("$1.23457k"));
    }

    @Test
    void rejectsBadInputWithAMessageForThePlayer() {
        // The inputs are empty, non-numeric, negative, an unknown suffix, a bare suffix and a
        // double dot. Each must throw with a non-blank message.
        for (String bad : new String[] {"", "abc", "-5", "1.5x", "k", "1..5k"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> NumberFormatUtil.parseCompactAmount(bad), bad);
            assertFalse(error.getMessage().isBlank(), bad);
        }
        // The money parser's message quotes the raw input and ends with a full stop.
        assertEquals("Invalid amount: abc.", assertThrows(IllegalArgumentException.class,
                () -> NumberFormatUtil.parseCompactMoney("abc")).getMessage());
    }
}
