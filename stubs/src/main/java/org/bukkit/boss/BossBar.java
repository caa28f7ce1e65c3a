// Stand-in for the host's BossBar: a title, progress, colour and style shown to the players added to it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private final BarColor color;
    private final BarStyle style;
    private double progress = 1.0;
    /**
     * Players are only listed here; the real bar also shows itself on each added player's screen.
     */
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return List.copyOf(players); }
}
