// Stand-in for the host's ChatRenderer: turns a chat message into the line one viewer sees.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) ->
                Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);
    }
}
