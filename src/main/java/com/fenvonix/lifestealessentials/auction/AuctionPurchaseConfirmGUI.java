/*
 * Confirmation screen shown before an auction listing is bought. It is a 27-slot inventory with
 * cancel in slot 11, a preview of the listing in slot 13 and confirm in slot 15, built once in the
 * constructor. The preview is a copy of the listed item whose name and lore are replaced with the
 * seller, the price and the time remaining. Confirm calls AuctionManager.purchase with the listing
 * id and reports the result. Cancel and confirm both return to the main auction GUI at the saved
 * page, filter and search query.
 */
package com.fenvonix.lifestealessentials.auction;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiLore;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionPurchaseConfirmGUI extends BaseGUI {

	/**
	 * Raw slot numbers in the top inventory: the middle row, columns 3, 5 and 7.
	 */
	private static final int CANCEL_SLOT = 11;
	private static final int ITEM_SLOT = 13;
	private static final int CONFIRM_SLOT = 15;

	private final AuctionModule module;
	private final AuctionManager manager;
	private final AuctionEntry displayEntry;
	private final int returnPage;
	private final AuctionManager.FilterMode returnFilterMode;
	private final String returnSearchQuery;

	public AuctionPurchaseConfirmGUI(LifestealEssentialsPlugin plugin, AuctionModule module, Player viewer, AuctionEntry entry,
									 int returnPage, AuctionManager.FilterMode returnFilterMode, String returnSearchQuery) {
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Auction Purchase")));
		this.module = module;
		// Taken once here and may be null when the module is disabled. handleClick checks it
		// before purchasing.
		this.manager = module.getAuctionManager();
		this.displayEntry = entry;
		// Negative pages become 0, and a missing filter or query falls back to newest-first and
		// empty.
		this.returnPage = Math.max(0, returnPage);
		this.returnFilterMode = returnFilterMode == null ? AuctionManager.FilterMode.NEWEST_TO_OLDEST : returnFilterMode;
		this.returnSearchQuery = returnSearchQuery == null ? "" : returnSearchQuery;
		render();
	}

	private void render() {
		GuiTheme.fill(inventory, GuiTheme.accentFiller());
		inventory.setItem(CANCEL_SLOT, GuiTheme.closeHead(
			"<red>Cancel",
			List.of(
				"<gray>Back to auction listings.",
				"<yellow>",
				"<red>✖ Click to cancel")));
		inventory.setItem(ITEM_SLOT, buildPreviewItem(displayEntry));
		inventory.setItem(CONFIRM_SLOT, GuiTheme.confirmHead(
			"<green>Confirm Purchase",
			List.of(
				"<gray>Buy this listing now.",
				"<yellow>",
				"<green>✔ Click to confirm")));
	}

	private ItemStack buildPreviewItem(AuctionEntry entry) {
		// A missing or empty item shows a barrier placeholder instead of a preview.
		if (entry == null || entry.getItem() == null || entry.getItem().getType().isAir()) {
			return new ItemBuilder(Material.BARRIER)
				.name("<red>Listing Unavailable")
				.lore(List.of("<gray>This listing can no longer be purchased."))
				.build();
		}

		// A clone, so that rewriting name and lore leaves the listing's own stack as it is.
		ItemStack stack = entry.getItem().clone();
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) {
			// Without meta the clone is shown bare, with no seller or price lore.
			return stack;
		}

		OfflinePlayer seller = Bukkit.getOfflinePlayer(entry.getSeller());
		// getName is null for players the server has never seen, so "Unknown" is shown.
		String sellerName = seller.getName() == null ? "Unknown" : seller.getName();
		String itemName = itemName(stack);
		// Computed once when the screen is built, so the time shown does not count down while the
		// screen is open.
		String expiresIn = manager.formatRemaining(manager.listingRemainingMillis(entry));
		meta.displayName(ColorUtil.mm("<yellow>" + itemName));
		meta.lore(List.of(
			GuiLore.mm("<gray>Seller: <aqua>" + sellerName),
			GuiLore.mm("<gray>Price: <gold>" + manager.formatMoney(entry.getPrice())),
			GuiLore.mm("<gray>Expires In: <white>" + expiresIn),
			GuiLore.mm("<yellow>"),
			GuiLore.mm("<green>Click confirm to buy this item.")));
		stack.setItemMeta(meta);
		return stack;
	}

	/**
	 * Display name as plain text when non-blank, else the material name title-cased: GOLDEN_APPLE
	 * becomes "Golden Apple".
	 */
	private String itemName(ItemStack stack) {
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
		String raw = stack.getType().name().toLowerCase(Locale.ROOT);
		String[] parts = raw.split("_");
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

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Raw slots 27 and up belong to the player's own inventory, so they fall through and are
		// ignored.
		int slot = event.getRawSlot();
		if (slot == CANCEL_SLOT) {
			reopenAuction();
			return;
		}
		if (slot != CONFIRM_SLOT) {
			return;
		}

		if (displayEntry == null || manager == null) {
			AuctionMessages.send(viewer, "<red>This listing is no longer available.");
			reopenAuction();
			return;
		}

		// The listing is looked up again by id, so it may have sold or expired since the screen
		// opened. The success message reuses the price captured when the screen was built.
		AuctionManager.PurchaseResult result = manager.purchase(viewer, displayEntry.getId());
		switch (result) {
			case OK -> {
				AuctionMessages.send(viewer,
					"<green>Listing purchased for <white>" + manager.formatMoney(displayEntry.getPrice()) + "<green>.");
				GuiSound.levelUp(viewer);
			}
			case OWN_LISTING -> AuctionMessages.send(viewer, "<red>You cannot buy your own listing.");
			case INSUFFICIENT_FUNDS -> AuctionMessages.send(viewer, "<red>You do not have enough balance.");
			case INVENTORY_FULL -> AuctionMessages.send(viewer, "<red>You need inventory space.");
			case BUSY -> AuctionMessages.send(viewer, "<red>Auction transaction is currently locked.");
			case NO_ECONOMY, ECONOMY_ERROR -> AuctionMessages.send(viewer, "<red>Economy service unavailable.");
			case NOT_FOUND -> AuctionMessages.send(viewer, "<red>This listing is no longer available.");
		}
		// Runs for every result, so the player always lands back on the listings they came from.
		reopenAuction();
	}

	private void reopenAuction() {
		new AuctionMainGUI(plugin, module, viewer, returnPage, returnFilterMode, returnSearchQuery).open();
	}
}
