/*
 * Connects the auction feature to the plugin. On enable it takes the first currency manager any
 * currency module supplies, builds and starts an AuctionManager from auction.yml, and registers
 * this class for join, sign, inventory-close and quit events. The public entry points (opening the
 * house or expired view, selling, reloading, search prompts) check permissions and that a manager
 * exists before handing off to AuctionManager or AuctionMainGUI. Search input places a temporary
 * oak sign near the player, opens its editor and tracks a per-player SignSession. The session ends
 * on sign submit, editor close, a 30-second timeout, quit or disable, and each of these paths
 * restores the saved block.
 */
package com.fenvonix.lifestealessentials.auction;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class AuctionModule extends AbstractModule implements Listener {

	private AuctionManager auctionManager;
	/**
	 * Holds at most one live search session per player id. Scheduled callbacks compare the stored
	 * session by identity to tell whether their session was ended or replaced in the meantime.
	 */
	private final Map<UUID, SignSession> searchSignSessions = new ConcurrentHashMap<>();

	public AuctionModule(LifestealEssentialsPlugin plugin) {
		super(plugin);
	}

	@Override
	public String getName() {
		return "auction";
	}

	@Override
	protected void onEnable() {
		// Null is passed on to AuctionManager when no currency module supplies a manager.
		CurrencyManager currencyManager = plugin.getModuleManager().getModules().stream()
				.filter(m -> m instanceof CurrencyModule)
				.map(m -> ((CurrencyModule) m).getCurrencyManager())
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		auctionManager = new AuctionManager(plugin, currencyManager);
		auctionManager.start(configManager.get("auction.yml"));
		Bukkit.getPluginManager().registerEvents(this, plugin);
	}

	@Override
	protected void onDisable() {
		// Iterates over a copy because cleanupSearchSession removes entries from the map. Ending
		// each session here restores the blocks under any temporary signs still open.
		for (SignSession session : new ArrayList<>(searchSignSessions.values())) {
			cleanupSearchSession(session);
		}
		searchSignSessions.clear();
		// The manager is set to null afterwards, which is why every entry point and onJoin check
		// it.
		HandlerList.unregisterAll(this);
		if (auctionManager != null) {
			auctionManager.shutdown();
			auctionManager = null;
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		if (auctionManager == null) {
			return;
		}
		auctionManager.deliverPendingNotifications(event.getPlayer());
	}

	@EventHandler(ignoreCancelled = true)
	public void onSignChange(SignChangeEvent event) {
		// A missing first line is treated as an empty query, which clears the search.
		String firstLine = event.getLine(0) == null ? "" : event.getLine(0);
		if (handleSearchSignInput(event.getPlayer(), event.getBlock().getLocation(), firstLine)) {
			// Cancelled only when the edit belongs to a search session, so the temporary sign's
			// text is not applied. The block has already been restored by then.
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event) {
		if (!(event.getPlayer() instanceof Player player)) {
			return;
		}
		// Only closes made by the player cancel a pending search. Closes caused by opening another
		// inventory or by plugin code are ignored.
		if (event.getReason() != InventoryCloseEvent.Reason.PLAYER) {
			return;
		}
		handleSearchEditorClose(player);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		handleSearchQuit(event.getPlayer().getUniqueId());
	}

	public void openHouse(Player player) {
		openHouse(player, 0, AuctionManager.FilterMode.NEWEST_TO_OLDEST, "");
	}

	public void openHouse(Player player, String searchQuery) {
		openHouse(player, 0, AuctionManager.FilterMode.NEWEST_TO_OLDEST, searchQuery);
	}

	public void openHouse(Player player, int page, AuctionManager.FilterMode filterMode, String searchQuery) {
		openHouse(player, page, filterMode, searchQuery, false);
	}

	public void openExpired(Player player) {
		openHouse(player, 0, AuctionManager.FilterMode.NEWEST_TO_OLDEST, "", true);
	}

	private void openHouse(Player player, int page, AuctionManager.FilterMode filterMode, String searchQuery, boolean expired) {
		if (!player.hasPermission("aiols.ah.use")) {
			AuctionMessages.send(player, "<red>You do not have permission to use auction.");
			return;
		}
		if (auctionManager == null) {
			AuctionMessages.send(player, "<red>Auction is unavailable right now.");
			return;
		}
		// GUI construction errors are logged and reported to the player instead of being thrown
		// out of the calling event or command.
		try {
			AuctionManager.FilterMode resolvedFilter = filterMode == null
				? AuctionManager.FilterMode.NEWEST_TO_OLDEST
				: filterMode;
			AuctionMainGUI gui = new AuctionMainGUI(plugin, this, player, page, resolvedFilter, searchQuery);
			if (expired) {
				gui.showExpired();
			}
			gui.open();
		} catch (Exception ex) {
			plugin.getLogger().severe("[AIOLS] Failed to open auction GUI for " + player.getName() + ": " + ex.getMessage());
			AuctionMessages.send(player, "<red>Failed to open auction menu. Check server console.");
		}
	}

	public void promptSearch(Player player, AuctionManager.FilterMode filterMode, String currentQuery) {
		if (!player.hasPermission("aiols.ah.use")) {
			AuctionMessages.send(player, "<red>You do not have permission to use auction.");
			return;
		}
		if (auctionManager == null) {
			AuctionMessages.send(player, "<red>Auction is unavailable right now.");
			return;
		}
		openSearchSignPrompt(player, filterMode, currentQuery);
	}

	public void reload(Player player) {
		if (!player.hasPermission("aiols.ah.admin")) {
			AuctionMessages.send(player, "<red>You do not have permission to reload auction.");
			return;
		}
		// The new config is loaded before the old manager shuts down. The currency manager is
		// looked up again, so the rebuilt manager uses whatever currency module is loaded now.
		FileConfiguration cfg = configManager.load("auction.yml");
		if (auctionManager != null) {
			auctionManager.shutdown();
		}
		CurrencyManager currencyManager = plugin.getModuleManager().getModules().stream()
				.filter(m -> m instanceof CurrencyModule)
				.map(m -> ((CurrencyModule) m).getCurrencyManager())
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
		auctionManager = new AuctionManager(plugin, currencyManager);
		auctionManager.start(cfg);
		AuctionMessages.send(player, "<green>Auction configuration reloaded.");
	}

	public void sell(Player player, double price) {
		if (!player.hasPermission("aiols.ah.sell")) {
			AuctionMessages.send(player, "<red>You do not have permission to sell in auction.");
			return;
		}
		if (auctionManager == null) {
			AuctionMessages.send(player, "<red>Auction is unavailable right now.");
			return;
		}

		ItemStack handItem = player.getInventory().getItemInMainHand();
		// The hand item is cloned before createListing runs, so the broadcast describes the item
		// as it was held whatever the listing does to the hand.
		ItemStack listedItem = handItem != null && !handItem.getType().isAir() ? handItem.clone() : null;

		AuctionManager.ListingResult result = auctionManager.createListing(player, price);
		// Only OK plays a sound and broadcasts. Every other result sends the seller its own
		// message.
		switch (result) {
			case OK -> {
				AuctionMessages.send(player,
					"<green>Listing created for <white>" + auctionManager.formatMoney(price) + "<green>.");
				GuiSound.levelUp(player);
				broadcastAuctionCreated(player, listedItem, price);
			}
			case NO_ITEM -> AuctionMessages.send(player, "<red>You must hold an item in your main hand.");
			case INVALID_PRICE -> AuctionMessages.send(player, "<red>Price must be greater than 0.");
			case PRICE_TOO_HIGH -> AuctionMessages.send(player,
				"<red>Price cannot exceed <white>" + auctionManager.formatMoney(auctionManager.getMaxListingPrice()) + "<red>.");
			case BLACKLISTED -> AuctionMessages.send(player, "<red>This item type is blacklisted from auction.");
			case MAX_LISTINGS_REACHED -> {
				int active = auctionManager.getActiveListingCount(player.getUniqueId());
				int max = auctionManager.maxListingsFor(player.getUniqueId());
				AuctionMessages.send(player,
					"<red>You have reached your max active listings (<white>" + active + "/" + max + "<red>).");
			}
			case BUSY -> AuctionMessages.send(player, "<red>Another transaction is already running.");
			case NO_ECONOMY -> AuctionMessages.send(player, "<red>Economy is unavailable.");
			case ERROR -> AuctionMessages.send(player, "<red>Could not create listing due to an unexpected error.");
		}
	}

	private void broadcastAuctionCreated(Player seller, ItemStack listedItem, double price) {
		// A missing item or a zero amount still shows as 1.
		int amount = listedItem == null ? 1 : Math.max(1, listedItem.getAmount());
		// Item names are player-controlled, so their tags must not be parsed in the broadcast
		String name = MiniMessage.miniMessage().escapeTags(itemName(listedItem));
		String message = AuctionMessages.format(
			"<aqua>" + seller.getName() + " <gray>listed <aqua>" + amount + " <gray>x <aqua>" + name +
				" <gray>for <gold>" + formatActionbarPrice(price) + "<gray>! <yellow>(/ah)");
		Component actionbar = ColorUtil.mm(message);
		Bukkit.getOnlinePlayers().forEach(online -> online.sendActionBar(actionbar));
	}

	private String formatActionbarPrice(double price) {
		// Whole prices drop the decimals: 1500.0 gives "1,500$", 3.00004 rounds to 3 and gives
		// "3$", and 12.5 gives "12.50$".
		double rounded = Math.rint(price);
		if (Math.abs(price - rounded) < 0.0001) {
			return String.format(Locale.US, "%,.0f$", rounded);
		}
		return String.format(Locale.US, "%,.2f$", price);
	}

	/**
	 * Uses the display name as plain text when it is non-blank, and otherwise a title-cased
	 * material name.
	 */
	private String itemName(ItemStack stack) {
		if (stack == null || stack.getType().isAir()) {
			return "Item";
		}
		ItemMeta meta = stack.getItemMeta();
		if (meta != null) {
			Component component = meta.displayName();
			if (component != null) {
				String display = PlainTextComponentSerializer.plainText().serialize(component).trim();
				if (!display.isEmpty()) {
					return display;
				}
			}
		}
		return prettyMaterialName(stack.getType());
	}

	private String prettyMaterialName(Material material) {
		// DIAMOND_SWORD becomes "Diamond Sword". Empty pieces from repeated underscores are
		// skipped.
		String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return builder.toString();
	}

	public AuctionManager getAuctionManager() {
		return auctionManager;
	}

	private boolean handleSearchSignInput(Player player, Location blockLocation, String firstLine) {
		SignSession session = searchSignSessions.get(player.getUniqueId());
		// Sign edits by players with no session, or on any other block, pass through untouched.
		if (session == null || !session.location.equals(blockLocation)) {
			return false;
		}

		// The session is ended before the house reopens, so the timeout task cannot fire
		// afterwards.
		cleanupSearchSession(session);
		String query = firstLine == null ? "" : firstLine.trim();
		if (query.isEmpty()) {
			AuctionMessages.send(player, "<yellow>Auction search cleared.");
		} else {
			// Typed tags are escaped so that the echo shows the query literally.
			AuctionMessages.send(player, "<green>Searching auction for: <white>" + MiniMessage.miniMessage().escapeTags(query));
		}

		// Opening is deferred one tick so it runs after the sign event has finished.
		Bukkit.getScheduler().runTask(plugin, () -> {
			if (!player.isOnline()) {
				return;
			}
			openHouse(player, 0, session.filterMode, query);
		});
		return true;
	}

	private void handleSearchEditorClose(Player player) {
		SignSession snapshot = searchSignSessions.get(player.getUniqueId());
		if (snapshot == null) {
			return;
		}

		// Checked a tick later. If a sign submit or a new prompt has replaced or removed the
		// session by then, the close is ignored.
		Bukkit.getScheduler().runTask(plugin, () -> {
			SignSession current = searchSignSessions.get(player.getUniqueId());
			if (current != snapshot) {
				return;
			}
			cancelSearchPrompt(player, current, "<yellow>Auction search cancelled.");
		});
	}

	private void handleSearchQuit(UUID playerId) {
		// A player who leaves gets no reopen. The block is restored and the timeout is cancelled.
		SignSession session = searchSignSessions.remove(playerId);
		if (session != null) {
			cleanupSearchSession(session);
		}
	}

	private void openSearchSignPrompt(Player player, AuctionManager.FilterMode filterMode, String currentQuery) {
		// Ending any earlier prompt first restores its block, so each player has at most one
		// temporary sign.
		SignSession existing = searchSignSessions.remove(player.getUniqueId());
		if (existing != null) {
			cleanupSearchSession(existing);
		}

		Block target = findPromptBlock(player);
		if (target == null) {
			AuctionMessages.send(player, "<red>Could not open sign input at your location.");
			return;
		}

		String line0 = currentQuery == null ? "" : currentQuery.trim();
		String line1 = "Search auction";
		String line2 = "Item name";
		String line3 = "Blank = clear";

		// The block's state is captured before it becomes a sign, so cleanup can put it back.
		// Physics is off so neighbours are not updated.
		BlockState previousState = target.getState();
		target.setType(Material.OAK_SIGN, false);

		BlockState state = target.getState();
		// If the placed block does not give a Sign state, the original block is restored at once.
		if (!(state instanceof Sign sign)) {
			previousState.update(true, false);
			AuctionMessages.send(player, "<red>Could not create sign input.");
			return;
		}

		// Lines are written both through the legacy line setters and on the front side.
		sign.setLine(0, line0);
		sign.setLine(1, line1);
		sign.setLine(2, line2);
		sign.setLine(3, line3);
		SignSide front = sign.getSide(Side.FRONT);
		front.setLine(0, line0);
		front.setLine(1, line1);
		front.setLine(2, line2);
		front.setLine(3, line3);
		sign.setEditable(true);
		sign.update(true, false);

		AuctionManager.FilterMode resolvedFilter = filterMode == null
			? AuctionManager.FilterMode.NEWEST_TO_OLDEST
			: filterMode;
		// The trimmed starting query is kept so that a cancel or timeout reopens the house with
		// the search the player already had.
		SignSession session = new SignSession(player.getUniqueId(), target.getLocation(), previousState, resolvedFilter, line0);
		searchSignSessions.put(player.getUniqueId(), session);

		// 20 ticks × 30 = 600 ticks, which is 30 seconds at 20 ticks per second. It does nothing
		// if the session was already ended or replaced.
		session.timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
			SignSession current = searchSignSessions.get(player.getUniqueId());
			if (current != session) {
				return;
			}
			cancelSearchPrompt(player, session, "<red>Auction search input timed out.");
		}, 20L * 30L);

		// The editor opens two ticks later. A failed sendSignChange is ignored, but if openSign
		// throws, the session ends and the player is told.
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			if (!player.isOnline()) {
				cleanupSearchSession(session);
				return;
			}
			try {
				try {
					player.sendSignChange(target.getLocation(), new String[] {line0, line1, line2, line3});
				} catch (Throwable ignored) {
				}
				player.openSign(sign, Side.FRONT);
			} catch (Throwable ex) {
				cleanupSearchSession(session);
				AuctionMessages.send(player, "<red>Your server build does not support sign input.");
			}
		}, 2L);
	}

	private void cancelSearchPrompt(Player player, SignSession session, String message) {
		// Cleanup runs before the online check, so the block is restored even for offline players.
		cleanupSearchSession(session);
		if (!player.isOnline()) {
			return;
		}
		if (message != null && !message.isBlank()) {
			AuctionMessages.send(player, message);
		}
		// Reopens with the query the prompt started with, not anything typed.
		Bukkit.getScheduler().runTask(plugin, () -> {
			if (!player.isOnline()) {
				return;
			}
			openHouse(player, 0, session.filterMode, session.previousQuery);
		});
	}

	// Prefers the highest free block in sign-edit reach above the player, then a few blocks overhead
	private Block findPromptBlock(Player player) {
		World world = player.getWorld();
		Location base = player.getLocation().getBlock().getLocation();

		// The scan starts six blocks above the player's feet and goes down over five blocks. At
		// y=64 it checks 70, 69, 68, 67, 66, and near the build limit the window moves down with
		// top. Math.max keeps the lower end inside the world.
		int top = Math.min(world.getMaxHeight() - 1, base.getBlockY() + 6);
		int min = world.getMinHeight();
		for (int y = top; y >= Math.max(min, top - 4); y--) {
			Block block = world.getBlockAt(base.getBlockX(), y, base.getBlockZ());
			if (isReplaceable(block.getType())) {
				return block;
			}
		}

		// Fallback that checks two to six blocks above the feet, lowest first, in the same column.
		for (int offset = 2; offset <= 6; offset++) {
			Location loc = base.clone().add(0.0, offset, 0.0);
			Block block = loc.getBlock();
			if (isReplaceable(block.getType())) {
				return block;
			}
		}
		return null;
	}

	private boolean isReplaceable(Material material) {
		// Only these air, light and grass types are overwritten. Water, snow layers and other
		// plants make a height unusable.
		return material == Material.AIR
			|| material == Material.CAVE_AIR
			|| material == Material.VOID_AIR
			|| material == Material.LIGHT
			|| material == Material.SHORT_GRASS
			|| material == Material.TALL_GRASS;
	}

	/**
	 * Can run more than once for a session: later runs find the timeout null and restore the same
	 * saved state again.
	 */
	private void cleanupSearchSession(SignSession session) {
		searchSignSessions.remove(session.playerId);
		if (session.timeoutTask != null) {
			session.timeoutTask.cancel();
			session.timeoutTask = null;
		}
		try {
			// Forced restore without physics. A failure is ignored, and the session has already
			// been removed and its timeout cancelled.
			session.previousState.update(true, false);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Snapshot of one search prompt: the sign's location for matching edits, the block state to
	 * restore, and the filter and query to reopen with. timeoutTask is the only field that
	 * changes.
	 */
	private static final class SignSession {
		private final UUID playerId;
		private final Location location;
		private final BlockState previousState;
		private final AuctionManager.FilterMode filterMode;
		private final String previousQuery;
		private BukkitTask timeoutTask;

		private SignSession(UUID playerId, Location location, BlockState previousState, AuctionManager.FilterMode filterMode, String previousQuery) {
			this.playerId = playerId;
			this.location = location;
			this.previousState = previousState;
			this.filterMode = filterMode;
			this.previousQuery = previousQuery == null ? "" : previousQuery;
		}
	}
}
