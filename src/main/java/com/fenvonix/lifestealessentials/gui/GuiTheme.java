/*
 * Sets the common look of the plugin's menus. Titles get a fixed colour and glyph prefix, and the
 * viewer-aware variants then pass through BedrockUtil.inventoryTitle. Filler panes, action items
 * and four textured player-head buttons are built new with ItemBuilder on each call. fill puts one
 * item into every slot of an inventory, and the class keeps no changing state.
 */
package com.fenvonix.lifestealessentials.gui;

import com.fenvonix.lifestealessentials.util.BedrockUtil;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class GuiTheme {
    /**
     * Skin texture values, one per head button, passed unchanged to ItemBuilder.skullTexture;
     * nothing here reads or checks them.
     */
    private static final String NEXT_PAGE_HEAD_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTYzMzlmZjJlNTM0MmJhMThiZGM0OGE5OWNjYTY1ZDEyM2NlNzgxZDg3ODI3MmY5ZDk2NGVhZDNiOGFkMzcwIn19fQ==";
    private static final String PREVIOUS_PAGE_HEAD_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODU1MGI3Zjc0ZTllZDc2MzNhYTI3NGVhMzBjYzNkMmU4N2FiYjM2ZDRkMWY0Y2E2MDhjZDQ0NTkwY2NlMGIifX19";
    private static final String CLOSE_HEAD_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYmViNTg4YjIxYTZmOThhZDFmZjRlMDg1YzU1MmRjYjA1MGVmYzljYWI0MjdmNDYwNDhmMThmYzgwMzQ3NWY3In19fQ==";
    private static final String CONFIRM_HEAD_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDMxMmNhNDYzMmRlZjVmZmFmMmViMGQ5ZDdjYzdiNTVhNTBjNGUzOTIwZDkwMzcyYWFiMTQwNzgxZjVkZmJjNCJ9fX0=";

    /**
     * Only static helpers, so no instance is ever created.
     */
    private GuiTheme() {
    }

    /**
     * Prefixes the section with the theme header, for example "Shop" becomes "§8◆ §6Shop".
     */
    public static String title(final String section) {
        return "§8◆ §6" + section;
    }

    /**
     * Builds the themed title first, then lets BedrockUtil adapt it to the viewer; rawTitle does
     * the same step without adding the prefix.
     */
    public static String title(final Player viewer, final String section) {
        return BedrockUtil.inventoryTitle(viewer, title(section));
    }

    public static String rawTitle(final Player viewer, final String title) {
        return BedrockUtil.inventoryTitle(viewer, title);
    }

    public static ItemStack filler() {
        // A single-space name keeps the pane from showing a visible label, and a new stack is
        // built on each call.
        return new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
    }

    public static ItemStack accentFiller() {
        return new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
    }

    public static ItemStack action(final Material material, final String name, final List<String> lore) {
        return new ItemBuilder(material).name(name).lore(lore).build();
    }

    public static ItemStack previousPageHead(final String name, final List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).skullTexture(PREVIOUS_PAGE_HEAD_TEXTURE).name(name).lore(lore).build();
    }

    public static ItemStack nextPageHead(final String name, final List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).skullTexture(NEXT_PAGE_HEAD_TEXTURE).name(name).lore(lore).build();
    }

    public static ItemStack closeHead(final String name, final List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).skullTexture(CLOSE_HEAD_TEXTURE).name(name).lore(lore).build();
    }

    public static ItemStack confirmHead(final String name, final List<String> lore) {
        return new ItemBuilder(Material.PLAYER_HEAD).skullTexture(CONFIRM_HEAD_TEXTURE).name(name).lore(lore).build();
    }

    /**
     * The same item is passed to every slot from 0 to getSize()-1, so callers overwrite single
     * slots after filling.
     */
    public static void fill(final Inventory inventory, final ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, item);
        }
    }
}
