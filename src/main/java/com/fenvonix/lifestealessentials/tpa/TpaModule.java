/*
 * Holds at most one pending teleport request per receiving player, keyed by that player's UUID,
 * together with a per-sender cooldown and the last target each sender asked. request and
 * requestHere check and store a request and send chat prompts, while accept(Player) opens the
 * confirm menu, whose buttons call accept or deny with the expected requester UUID. An accepted
 * request starts a countdown that runs once a second, may cancel when the mover changes block, and
 * then moves one player to the other. The move first tries an asynchronous teleport, then
 * synchronous and console-command fallbacks. A repeating task and the quit listener drop expired
 * requests and requests left by players who quit.
 */
package com.fenvonix.lifestealessentials.tpa;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.lifesteal.LifestealModule;
import com.fenvonix.lifestealessentials.settings.SettingType;
import com.fenvonix.lifestealessentials.settings.SettingsModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.CooldownUtil;
import com.fenvonix.lifestealessentials.util.TeleportSoundUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class TpaModule extends AbstractModule implements Listener {
    /**
     * Keyed by the receiver; put overwrites, so a second request to the same target replaces the
     * first.
     */
    private final Map<UUID, TpaRequest> requestsByTarget = new ConcurrentHashMap<>();
    /**
     * Read only to choose the cooldown text: the already-sent message when the sender retries the
     * same target.
     */
    private final Map<UUID, UUID> lastRequestedTargetBySender = new ConcurrentHashMap<>();
    private final CooldownUtil cooldown = new CooldownUtil();

    /**
     * Read in seconds from tpa.yml and stored as milliseconds, e.g. the default 30 becomes 30000.
     */
    private long requestExpireMillis;
    private long requestCooldownMillis;
    private int teleportDelaySeconds;
    private boolean cancelOnMove;
    private String actionbarTemplate;
    private String alreadySentMessage;
    private String cooldownMessage;
    private BukkitTask cleanupTask;

    public TpaModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "tpa";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("tpa.yml");
        requestExpireMillis = cfg.getLong("request-expire-seconds", 30) * 1000L;
        requestCooldownMillis = cfg.getLong("cooldown-seconds", 60) * 1000L;
        // Clamped to at least 1, so a configured 0 or negative value still gives one countdown
        // step.
        teleportDelaySeconds = Math.max(1, cfg.getInt("teleport-delay-seconds", 5));
        cancelOnMove = cfg.getBoolean("cancel-on-move", true);
        actionbarTemplate = cfg.getString("actionbar-countdown", "&a&lTELEPORTING &7| Teleporting in &a%seconds% &7seconds &8[&7Do not move&8]");
        alreadySentMessage = cfg.getString("messages.already-sent", "&7✖ You have already sent %target% a teleport request.");
        cooldownMessage = cfg.getString("messages.cooldown", "<red>Please wait <white>%seconds%s <red>before sending another teleport request.");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Runs cleanupExpired every 20 ticks, about once a second, after a 20-tick delay; the
        // handle is kept so onDisable can cancel it.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpired, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        HandlerList.unregisterAll(this);
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        requestsByTarget.clear();
        lastRequestedTargetBySender.clear();
    }

    public void request(Player from, Player to) {
        requestInternal(from, to, TpaRequest.RequestType.TPA);
    }

    public void requestHere(Player from, Player to) {
        requestInternal(from, to, TpaRequest.RequestType.TPA_HERE);
    }

    private void requestInternal(Player from, Player to, TpaRequest.RequestType type) {
        // Self-requests are rejected before the cooldown check, so they never start a cooldown.
        if (from.getUniqueId().equals(to.getUniqueId())) {
            ColorUtil.send(from, "<red>You cannot send a TPA request to yourself.");
            return;
        }

        long remainingMillis = cooldown.getRemainingMillis(from.getUniqueId());
        if (remainingMillis > 0) {
            // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and 1000 ms gives 1;
            // the max keeps any positive remainder at 1 or more.
            long seconds = Math.max(1L, (remainingMillis + 999L) / 1000L);
            UUID lastTarget = lastRequestedTargetBySender.get(from.getUniqueId());
            // Called on the target's UUID, so a null last target simply falls through to the
            // general cooldown message.
            if (to.getUniqueId().equals(lastTarget)) {
                ColorUtil.send(from, alreadySentMessage
                        .replace("%target%", to.getName())
                        .replace("%seconds%", String.valueOf(seconds)));
            } else {
                ColorUtil.send(from, cooldownMessage
                        .replace("%target%", to.getName())
                        .replace("%seconds%", String.valueOf(seconds)));
            }
            return;
        }

        // The receiver's setting decides; with no enabled settings module, isSettingEnabled allows
        // every type.
        SettingType required = type == TpaRequest.RequestType.TPA_HERE ? SettingType.TPAHERE_REQUESTS : SettingType.TPA_REQUESTS;
        if (!isSettingEnabled(to, required)) {
            ColorUtil.send(from, "<red>" + to.getName() + " has disabled this request type.");
            return;
        }

        // Expiry is absolute wall-clock time, now plus requestExpireMillis; the sender's location
        // is cloned so later movement does not change the stored copy.
        requestsByTarget.put(to.getUniqueId(), new TpaRequest(
            from.getUniqueId(),
            to.getUniqueId(),
            System.currentTimeMillis() + requestExpireMillis,
            from.getLocation().clone(),
            type));
        lastRequestedTargetBySender.put(from.getUniqueId(), to.getUniqueId());
        // The cooldown starts only once a request is stored; the rejected attempts above leave it
        // unchanged.
        cooldown.set(from.getUniqueId(), requestCooldownMillis);

        sendRequestSentPrompt(from, to.getName());
        sendRequestPrompt(to, from.getName(), type);
    }

    public void openRequestGui(Player from, Player to) {
        openRequestGui(from, to, TpaRequest.RequestType.TPA);
    }

    /**
     * Checks only self-targeting and online status, then opens the sender-side menu; no cooldown
     * or setting check and no request storage happen here.
     */
    public void openRequestGui(Player from, Player to, TpaRequest.RequestType requestType) {
        if (from.getUniqueId().equals(to.getUniqueId())) {
            ColorUtil.send(from, "<red>You cannot send a TPA request to yourself.");
            return;
        }
        if (!to.isOnline()) {
            ColorUtil.send(from, "<red>That player is not online.");
            return;
        }

        new TpaRequestConfirmGUI(plugin, this, from, to, requestType).open();
    }

    /**
     * Falls back to "$0" when no currency module supplies a manager, so menu lore still renders.
     */
    public String formatMoney(double amount) {
        CurrencyManager manager = currencyManager();
        if (manager == null) {
            return "$0";
        }
        return "$" + manager.format(CurrencyType.MONEY, amount);
    }

    public double getMoney(Player player) {
        CurrencyManager manager = currencyManager();
        if (manager == null) {
            return 0D;
        }
        return manager.get(player.getUniqueId(), CurrencyType.MONEY);
    }

    public int getKills(Player player) {
        // Clamped so a negative statistic shows as 0.
        return Math.max(0, player.getStatistic(Statistic.PLAYER_KILLS));
    }

    /**
     * The lifesteal module's value is halved (20 gives 10.0). Without that module, the base
     * max-health attribute is halved and floored at 1, and a missing attribute gives 10.
     */
    public double getHearts(Player player) {
        LifestealModule module = lifestealModule();
        if (module != null) {
            return module.getHearts(player) / 2.0;
        }
        if (player.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null) {
            return 10D;
        }
        return Math.max(1D, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue() / 2.0);
    }

    private CurrencyManager currencyManager() {
        // Scans the modules on each call; the first CurrencyModule with a non-null manager wins.
        return plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private LifestealModule lifestealModule() {
        return plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof LifestealModule)
                .map(module -> (LifestealModule) module)
                .findFirst()
                .orElse(null);
    }

    private boolean isSettingEnabled(Player player, SettingType type) {
        // Only the first SettingsModule that is itself enabled is asked; if none is, the method
        // returns true.
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof SettingsModule settingsModule && settingsModule.isEnabled()) {
                return settingsModule.isEnabled(player, type);
            }
        }
        return true;
    }

    /**
     * Does not teleport: it checks the pending request and opens the confirm menu, leaving the
     * request stored until a button is pressed. An expired entry is removed here as well as by the
     * cleanup task.
     */
    public void accept(Player target) {
        TpaRequest request = requestsByTarget.get(target.getUniqueId());
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            ColorUtil.send(target, "<red>No pending teleport request to accept.");
            requestsByTarget.remove(target.getUniqueId());
            return;
        }

        Player requester = Bukkit.getPlayer(request.from());
        if (requester == null || !requester.isOnline()) {
            ColorUtil.send(target, "<red>That player is not online.");
            return;
        }
        new TpaAcceptConfirmGUI(plugin, this, target, requester, request.type()).open();
    }

    /**
     * Called from the confirm menu. The requester check stops a click from accepting a different
     * request that overwrote the one the menu was opened for.
     */
    public void accept(Player target, UUID expectedRequester) {
        TpaRequest request = requestsByTarget.get(target.getUniqueId());
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            ColorUtil.send(target, "<red>No pending teleport request to accept.");
            requestsByTarget.remove(target.getUniqueId());
            return;
        }
        if (!request.from().equals(expectedRequester)) {
            ColorUtil.send(target, "<red>This request is no longer available.");
            return;
        }
        // Removed before the countdown starts, so a second click or accept call finds nothing
        // pending.
        requestsByTarget.remove(target.getUniqueId());

        executeAcceptedTeleport(target, request);
    }

    /**
     * Same expiry and requester checks as the accepting variant, then deny(Player) removes the
     * request and notifies both players.
     */
    public void deny(Player target, UUID expectedRequester) {
        TpaRequest request = requestsByTarget.get(target.getUniqueId());
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            ColorUtil.send(target, "<red>No pending teleport request to deny.");
            requestsByTarget.remove(target.getUniqueId());
            return;
        }
        if (!request.from().equals(expectedRequester)) {
            ColorUtil.send(target, "<red>This request is no longer available.");
            return;
        }

        deny(target);
    }

    private void executeAcceptedTeleport(Player target, TpaRequest request) {
        Player from = Bukkit.getPlayer(request.from());
        // The request is already removed, so if the requester left, the acceptance ends here
        // without a message.
        if (from == null || !from.isOnline()) return;
        TeleportSoundUtil.playRequestAccepted(from);

        // For TPA the requester moves to the target; for TPA_HERE the target moves to the
        // requester.
        Player mover = request.type() == TpaRequest.RequestType.TPA_HERE ? target : from;
        Player anchor = request.type() == TpaRequest.RequestType.TPA_HERE ? from : target;
        if (!mover.isOnline() || !anchor.isOnline()) {
            return;
        }

        // Taken when the countdown begins; each run compares the mover's current block with it.
        Location start = mover.getLocation().clone();
        // Single-element arrays give the lambda a counter it can change and a handle to its own
        // task. That handle is set only after runTaskTimer returns, hence the null checks.
        final int[] secondsLeft = {teleportDelaySeconds};

        BukkitTask[] taskRef = new BukkitTask[1];
        // First run has no delay, then one every 20 ticks. With a delay of 5 the bar shows 5, 4,
        // 3, 2 and 1, and the sixth run, about five seconds in, teleports.
        taskRef[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!mover.isOnline() || !anchor.isOnline()) {
                if (taskRef[0] != null) {
                    taskRef[0].cancel();
                }
                return;
            }

            // Movement is checked before the countdown step, so a move during the last second
            // still cancels.
            if (cancelOnMove && movedBlock(start, mover.getLocation())) {
                ColorUtil.send(mover, "<red>Teleport cancelled due to movement.");
                if (taskRef[0] != null) {
                    taskRef[0].cancel();
                }
                return;
            }

            if (secondsLeft[0] <= 0) {
                if (taskRef[0] != null) {
                    // Cancelled before teleporting, so the possibly asynchronous completion cannot
                    // overlap another timer run.
                    taskRef[0].cancel();
                }
                completeTeleport(mover, anchor, from, target, request);
                return;
            }

            Component actionbar = ColorUtil.mm(actionbarTemplate.replace("%seconds%", String.valueOf(secondsLeft[0])));
            from.sendActionBar(actionbar);
            target.sendActionBar(actionbar);
            TeleportSoundUtil.playCountdownTick(from);
            // Skips a second tick sound when both names refer to one player.
            if (!from.getUniqueId().equals(target.getUniqueId())) {
                TeleportSoundUtil.playCountdownTick(target);
            }
            secondsLeft[0]--;
        }, 0L, 20L);
    }

    private void completeTeleport(Player mover, Player anchor, Player from, Player target, TpaRequest request) {
        // Read when the countdown ends, so the mover lands where the anchor stands then, not where
        // it stood at acceptance.
        Location destination = anchor.getLocation().clone();

        teleportCrossWorld(mover, anchor, destination, success -> {
            if (!success) {
                ColorUtil.send(mover, "<red>Teleport failed. Another plugin may be blocking cross-world teleports.");
                if (!anchor.getUniqueId().equals(mover.getUniqueId())) {
                    ColorUtil.send(anchor, "<red>Teleport failed.");
                }
                return;
            }

            ColorUtil.send(mover, "<green>Teleported.");
            TeleportSoundUtil.playTeleportSuccess(mover);
            if (!anchor.getUniqueId().equals(mover.getUniqueId())) {
                TeleportSoundUtil.playTeleportSuccess(anchor);
            }
            if (request.type() == TpaRequest.RequestType.TPA_HERE) {
                ColorUtil.send(from, "<green>" + target.getName() + " accepted your TPAHere request.");
            } else {
                ColorUtil.send(target, "<green>You accepted " + from.getName() + "'s teleport request.");
            }
        });
    }

    /**
     * Calls teleportAsync by reflection when the Player class has it, and the completion returns
     * to the main thread through runTask before the callback runs. A false result or an exception
     * there leads to the synchronous fallbacks. If the method is missing or reflection fails, the
     * exception is swallowed and the fallbacks run at once.
     */
    private void teleportCrossWorld(Player mover, Player anchor, Location destination, Consumer<Boolean> callback) {
        if (mover == null || anchor == null || destination == null || destination.getWorld() == null) {
            callback.accept(false);
            return;
        }

        try {
            Object futureObject = mover.getClass().getMethod("teleportAsync", Location.class).invoke(mover, destination);
            if (futureObject instanceof CompletionStage<?> stage) {
                stage.whenComplete((result, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    boolean success = throwable == null && Boolean.TRUE.equals(result);
                    if (!success) {
                        success = tryTeleportFallbacks(mover, anchor, destination);
                    }
                    callback.accept(success);
                }));
                return;
            }
        } catch (Exception ignored) {
        }

        callback.accept(tryTeleportFallbacks(mover, anchor, destination));
    }

    /**
     * Tried in order: teleport with cause PLUGIN, then COMMAND, then UNKNOWN, then a console tp to
     * the anchor's name, then a console tp to exact coordinates. The first true stops the chain.
     */
    private boolean tryTeleportFallbacks(Player mover, Player anchor, Location destination) {
        return tryTeleport(mover, destination, PlayerTeleportEvent.TeleportCause.PLUGIN)
                || tryTeleport(mover, destination, PlayerTeleportEvent.TeleportCause.COMMAND)
                || tryTeleport(mover, destination, PlayerTeleportEvent.TeleportCause.UNKNOWN)
                || tryConsoleTeleportToPlayer(mover, anchor)
                || tryConsoleTeleportToLocation(mover, destination);
    }

    private boolean tryTeleport(Player mover, Location destination, PlayerTeleportEvent.TeleportCause cause) {
        try {
            return mover.teleport(destination, cause);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean tryConsoleTeleportToPlayer(Player mover, Player anchor) {
        if (mover == null || anchor == null) {
            return false;
        }
        // Success here is just dispatchCommand's return value for the console command.
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:tp " + mover.getName() + " " + anchor.getName());
    }

    private boolean tryConsoleTeleportToLocation(Player mover, Location destination) {
        if (mover == null || destination == null || destination.getWorld() == null) {
            return false;
        }

        // The world's namespaced key, e.g. minecraft:overworld, picks the dimension. Locale.US
        // keeps dots as decimal separators, giving a command such as execute in
        // minecraft:overworld run tp <name> 10.500 64.000 -3.250 90.00 0.00.
        String dimensionKey = destination.getWorld().getKey().toString();
        String command = String.format(Locale.US,
            "minecraft:execute in %s run tp %s %.3f %.3f %.3f %.2f %.2f",
            dimensionKey,
            mover.getName(),
            destination.getX(),
            destination.getY(),
            destination.getZ(),
            destination.getYaw(),
            destination.getPitch());

        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    public void deny(Player target) {
        // Removes the entry and notifies both players only if one was pending; with nothing
        // pending it stays silent.
        TpaRequest request = requestsByTarget.remove(target.getUniqueId());
        if (request != null) {
            Player from = Bukkit.getPlayer(request.from());
            if (from != null) {
                ColorUtil.send(from, "<red>Teleport request denied.");
            }
            ColorUtil.send(target, "<yellow>Teleport request denied.");
        }
    }

    private void sendRequestPrompt(Player target, String requesterName, TpaRequest.RequestType type) {
        TeleportSoundUtil.playRequestIncoming(target);
        String actionLine = type == TpaRequest.RequestType.TPA_HERE
            ? "<gray>" + requesterName + " wants you to teleport to them."
            : "<gray>" + requesterName + " wants to teleport to you.";
        ColorUtil.send(target, "<green>⚑ TELEPORT:");
        ColorUtil.send(target, actionLine);

        // The buttons run /tpaccept and /tpdeny as the clicking player, with hover text explaining
        // each.
        Component accept = ColorUtil.mm("<green>[Accept]")
                .clickEvent(ClickEvent.runCommand("/tpaccept"))
                .hoverEvent(HoverEvent.showText(ColorUtil.mm("<gray>Accept this teleport request")));

        Component divider = ColorUtil.mm("<gray> | ");

        Component deny = ColorUtil.mm("<red>[Deny]")
                .clickEvent(ClickEvent.runCommand("/tpdeny"))
                .hoverEvent(HoverEvent.showText(ColorUtil.mm("<gray>Deny this teleport request")));

        target.sendMessage(accept.append(divider).append(deny));
    }

    private void sendRequestSentPrompt(Player sender, String targetName) {
        ColorUtil.send(sender, "<green>⛏ TELEPORT");
        ColorUtil.send(sender, "<gray>Request sent to <white>" + targetName + "<gray>.");
    }

    private void cleanupExpired() {
        long now = System.currentTimeMillis();
        // Strict less-than, as in accept and deny, so a request whose expiresAt equals now is
        // still valid.
        requestsByTarget.values().removeIf(req -> req.expiresAt() < now);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears the quitter's last-target record, the request waiting on them, and every request
        // they sent.
        UUID quitter = event.getPlayer().getUniqueId();
        lastRequestedTargetBySender.remove(quitter);
        requestsByTarget.remove(quitter);
        requestsByTarget.values().removeIf(r -> r.from().equals(quitter));
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // no-op, movement cancellation is handled by the countdown task
    }

    private boolean movedBlock(Location a, Location b) {
        // Compares worlds by reference and whole block coordinates, so turning or moving within a
        // block does not cancel.
        return a.getWorld() != b.getWorld()
                || a.getBlockX() != b.getBlockX()
                || a.getBlockY() != b.getBlockY()
                || a.getBlockZ() != b.getBlockZ();
    }
}
