/*
 * Runs the server's join, quit and kick chat messages, greets first-time players, and drives two
 * repeating broadcasts: promotional announcements and background music. onEnable reads every
 * setting from messages.yml into fields, registers this object as an event listener, and then
 * starts both scheduler tasks. The kick handler records the player's UUID in a shared set, and the
 * quit handler that follows consumes that entry so a kicked player gets only the kick broadcast
 * and no leave line. The promo and music tasks each step through their own list with an index that
 * wraps around. onDisable cancels both tasks and resets all of this state, so the module can be
 * enabled again cleanly.
 */
package com.fenvonix.lifestealessentials.welcome;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * WelcomeModule — join/quit/kick messages, first-join welcome, rotating promos and ambient music.
 */
public class WelcomeModule extends AbstractModule implements Listener {

    /**
     * Lines sent privately to a first-time player, each with %player% replaced by the player's
     * name.
     */
    private List<String> firstJoinLines;
    private boolean firstJoinWelcomeEnabled;
    private boolean newPlayerBroadcastEnabled;
    private List<String> newPlayerBroadcastLines;
    /**
     * Concurrent set written by onKick and read by onQuit. An entry lives only from the kick until
     * the matching quit, which removes it.
     */
    private final Set<UUID> kickedPlayers = ConcurrentHashMap.newKeySet();
    private BukkitTask rotatingPromoTask;
    /**
     * Starts empty so the rotation guards see an empty list until onEnable fills it.
     */
    private List<PromoAnnouncement> promoAnnouncements = List.of();
    /**
     * Position of the next announcement to send. It is kept within 0 to size minus one by wrapping
     * with the modulo operator.
     */
    private int promoIndex;
    /**
     * Used as both the initial delay and the repeat period of the promo task.
     */
    private long promoIntervalTicks;
    private float promoSoundVolume;
    private float promoSoundPitch;
    private boolean promoEnabled;
    private BukkitTask ambientMusicTask;
    private boolean ambientMusicEnabled;
    private long ambientMusicIntervalTicks;
    private float ambientMusicVolume;
    private float ambientMusicPitch;
    private List<String> ambientMusicTracks = List.of();
    /**
     * Position of the next ambient track. It wraps the same way as promoIndex.
     */
    private int ambientMusicIndex;

    public WelcomeModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "welcome";
    }

    @Override
    protected void onEnable() {
        FileConfiguration messages = configManager.get("messages.yml");
        this.firstJoinWelcomeEnabled = messages.getBoolean("first-join-welcome.enabled", true);
        this.firstJoinLines = messages.getStringList("first-join-welcome.lines");
        this.newPlayerBroadcastEnabled = messages.getBoolean("new-player-broadcast.enabled", true);
        this.newPlayerBroadcastLines = messages.getStringList("new-player-broadcast.lines");
        this.promoEnabled = messages.getBoolean("auto-announcements.enabled", true);
        // The interval is floored at one minute. The 60L makes the tick product use long
        // arithmetic, so the default of 5 minutes gives 5 * 60 * 20 = 6000 ticks.
        int intervalMinutes = Math.max(1, messages.getInt("auto-announcements.interval-minutes", 5));
        this.promoIntervalTicks = intervalMinutes * 60L * 20L;
        // Volume is clamped to the range 0 to 2 and pitch to 0.5 to 2. For example, a configured
        // volume of 3.0 becomes 2.0 and a pitch of 0.1 becomes 0.5.
        this.promoSoundVolume = (float) Math.max(0D, Math.min(2D, messages.getDouble("auto-announcements.sound.volume", 0.9D)));
        this.promoSoundPitch = (float) Math.max(0.5D, Math.min(2D, messages.getDouble("auto-announcements.sound.pitch", 1.8D)));
        this.ambientMusicEnabled = messages.getBoolean("ambient-music.enabled", true);
        // Floored at 10 seconds. The default of 60 seconds gives 1200 ticks.
        int ambientMusicIntervalSeconds = Math.max(10, messages.getInt("ambient-music.interval-seconds", 60));
        this.ambientMusicIntervalTicks = ambientMusicIntervalSeconds * 20L;
        this.ambientMusicVolume = (float) Math.max(0D, Math.min(2D, messages.getDouble("ambient-music.volume", 0.85D)));
        this.ambientMusicPitch = (float) Math.max(0.5D, Math.min(2D, messages.getDouble("ambient-music.pitch", 1.0D)));
        this.ambientMusicTracks = new ArrayList<>(messages.getStringList("ambient-music.tracks"));
        // An empty track list falls back to one default track name, so the music loop always has
        // something to play after enable.
        if (this.ambientMusicTracks.isEmpty()) {
            this.ambientMusicTracks = List.of("MUSIC_GAME");
        }
        // Both indices are reset so that each enable starts from the first track and the first
        // announcement.
        this.ambientMusicIndex = 0;
        this.promoAnnouncements = defaultPromoAnnouncements();
        this.promoIndex = 0;

        // The listener is registered before the tasks start. onDisable undoes both steps.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startRotatingPromotions();
        startAmbientMusicLoop();
    }

    @Override
    protected void onDisable() {
        // Stops event delivery first, then cancels each task and nulls its handle so a later
        // disable does nothing twice.
        HandlerList.unregisterAll(this);
        if (rotatingPromoTask != null) {
            rotatingPromoTask.cancel();
            rotatingPromoTask = null;
        }
        if (ambientMusicTask != null) {
            ambientMusicTask.cancel();
            ambientMusicTask = null;
        }
        firstJoinLines = Collections.emptyList();
        newPlayerBroadcastLines = Collections.emptyList();
        promoAnnouncements = List.of();
        ambientMusicTracks = List.of();
        promoIndex = 0;
        ambientMusicIndex = 0;
        // Clearing the set stops stale UUIDs from suppressing a leave message after the module is
        // re-enabled.
        kickedPlayers.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Every join message is replaced, including those of returning players, before the
        // first-join checks run.
        event.joinMessage(ColorUtil.mm("<gray>[<green>+<gray>] <gray>" + player.getName()));

        // The new-player broadcast below is also skipped when first-join welcome is off, whatever
        // its own flag says.
        if (!firstJoinWelcomeEnabled || player.hasPlayedBefore()) {
            return;
        }

        // The server-wide announcement is sent before the player's private welcome lines.
        broadcastNewPlayer(player);

        for (String line : firstJoinLines) {
            ColorUtil.send(player, line.replace("%player%", player.getName()));
        }

        playFirstJoinCelebration(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // remove returns true only once per kick, which consumes the marker left by onKick.
        if (kickedPlayers.remove(playerId)) {
            event.quitMessage(null);
            return;
        }
        event.quitMessage(ColorUtil.mm("<gray>[<red>-<gray>] <gray>" + event.getPlayer().getName()));
    }

    /**
     * HIGHEST priority runs after lower-priority handlers. ignoreCancelled means a kick that
     * another plugin cancelled is neither recorded nor broadcast.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        // Suppress the default leave message; the quit handler also skips its message for kicked players.
        event.leaveMessage(null);
        // Recorded here, before the player's quit event fires, so onQuit can drop its own message.
        kickedPlayers.add(event.getPlayer().getUniqueId());

        Player player = event.getPlayer();
        // A kick without a reason still gets a readable line in the hover text.
        Component reason = event.reason() == null ? ColorUtil.mm("<gray>No reason provided") : event.reason();
        Component hoverInfo = ColorUtil.mm("<red>Kick Info")
                .appendNewline()
                .append(ColorUtil.mm("<gray>Player: <white>" + player.getName()))
                .appendNewline()
                .append(ColorUtil.mm("<gray>Reason: "))
                .append(reason);

        // The \n inside the MiniMessage string splits the broadcast into two chat lines. The full
        // details appear only on hover.
        Component broadcast = ColorUtil.mm("<red>[X] <white>" + player.getName() + " <red>has been Kicked\n<red>HOVER FOR INFO")
                .hoverEvent(HoverEvent.showText(hoverInfo));
        Bukkit.getServer().sendMessage(broadcast);
    }

    private void playFirstJoinCelebration(Player player) {
        // Plays a short, staggered sequence of firework sounds to the new player.
        int[] delays = {10, 18, 26};
        Sound[] sounds = {
                Sound.ENTITY_FIREWORK_ROCKET_LAUNCH,
                Sound.ENTITY_FIREWORK_ROCKET_BLAST,
                Sound.ENTITY_FIREWORK_ROCKET_TWINKLE
        };
        float[] pitches = {1.0F, 1.15F, 1.3F};

        // The three arrays are read by the same index and must stay the same length. For example,
        // at i = 1 the BLAST sound plays 18 ticks after the join at pitch 1.15.
        for (int i = 0; i < delays.length; i++) {
            int delay = delays[i];
            Sound sound = sounds[i];
            float pitch = pitches[i];
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may leave within the 26-tick sequence, and sounds for an offline
                // player are skipped.
                if (!player.isOnline()) {
                    return;
                }
                player.playSound(player.getLocation(), sound, SoundCategory.MASTER, 1.4F, pitch);
            }, delay);
        }

    }

    /**
     * Repeating task that rotates promotional announcements for all players.
     */
    private void startRotatingPromotions() {
        // Returning early leaves the task handle null, which the null check in onDisable expects.
        if (!promoEnabled || promoAnnouncements.isEmpty()) {
            return;
        }
        // The first broadcast comes one full interval after enable, not at once.
        rotatingPromoTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::broadcastNextPromotion,
                promoIntervalTicks,
                promoIntervalTicks
        );
    }

    private void startAmbientMusicLoop() {
        if (!ambientMusicEnabled || ambientMusicTracks.isEmpty()) {
            return;
        }
        ambientMusicTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::playAmbientMusicForOnlinePlayers,
                ambientMusicIntervalTicks,
                ambientMusicIntervalTicks
        );
    }

    private void playAmbientMusicForOnlinePlayers() {
        if (ambientMusicTracks.isEmpty()) {
            return;
        }

        // The index is read and then advanced. With 3 tracks and index 2, track 2 plays and the
        // index wraps back to 0.
        String configuredName = ambientMusicTracks.get(ambientMusicIndex);
        ambientMusicIndex = (ambientMusicIndex + 1) % ambientMusicTracks.size();
        Sound sound = resolveAmbientSound(configuredName);
        if (sound == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline()) {
                continue;
            }
            try {
                // Each player hears the sound at their own location in the MUSIC category, so the
                // client's music volume slider applies.
                player.playSound(player.getLocation(), sound, SoundCategory.MUSIC, ambientMusicVolume, ambientMusicPitch);
            } catch (Exception ignored) {
                // Keep the loop going for the remaining players.
            }
        }
    }

    private Sound resolveAmbientSound(String configuredName) {
        // Names are trimmed and upper-cased before lookup, so " music_game " matches MUSIC_GAME. A
        // name that still does not match falls through to the default track instead of skipping
        // the tick.
        if (configuredName != null && !configuredName.isBlank()) {
            try {
                return Sound.valueOf(configuredName.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Fall back to the default background track.
            }
        }

        try {
            return Sound.MUSIC_GAME;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Delivers the next promotional announcement in round-robin order.
     */
    private void broadcastNextPromotion() {
        if (promoAnnouncements.isEmpty()) {
            return;
        }
        // Same take-then-advance rotation as the music loop. With the four default entries, it
        // cycles through positions 0 to 3 and then repeats.
        PromoAnnouncement announcement = promoAnnouncements.get(promoIndex);
        promoIndex = (promoIndex + 1) % promoAnnouncements.size();

        // accentColor is an opening MiniMessage tag placed before the content, so the border takes
        // that entry's color.
        Component border = ColorUtil.mm(announcement.accentColor() + "<bold>✦━━━━━━━━━━━❖━━━━━━━━━━━✦");
        // Clicking the underlined command runs it as the clicking player. Hovering shows which
        // command will run.
        Component commandLine = ColorUtil.mm(announcement.accentColor() + "<bold>" + announcement.symbol() + " <underlined>" + announcement.command() + "</underlined> " + announcement.symbol())
                .clickEvent(ClickEvent.runCommand(announcement.command()))
                .hoverEvent(HoverEvent.showText(ColorUtil.mm("<gray>Click to run " + announcement.accentColor() + announcement.command())));

        Component message = border
                .appendNewline()
                .append(ColorUtil.mm(announcement.title()))
                .appendNewline()
                .append(ColorUtil.mm(announcement.lineOne()))
                .appendNewline()
                .append(ColorUtil.mm(announcement.lineTwo()))
                .appendNewline()
                .append(commandLine)
                .appendNewline()
                .append(border);

        // The blank messages before and after set the announcement apart from the surrounding
        // chat.
        Bukkit.getServer().sendMessage(ColorUtil.mm(" "));
        Bukkit.getServer().sendMessage(message);
        Bukkit.getServer().sendMessage(ColorUtil.mm(" "));
        playPromotionPling();
    }

    private void broadcastNewPlayer(Player player) {
        // Nothing is broadcast when the feature is off or messages.yml has no lines for it.
        if (!newPlayerBroadcastEnabled || newPlayerBroadcastLines.isEmpty()) {
            return;
        }

        for (String line : newPlayerBroadcastLines) {
            // Each line goes to the whole server, with the new player's name substituted for
            // %player%.
            Bukkit.getServer().sendMessage(ColorUtil.mm(line.replace("%player%", player.getName())));
        }
    }

    /**
     * Plays a pling sound to every online player for promo broadcasts.
     * Falls back to BELL if playing PLING throws.
     */
    private void playPromotionPling() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // Uses the volume and pitch clamped in onEnable. An exception for one player does
                // not stop the loop for the others.
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, SoundCategory.MASTER, promoSoundVolume, promoSoundPitch);
            } catch (Exception ignored) {
                try {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, SoundCategory.MASTER, promoSoundVolume, promoSoundPitch);
                } catch (Exception ignoredToo) {
                    // Skip this player's sound.
                }
            }
        }
    }

    private List<PromoAnnouncement> defaultPromoAnnouncements() {
        // The list order sets the rotation order. The list is fixed in code and is not read from
        // messages.yml.
        return List.of(
                new PromoAnnouncement(
                        "<light_purple><bold>✦ SHARD SHOP ✦",
                        "<gray>◆ Upgrade your grind with <light_purple>epic shard loot",
                        "<gray>◆ Unlock boosts, tools and rewards for faster progress",
                        "/shardshop",
                        "<light_purple>",
                        "✦"
                ),
                new PromoAnnouncement(
                        "<blue><bold>✦ DISCORD ✦",
                        "<gray>◆ Join the community for <blue>live updates",
                        "<gray>◆ Get support, events and giveaways in one place",
                        "/discord",
                        "<blue>",
                        "◆"
                ),
                new PromoAnnouncement(
                        "<yellow><bold>✦ COIN SHOP ✦",
                        "<gray>◆ Spend your coins on <yellow>exclusive unlocks",
                        "<gray>◆ Grab tags, chat styles, gems and vault upgrades",
                        "/coinshop",
                        "<yellow>",
                        "✦"
                ),
                new PromoAnnouncement(
                        "<gold><bold>✦ STORE ✦",
                        "<gray>◆ Support the server with <gold>premium perks",
                        "<gray>◆ Ranks, bundles and offers are waiting for you",
                        "/store",
                        "<gold>",
                        "✦"
                )
        );
    }

    /**
     * Data model for the lightweight rotating announcement entries.
     */
    private record PromoAnnouncement(String title, String lineOne, String lineTwo, String command, String accentColor, String symbol) {
    }
}
