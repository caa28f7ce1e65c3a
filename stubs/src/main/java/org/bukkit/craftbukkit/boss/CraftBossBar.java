// Stand-in for the host's CraftBossBar: the server-side boss bar created by Server.createBossBar.
package org.bukkit.craftbukkit.boss;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;

public class CraftBossBar extends BossBar {
    public CraftBossBar(String title, BarColor color, BarStyle style) {
        super(title, color, style);
    }
}
