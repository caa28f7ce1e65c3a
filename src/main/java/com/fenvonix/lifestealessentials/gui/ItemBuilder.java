/*
 * Builds menu items by editing one private ItemStack in place: each chained call reads its
 * ItemMeta, changes it and writes it back. build hands out a clone, so one builder can produce
 * several independent copies. Names and lore are turned into components through ColorUtil and
 * GuiLore, with italics switched off unless the text sets them.
 */
package com.fenvonix.lifestealessentials.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemBuilder {

    private final ItemStack stack;

    public ItemBuilder(Material material) {
        this.stack = new ItemStack(material);
    }

    public ItemBuilder(ItemStack base) {
        // Clones the base so later edits do not change the caller's stack.
        this.stack = base.clone();
    }

    public ItemBuilder name(String name) {
        return edit(meta -> meta.displayName(noItalic(ColorUtil.mm(name))));
    }

    public ItemBuilder lore(List<String> lines) {
        return edit(meta -> {
            List<Component> lore = new ArrayList<>();
            // GuiLore.mm turns the raw lines into components, and each line gets the same
            // no-italic rule as the name.
            for (Component line : GuiLore.mm(lines)) {
                lore.add(noItalic(line));
            }
            meta.lore(lore);
        });
    }

    public ItemBuilder glow() {
        return edit(meta -> meta.setEnchantmentGlintOverride(true));
    }

    public ItemBuilder hideFlags() {
        // Adds every ItemFlag the server defines, hiding all the tooltip sections those flags
        // control.
        return edit(meta -> meta.addItemFlags(ItemFlag.values()));
    }

    /** Sets a player-head skin from a base64 "textures" value; the profile id is derived from it, so builds are stable. */
    public ItemBuilder skullTexture(String base64) {
        // Does nothing for a null or blank texture, or for a stack whose meta is not SkullMeta,
        // such as a builder made from STONE.
        if (base64 == null || base64.isBlank() || !(stack.getItemMeta() instanceof SkullMeta meta)) {
            return this;
        }
        // nameUUIDFromBytes is the MD5-based type 3 UUID, so equal texture strings give equal ids.
        UUID id = UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfile(id, null);
        profile.setProperty(new ProfileProperty("textures", base64));
        meta.setPlayerProfile(profile);
        stack.setItemMeta(meta);
        return this;
    }

    public ItemStack build() {
        // Cloning keeps later edits to this builder from reaching items that were already built.
        return stack.clone();
    }

    private ItemBuilder edit(Consumer<ItemMeta> change) {
        ItemMeta meta = stack.getItemMeta();
        // getItemMeta returns null for AIR, and in that case the edit is skipped without an error.
        if (meta != null) {
            change.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    private static Component noItalic(Component component) {
        // decorationIfAbsent keeps an explicit italic setting from the text and only fills the
        // unset state with false, since item names and lore otherwise render in italics.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
