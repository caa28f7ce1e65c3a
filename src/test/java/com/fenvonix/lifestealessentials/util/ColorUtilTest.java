/*
 * Checks that ColorUtil.mm reads MiniMessage tags, ampersand codes and section codes mixed in one
 * string. runs walks the resulting component tree and flattens each non-empty text run to
 * content|colour|bold, with the style it inherits from its parents.
 */
package com.fenvonix.lifestealessentials.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.junit.jupiter.api.Test;

class ColorUtilTest {

    @Test
    void rendersMiniMessageAmpersandAndSectionCodesTogether() {
        // Trace: &c makes "Danger " red and §a makes "Safe " green. <bold><#FF2B2B> makes "Loud"
        // bold hex. After </bold> the space falls back to green, &l makes "Big" bold green, and &r
        // clears everything for " plain". The escaped backslash-n becomes a real newline.
        List<String> runs = runs(ColorUtil.mm("&cDanger §aSafe <bold><#FF2B2B>Loud</bold> &lBig&r plain\\nnext"));
        assertEquals(List.of(
                "Danger |" + NamedTextColor.RED + "|false",
                "Safe |" + NamedTextColor.GREEN + "|false",
                "Loud|" + TextColor.color(0xFF2B2B) + "|true",
                " |" + NamedTextColor.GREEN + "|false",
                "Big|" + NamedTextColor.GREEN + "|true",
                " plain\nnext|null|false"), runs);
    }

    /** Each text run with its effective colour and boldness, styles inherited from the parents. */
    private static List<String> runs(Component component) {
        List<String> out = new ArrayList<>();
        collect(component, Style.empty(), out);
        return out;
    }

    private static void collect(Component component, Style parent, List<String> out) {
        // IF_ABSENT_ON_TARGET keeps the child's own colour and decorations and fills only the
        // unset ones from the parent, which mirrors how a client inherits style.
        Style style = component.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        // Empty text parts only carry style for their children, so they are skipped.
        if (component instanceof TextComponent text && !text.content().isEmpty()) {
            out.add(text.content() + "|" + style.color() + "|" + (style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE));
        }
        for (Component child : component.children()) {
            collect(child, style, out);
        }
    }
}
