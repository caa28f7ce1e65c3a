/*
 * Draws a per-player sidebar scoreboard on a repeating timer, cycling through configured titles
 * and filling configured lines with player stats, currency balances, team, combat state and the
 * date. loadSettings reads scoreboard.yml once when the module is enabled. The timer then calls
 * render for each online player, or clearObjective when that player's settings hide the board.
 * render gets text from buildLines, which runs replaceBuiltins, then PlaceholderAPI when it is
 * available, then a legacy colour conversion. hideSidebarNumbers then tries the Paper API to blank
 * the score numbers, and falls back to a chain of reflective setter and factory lookups when that
 * API is missing.
 */
package com.fenvonix.lifestealessentials.scoreboard;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.combat.CombatModule;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.settings.SettingType;
import com.fenvonix.lifestealessentials.settings.SettingsModule;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.team.TeamModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardModule extends AbstractModule {
    /**
     * The sidebar shows at most 15 lines, so both buildLines and render stop at this count. This
     * also keeps ensureUnique's hex suffix distinct for each line.
     */
    private static final int MAX_LINES = 15;
    /**
     * Used with the two formatters below to fill %india_date% and %india_year% from the current
     * time in the Asia/Kolkata zone.
     */
    private static final ZoneId INDIA_ZONE = ZoneId.of("Asia/Kolkata");
    private static final DateTimeFormatter INDIA_DATE_FMT = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter INDIA_YEAR_FMT = DateTimeFormatter.ofPattern("yyyy");
    /**
     * Resolved once when the class loads; null means neither named statistic exists on this
     * server, and formatPlaytime then reports zero.
     */
    private static final Statistic PLAYTIME_STAT = resolvePlaytimeStatistic();

    private BukkitTask task;
    private CurrencyManager currencyManager;
    private boolean papiEnabled;

    private int updateIntervalTicks;
    /**
     * Holds at least one entry after loadSettings, which the modulo in the timer needs to avoid
     * dividing by zero.
     */
    private List<String> animatedTitles;
    private List<String> configuredLines;
    /**
     * Advanced on every timer run, so each title is shown for one update interval before the next
     * one takes over.
     */
    private int titleIndex;
    /**
     * Set after the first failed attempt to hide numbers, so the warning is logged only once per
     * module instance.
     */
    private boolean warnedNumberFormatUnsupported;

    public ScoreboardModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "scoreboard";
    }

    @Override
    protected void onEnable() {
        // Settings load before the enabled check, so a disabled board still leaves the fields
        // initialised, but no task is scheduled.
        loadSettings();
        if (!configManager.get("scoreboard.yml").getBoolean("enabled", true)) {
            return;
        }
        // The first run comes after a 20-tick delay, and later runs come every
        // updateIntervalTicks. The title is converted once per run and shared by all players.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            String titleRaw = animatedTitles.get(titleIndex++ % animatedTitles.size());
            String titleLegacy = toLegacy(titleRaw);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!isScoreboardVisible(player)) {
                    clearObjective(player);
                    continue;
                }
                render(player, titleLegacy);
            }
        }, 20L, Math.max(1L, updateIntervalTicks));
    }

    @Override
    protected void onDisable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Reads scoreboard.yml and resolves optional dependencies; the currency manager is captured
     * once here, so it is not looked up again on later runs.
     */
    private void loadSettings() {
        FileConfiguration cfg = configManager.get("scoreboard.yml");
        // Clamped to at least 1 tick, so a zero or negative value in the config cannot produce an
        // invalid timer period.
        this.updateIntervalTicks = Math.max(1, cfg.getInt("update-interval-ticks", 20));
        this.animatedTitles = new ArrayList<>(cfg.getStringList("animated-title"));
        if (animatedTitles.isEmpty()) {
            String single = cfg.getString("title", "<red><bold>Lifesteal Essentials");
            animatedTitles = List.of(single);
        }
        this.configuredLines = new ArrayList<>(cfg.getStringList("lines"));
        if (configuredLines.isEmpty()) {
            // Wrapped in a new ArrayList because List.of is immutable and the replaceAll call
            // below must modify the list in place.
            configuredLines = new ArrayList<>(List.of(
                    "<gray>LIFESTEAL",
                    " ",
                    "<white>❤ Hearts: <red>%hearts%/20",
                    "<white>💰 Money: <green>$%balance%",
                    "<white>☀ Coins: <yellow>%coins%",
                    "<white>✦ Shards: <light_purple>%shards%",
                    "<white>⚔ Kills: <red>%kills%",
                    "<white>☠ Deaths: <gold>%deaths%",
                    "<white>⚑ Team: <aqua>%team_name%",
                    "<white>⌛ Playtime: <aqua>%playtime%",
                    "<white>⚔ Combat: %combat_status%",
                    "<white>⛏ Online: <yellow>%online%",
                    "  ",
                    "<gray>%india_date%",
                    "<gray>your.serverip"
            ));
        }
        this.configuredLines.replaceAll(this::migrateLegacyDomain);

        boolean usePapi = cfg.getBoolean("use-placeholderapi", true);
        // Both the config flag and a loaded, enabled PlaceholderAPI plugin are required; otherwise
        // buildLines never calls into PlaceholderAPI.
        this.papiEnabled = usePapi && plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Takes the first CurrencyModule whose manager is non-null; if none exists,
        // replaceBuiltins shows zero for every currency.
        this.currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Null or blank lines become an empty string. The default list's two spacer lines (one and two
     * spaces) both become empty, and only ensureUnique keeps them apart as separate entries. Four
     * specific host names are rewritten to the placeholder host strings used in the defaults.
     */
    private String migrateLegacyDomain(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value
                .replace("mc.firsthost.example", "your.serverip")
                .replace("mc.secondhost.example", "your.serverip")
                .replace("shop.firsthost.example", "store.yourserver.com")
                .replace("shop.secondhost.example", "store.yourserver.com");
    }

    private void render(Player player, String titleLegacy) {
        Scoreboard board = player.getScoreboard();
        // Players on the shared main scoreboard, or with none, get a fresh board of their own, so
        // per-player scores never show up for other players.
        if (board == null || board == Bukkit.getScoreboardManager().getMainScoreboard()) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(board);
        }
        Objective objective = board.getObjective("aiols");
        if (objective == null) {
            // On first use the objective is created with the title as a legacy string and placed
            // in the sidebar slot.
            objective = board.registerNewObjective("aiols", "dummy", titleLegacy);
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        } else {
            objective.displayName(LegacyComponentSerializer.legacySection().deserialize(titleLegacy));
            // Every entry on the board is reset before lines are re-added, because the line text
            // itself is the score entry; otherwise stale lines from the last run would stay
            // visible. The entry set is copied first so resetting does not modify the set while it
            // is being iterated.
            for (String entry : new ArrayList<>(board.getEntries())) {
                board.resetScores(entry);
            }
        }

        List<String> lines = buildLines(player);
        // Lines get descending scores so the first configured line sits at the top. For example,
        // with 15 lines the first gets score 15 and the last gets 1.
        int score = Math.min(MAX_LINES, lines.size());
        List<String> scoreEntries = new ArrayList<>(score);
        for (int i = 0; i < score; i++) {
            // Cutting to 76 characters leaves room for the 4-character suffix (section sign, hex
            // digit, section sign, r), so entries reach at most 80 and the second trim does not
            // cut the suffix. The suffix keeps identical lines, such as two empty spacers, as
            // separate entries.
            String line = ensureUnique(trim(lines.get(i), 76), i);
            String entry = trim(line, 80);
            objective.getScore(entry).setScore(score - i);
            scoreEntries.add(entry);
        }
        hideSidebarNumbers(objective, scoreEntries);
    }

    /**
     * The order matters: built-in tokens are replaced first and PlaceholderAPI sees only what is
     * left. Legacy conversion runs last so that tags brought in by substitutions, such as the
     * colour tags in the combat status, are turned into colour codes too.
     */
    private List<String> buildLines(Player player) {
        List<String> lines = new ArrayList<>();
        int limit = Math.min(MAX_LINES, configuredLines.size());
        for (int i = 0; i < limit; i++) {
            String parsed = replaceBuiltins(configuredLines.get(i), player);
            if (papiEnabled) {
                parsed = PlaceholderAPI.setPlaceholders(player, parsed);
            }
            lines.add(toLegacy(parsed));
        }
        return lines;
    }

    /**
     * Builds every value for every call, whether or not the line uses that token. %hearts% is the
     * base max health divided by two with one decimal: the default 20.0 gives "10.0".
     */
    private String replaceBuiltins(String text, Player player) {
        double health = player.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null
                ? 20.0
                : player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
        double balance = currencyManager == null ? 0.0 : currencyManager.get(player.getUniqueId(), CurrencyType.MONEY);
        double coins = currencyManager == null ? 0.0 : currencyManager.get(player.getUniqueId(), CurrencyType.COINS);
        double shards = currencyManager == null ? 0.0 : currencyManager.get(player.getUniqueId(), CurrencyType.SHARDS);
        String formattedBalance = currencyManager == null ? "0" : currencyManager.format(CurrencyType.MONEY, balance);
        String formattedCoins = currencyManager == null ? "0" : currencyManager.format(CurrencyType.COINS, coins);
        String formattedShards = currencyManager == null ? "0" : currencyManager.format(CurrencyType.SHARDS, shards);
        // Statistics are clamped at zero so a negative value is never shown.
        int kills = Math.max(0, player.getStatistic(Statistic.PLAYER_KILLS));
        int deaths = Math.max(0, player.getStatistic(Statistic.DEATHS));
        String playtime = formatPlaytime(player);

        ZonedDateTime indiaNow = ZonedDateTime.now(INDIA_ZONE);
        String indiaDate = indiaNow.format(INDIA_DATE_FMT);
        String indiaYear = indiaNow.format(INDIA_YEAR_FMT);

        Team team = findTeam(player);
        String teamName = team == null ? "None" : team.getDisplayName();
        
        // The combat module is looked up again on every call rather than cached, so it is found
        // whenever it is loaded, even if that happens after this module.
        CombatModule combat = plugin.getModuleManager().getModules().stream()
                .filter(m -> m instanceof CombatModule)
                .map(m -> (CombatModule) m)
                .findFirst()
                .orElse(null);
        String combatStatus = "<green>Safe";
        String combatTimer = "0s";
        if (combat != null && combat.isInCombat(player.getUniqueId())) {
            combatStatus = "<red>In Combat";
            // Integer division drops the fraction, so 14,700 ms remaining shows as "14s".
            combatTimer = combat.getRemainingMillis(player.getUniqueId()) / 1000 + "s";
        }
        
        return text
                .replace("%player%", player.getName())
                .replace("%player_name%", player.getName())
                .replace("%hearts%", String.format(Locale.US, "%.1f", health / 2.0))
                .replace("%shards%", formattedShards)
                .replace("%coins%", formattedCoins)
                .replace("%kills%", String.valueOf(kills))
                .replace("%deaths%", String.valueOf(deaths))
                .replace("%playtime%", playtime)
                .replace("%balance%", formattedBalance)
                .replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%max_online%", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("%world%", player.getWorld().getName())
                .replace("%ping%", String.valueOf(Math.max(0, player.getPing())))
                .replace("%team_name%", teamName)
                .replace("%combat_status%", combatStatus)
                .replace("%combat_timer%", combatTimer)
                .replace("%server_name%", plugin.getServer().getName())
                .replace("%india_date%", indiaDate)
                .replace("%india_year%", indiaYear);
    }

    /**
     * Divides by 72,000 ticks per hour (20 ticks × 3,600 s) and splits the result into days and
     * leftover hours. For example, 1,800,000 ticks gives 25 hours, shown as "1d 1h".
     */
    private String formatPlaytime(Player player) {
        if (PLAYTIME_STAT == null) {
            return "0d 0h";
        }
        int rawTicks = Math.max(0, player.getStatistic(PLAYTIME_STAT));
        long totalHours = rawTicks / 72000L;
        long days = totalHours / 24L;
        long hours = totalHours % 24L;
        return days + "d " + hours + "h";
    }

    /**
     * Tries the two statistic names in turn, since each server exposes only one of them. valueOf
     * throws for a name that is not present, which moves on to the next name.
     */
    private static Statistic resolvePlaytimeStatistic() {
        try {
            return Statistic.valueOf("PLAY_ONE_TICK");
        } catch (IllegalArgumentException ignored) {
            try {
                return Statistic.valueOf("PLAY_ONE_MINUTE");
            } catch (IllegalArgumentException ignored2) {
                return null;
            }
        }
    }

    /**
     * Tries the Paper number-format API first. Throwable is caught so that linkage errors on
     * servers without these classes also lead to the reflective fallback.
     */
    private void hideSidebarNumbers(Objective objective, List<String> entries) {
        try {
            objective.numberFormat(NumberFormat.blank());
            for (String entry : entries) {
                objective.getScore(entry).numberFormat(NumberFormat.blank());
            }
            return;
        } catch (Throwable ignored) {
            // Paper API unavailable on this server implementation.
        }

        // The fallback tries a public setter on the Bukkit objective, then a setter on the
        // server's internal objective. Each score's setter is then tried, and any success marks
        // the attempt as applied.
        boolean applied = invokeNumberFormatSetter(objective);
        if (!applied) {
            applied = invokeNmsObjectiveNumberFormat(objective);
        }
        for (String entry : entries) {
            applied |= invokeNumberFormatSetter(objective.getScore(entry));
        }
        if (!applied && !warnedNumberFormatUnsupported) {
            warnedNumberFormatUnsupported = true;
            plugin.getLogger().warning("[AIOLS] Sidebar number hiding is not supported by this server API; line numbers may remain visible.");
        }
    }

    /**
     * Scans public one-argument methods named numberFormat or setNumberFormat. An Optional
     * parameter gets a blank format wrapped in Optional; any other parameter gets a blank instance
     * of that type. The first call that succeeds returns true.
     */
    private boolean invokeNumberFormatSetter(Object target) {
        if (target == null) {
            return false;
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            String name = method.getName();
            if (!"numberFormat".equals(name) && !"setNumberFormat".equals(name)) {
                continue;
            }
            Class<?> paramType = method.getParameterTypes()[0];
            if (Optional.class.equals(paramType)) {
                Object blankAny = createAnyBlankNumberFormat();
                if (blankAny == null) {
                    continue;
                }
                try {
                    method.invoke(target, Optional.of(blankAny));
                    return true;
                } catch (Exception ignored) {
                    continue;
                }
            }
            Object blankFormat = createBlankNumberFormat(paramType);
            if (blankFormat == null) {
                continue;
            }
            try {
                method.invoke(target, blankFormat);
                return true;
            } catch (Exception ignored) {
                // Try next overload.
            }
        }
        return false;
    }

    /**
     * Searches in this order: a static blank() on the parameter type itself, then the Paper and
     * Bukkit factories when their types fit the parameter, then any public static no-arg method
     * named blank whose return type fits. Returns null when nothing works.
     */
    private Object createBlankNumberFormat(Class<?> numberFormatType) {
        if (numberFormatType == null) {
            return null;
        }

        Object direct = invokeStaticBlank(numberFormatType);
        if (direct != null) {
            return direct;
        }

        Object paperBlank = invokeKnownBlankFactory("io.papermc.paper.scoreboard.numbers.NumberFormat", numberFormatType);
        if (paperBlank != null) {
            return paperBlank;
        }

        Object bukkitBlank = invokeKnownBlankFactory("org.bukkit.scoreboard.NumberFormat", numberFormatType);
        if (bukkitBlank != null) {
            return bukkitBlank;
        }

        for (Method method : numberFormatType.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getParameterCount() != 0) {
                continue;
            }
            if (!"blank".equals(method.getName())) {
                continue;
            }
            if (!numberFormatType.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                return method.invoke(null);
            } catch (Exception ignored) {
                // Try next candidate.
            }
        }
        return null;
    }

    /**
     * Used where the setter takes an Optional, so no particular type is required. It tries static
     * blank() on four known class names, then the two known blank-format classes, with Object as
     * the expected type so that any instance is accepted.
     */
    private Object createAnyBlankNumberFormat() {
        for (String className : List.of(
                "io.papermc.paper.scoreboard.numbers.NumberFormat",
                "org.bukkit.scoreboard.NumberFormat",
                "net.minecraft.network.chat.numbers.NumberFormat",
                "net.minecraft.scoreboard.number.NumberFormat"
        )) {
            try {
                Class<?> type = Class.forName(className);
                Object blank = invokeStaticBlank(type);
                if (blank == null) {
                    continue;
                }
                return blank;
            } catch (ClassNotFoundException ignored) {
                // Continue scanning across implementations.
            } catch (Exception ignored) {
                // Continue scanning across implementations.
            }
        }
        Object blank = instantiateKnownBlankFormat("net.minecraft.network.chat.numbers.BlankFormat", Object.class);
        if (blank != null) {
            return blank;
        }
        return instantiateKnownBlankFormat("net.minecraft.scoreboard.number.BlankNumberFormat", Object.class);
    }

    /**
     * Reaches the server's internal objective through the getHandle method. setAccessible is
     * needed because the setter may come from the declared, non-public methods. Any reflective
     * failure is reported as false rather than thrown.
     */
    private boolean invokeNmsObjectiveNumberFormat(Objective objective) {
        if (objective == null) {
            return false;
        }
        try {
            Method getHandle = objective.getClass().getMethod("getHandle");
            Object nmsObjective = getHandle.invoke(objective);
            if (nmsObjective == null) {
                return false;
            }

            Method setter = findNmsNumberFormatSetter(nmsObjective.getClass());
            if (setter == null) {
                return false;
            }
            Class<?> numberFormatType = setter.getParameterTypes()[0];
            if (Optional.class.equals(numberFormatType)) {
                Object anyBlank = createAnyBlankNumberFormat();
                if (anyBlank == null) {
                    return false;
                }
                setter.setAccessible(true);
                setter.invoke(nmsObjective, Optional.of(anyBlank));
                return true;
            }
            Object blank = createNmsBlankNumberFormat(numberFormatType);
            if (blank == null) {
                return false;
            }
            setter.setAccessible(true);
            setter.invoke(nmsObjective, blank);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Public methods, inherited ones included, are checked first, and then this class's declared
     * methods, which also covers non-public ones. A match takes one argument, returns void, has
     * "numberformat" or "number_format" in its lower-cased name, and takes an Optional or a
     * number-format-like type.
     */
    private Method findNmsNumberFormatSetter(Class<?> objectiveHandleType) {
        if (objectiveHandleType == null) {
            return null;
        }
        for (Method method : objectiveHandleType.getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            if (method.getReturnType() != void.class) {
                continue;
            }
            Class<?> paramType = method.getParameterTypes()[0];
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (methodName.contains("numberformat") || methodName.contains("number_format")) {
                if (Optional.class.equals(paramType) || looksLikeNmsNumberFormatType(paramType)) {
                    return method;
                }
            }
        }
        for (Method method : objectiveHandleType.getDeclaredMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            if (method.getReturnType() != void.class) {
                continue;
            }
            Class<?> paramType = method.getParameterTypes()[0];
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (methodName.contains("numberformat") || methodName.contains("number_format")) {
                if (Optional.class.equals(paramType) || looksLikeNmsNumberFormatType(paramType)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A type counts as a number format if its class name contains NumberFormat or it has a public
     * format(int) method.
     */
    private boolean looksLikeNmsNumberFormatType(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("NumberFormat")) {
            return true;
        }
        for (Method method : type.getMethods()) {
            if ("format".equals(method.getName())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == int.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order is the same as in createBlankNumberFormat, but the fallbacks are the two known
     * blank-format classes, instantiated directly rather than through a factory.
     */
    private Object createNmsBlankNumberFormat(Class<?> expectedType) {
        if (expectedType == null) {
            return null;
        }

        // Prefer static blank() factory methods on the target type when available.
        Object viaStatic = invokeStaticBlank(expectedType);
        if (viaStatic != null) {
            return viaStatic;
        }

        // Fall back to known blank format classes.
        Object viaKnown = instantiateKnownBlankFormat("net.minecraft.network.chat.numbers.BlankFormat", expectedType);
        if (viaKnown != null) {
            return viaKnown;
        }

        return instantiateKnownBlankFormat("net.minecraft.scoreboard.number.BlankNumberFormat", expectedType);
    }

    /**
     * Returns null unless the class exists and fits the expected type. Each listed static field
     * name is read in turn; reading an absent or non-static field throws and moves on to the next
     * name. The no-arg constructor is the last resort.
     */
    private Object instantiateKnownBlankFormat(String className, Class<?> expectedType) {
        try {
            Class<?> blankType = Class.forName(className);
            if (!expectedType.isAssignableFrom(blankType)) {
                return null;
            }
            // Try known singleton field names first, then the no-arg constructor.
            for (String fieldName : List.of("INSTANCE", "a", "field_47557", "f_302787_")) {
                try {
                    Field field = blankType.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value != null && expectedType.isInstance(value)) {
                        return value;
                    }
                } catch (Exception ignored) {
                    // Try next field name.
                }
            }
            Object created = blankType.getDeclaredConstructor().newInstance();
            if (expectedType.isInstance(created)) {
                return created;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The class is used only if it can be assigned to the expected type, so the value returned can
     * be passed straight to the setter that asked for it.
     */
    private Object invokeKnownBlankFactory(String className, Class<?> expectedType) {
        try {
            Class<?> knownType = Class.forName(className);
            if (!expectedType.isAssignableFrom(knownType)) {
                return null;
            }
            return invokeStaticBlank(knownType);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only a public blank() with no parameters, so the count check only guards the
     * static check. Any failure, including a missing method, returns null.
     */
    private Object invokeStaticBlank(Class<?> type) {
        try {
            Method blankMethod = type.getMethod("blank");
            if (!Modifier.isStatic(blankMethod.getModifiers()) || blankMethod.getParameterCount() != 0) {
                return null;
            }
            return blankMethod.invoke(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the team from the first enabled TeamModule, and skips TeamModules that are disabled.
     * Returns null when no team manager is available or the player has no team; replaceBuiltins
     * then shows "None".
     */
    private Team findTeam(Player player) {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof TeamModule teamModule && teamModule.isEnabled()) {
                TeamManager manager = teamModule.getTeamManager();
                return manager == null ? null : manager.getTeamByPlayer(player.getUniqueId());
            }
        }
        return null;
    }

    /**
     * ColorUtil.mm turns tag text into a component, which is then serialized with section-sign
     * colour codes for the scoreboard's string-based API.
     */
    private String toLegacy(String text) {
        return LegacyComponentSerializer.legacySection().serialize(ColorUtil.mm(text));
    }

    private String ensureUnique(String text, int index) {
        return text + "§" + Integer.toHexString(index % 16) + "§r";
    }

    private String trim(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, max);
    }

    /**
     * Removes only this module's objective, and leaves the rest of the player's board alone.
     * render creates the objective again the next time the board is visible.
     */
    private void clearObjective(Player player) {
        Scoreboard board = player.getScoreboard();
        if (board == null) {
            return;
        }
        Objective objective = board.getObjective("aiols");
        if (objective != null) {
            objective.unregister();
        }
    }

    /**
     * Uses the first enabled SettingsModule to read the player's visibility setting. The board is
     * shown by default when no such module is enabled.
     */
    private boolean isScoreboardVisible(Player player) {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof SettingsModule settingsModule && settingsModule.isEnabled()) {
                return settingsModule.isEnabled(player, SettingType.SCOREBOARD_VISIBILITY);
            }
        }
        return true;
    }
}
