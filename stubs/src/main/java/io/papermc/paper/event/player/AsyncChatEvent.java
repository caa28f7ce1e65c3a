// Stand-in for the host's AsyncChatEvent: a chat line, its viewers and the renderer each viewer's line comes from.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    /**
     * Paper's event also lets listeners replace the message through message(Component); this stub
     * fixes it at construction.
     */
    private final Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
