/*
 * Lets the viewer choose levels for the enchantments that can go on a given material while
 * building an order, then hands that choice to the orders manager. The constructor finds the
 * compatible enchantments once, sorted by key. Every change of page or level redraws the whole
 * inventory through render, which rebuilds the slot maps that handleClick reads. Left clicks on a
 * book raise its level and right clicks lower it. A raise is refused when it would clash with
 * another chosen enchantment. The selected map holds the whole choice; Confirm passes it to the
 * manager, and Back reopens item selection.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.util.BedrockUtil;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class EnchantSelectionGUI extends BaseGUI {
    private static final int SIZE = 54;

    private final OrdersManager manager;
    private final Material material;
    /**
     * A one-item stack of the chosen material that is used only to test canEnchantItem. It is
     * never shown or changed.
     */
    private final ItemStack baseItem;
    /**
     * Computed once and kept in key order, so each enchantment keeps the same page position across
     * renders.
     */
    private final List<Enchantment> compatible;
    /**
     * Holds only enchantments with a level from 1 up to their maximum. Dropping to 0 removes the
     * entry instead of storing 0, so size() counts real picks.
     */
    private final Map<Enchantment, Integer> selected = new HashMap<>();
    private final Map<Integer, Enchantment> enchantSlotMap = new HashMap<>();
    private final Map<Integer, Action> actionSlotMap = new HashMap<>();
    private int page;

    public EnchantSelectionGUI(LifestealEssentialsPlugin plugin, OrdersManager manager, Player viewer, Material material) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Select Enchants")));
        this.manager = manager;
        this.material = material;
        this.baseItem = new ItemStack(material, 1);
        this.compatible = findCompatible(baseItem);
        render();
    }

    private void render() {
        enchantSlotMap.clear();
        actionSlotMap.clear();
        GuiTheme.fill(inventory, GuiTheme.filler());
        List<Integer> contentSlots = contentSlots(inventory.getSize());
        int pageSize = contentSlots.size();
        // Uses the same paging as the item list, with 45 books per page. For example, 50
        // enchantments give pages 0 and 1, and an out-of-range page is pulled back to the last
        // one.
        int maxPage = compatible.isEmpty() ? 0 : Math.max(0, (compatible.size() - 1) / pageSize);
        if (page > maxPage) {
            page = maxPage;
        }
        int start = page * pageSize;
        int end = Math.min(compatible.size(), start + pageSize);
        int cursor = 0;
        for (int i = start; i < end; i++) {
            Enchantment enchantment = compatible.get(i);
            int slot = contentSlots.get(cursor++);
            inventory.setItem(slot, buildEnchantBook(enchantment));
            enchantSlotMap.put(slot, enchantment);
        }
        renderActions(maxPage);
    }

    private ItemStack buildEnchantBook(Enchantment enchantment) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        // Stored enchants are added only for a chosen level, so an unchosen book carries none
        // while its lore reports level 0.
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        int selectedLevel = selected.getOrDefault(enchantment, 0);
        if (selectedLevel > 0) {
            meta.addStoredEnchant(enchantment, selectedLevel, false);
        }
        book.setItemMeta(meta);
        // The display name is the path part of the enchantment's namespaced key, without the
        // namespace.
        return new ItemBuilder(book)
                .name("<gold>" + enchantment.getKey().getKey())
                .lore(List.of(
                        "<gray>Selected level: <white>" + selectedLevel,
                        "<gray>Max level: <white>" + enchantment.getMaxLevel(),
                        "<yellow>Left click: increase / add",
                        "<yellow>Right click: decrease / remove"))
                .build();
    }

    private void renderActions(int maxPage) {
        // There are at most six buttons: the two arrows, Confirm, Back, the preview and the info
        // book. Each missing arrow removes one, so a single page centres four buttons at raw slots
        // 47 to 50 and a middle page centres six at 46 to 51.
        int needed = 6;
        if (page <= 0) {
            needed--;
        }
        if (page >= maxPage) {
            needed--;
        }
        List<Integer> actionSlots = centeredBottomSlots(inventory.getSize(), needed);
        int cursor = 0;
        if (page > 0) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, GuiTheme.previousPageHead("<yellow>Previous", List.of("<gray>Previous page")));
            actionSlotMap.put(slot, Action.PREVIOUS);
        }
        if (page < maxPage && cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, GuiTheme.nextPageHead("<yellow>Next", List.of("<gray>Next page")));
            actionSlotMap.put(slot, Action.NEXT);
        }
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, GuiTheme.confirmHead("<green>Confirm", List.of("<gray>Continue to amount input.")));
            actionSlotMap.put(slot, Action.CONFIRM);
        }
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, new ItemBuilder(Material.BARRIER)
                    .name("<red>Back")
                    .lore(List.of("<gray>Back to item selection."))
                    .build());
            actionSlotMap.put(slot, Action.BACK);
        }
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            // The preview and the info book get no action entry, so clicks on them are ignored.
            inventory.setItem(slot, buildPreview());
        }
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor);
            inventory.setItem(slot, new ItemBuilder(Material.BOOK)
                    .name("<gold>Enchant Selection")
                    .lore(List.of("<gray>Compatible enchants: <white>" + compatible.size(), "<gray>Selected enchants: <white>" + selected.size()))
                    .build());
        }
    }

    private ItemStack buildPreview() {
        // A fresh stack is built from the current selection on each render, so the preview matches
        // the selected map.
        ItemStack preview = new ItemStack(material, 1);
        ItemMeta meta = preview.getItemMeta();
        // getItemMeta returns null for a material with no meta, such as air, and the preview is
        // then shown without enchants.
        if (meta != null) {
            for (Map.Entry<Enchantment, Integer> entry : selected.entrySet()) {
                // Passing false keeps Bukkit's level limit in force, and every stored level
                // already lies within it.
                meta.addEnchant(entry.getKey(), entry.getValue(), false);
            }
            preview.setItemMeta(meta);
        }
        return new ItemBuilder(preview)
                .name("<aqua>Live Preview")
                .lore(List.of("<gray>This preview updates as you select enchant levels."))
                .build();
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        Action action = actionSlotMap.get(slot);
        if (action != null) {
            switch (action) {
                case PREVIOUS -> {
                    page = Math.max(0, page - 1);
                    render();
                }
                case NEXT -> {
                    page++;
                    render();
                }
                // The live selected map is passed as it is, and it may be empty if nothing was
                // picked.
                case CONFIRM -> manager.applyEnchantSelection(viewer, material, selected);
                case BACK -> manager.openCreate(viewer);
                default -> {
                }
            }
            return;
        }
        Enchantment enchantment = enchantSlotMap.get(slot);
        if (enchantment == null) {
            return;
        }
        // An enchantment that has not been selected counts as level 0.
        int current = selected.getOrDefault(enchantment, 0);
        // Right click, or a sneaking left click from a Bedrock player, lowers the level.
        if (event.getClick() == ClickType.RIGHT || BedrockUtil.isBedrockSneakLeftClick(viewer, event.getClick())) {
            // Lowering from level 1 removes the entry. Clicking an unselected book goes from 0 to
            // -1, so remove runs on a key that is not there.
            int next = current - 1;
            if (next <= 0) {
                selected.remove(enchantment);
            } else {
                selected.put(enchantment, next);
            }
            render();
            return;
        }
        // Every click that fails the lowering test above raises the level.
        int next = current + 1;
        // Raising past the maximum wraps back to unselected. With a maximum of 3, a left click at
        // level 3 gives 4, so the entry is removed.
        if (next > enchantment.getMaxLevel()) {
            selected.remove(enchantment);
            render();
            return;
        }
        // The conflict check runs before the level is stored, so a refused click leaves both the
        // selection and the screen unchanged.
        if (!isCompatible(enchantment, next)) {
            ColorUtil.send(viewer, "<red>That enchant conflicts with your current selection.");
            return;
        }
        selected.put(enchantment, next);
        render();
    }

    private boolean isCompatible(Enchantment enchantment, int level) {
        // Levels outside the range 1 to the maximum are rejected, so level 0 or a level above the
        // maximum never passes.
        if (level <= 0 || level > enchantment.getMaxLevel()) {
            return false;
        }
        if (!enchantment.canEnchantItem(baseItem)) {
            return false;
        }
        // The enchantment's own entry is skipped, so raising a chosen level is checked only
        // against the other selections. conflictsWith is tested in both directions, so a conflict
        // declared by either side blocks the pair.
        for (Enchantment selectedEnchant : selected.keySet()) {
            if (selectedEnchant.equals(enchantment)) {
                continue;
            }
            if (selectedEnchant.conflictsWith(enchantment) || enchantment.conflictsWith(selectedEnchant)) {
                return false;
            }
        }
        return true;
    }

    private List<Enchantment> findCompatible(ItemStack item) {
        List<Enchantment> enchants = new ArrayList<>();
        // Null entries from values() are skipped before any method is called on them.
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment == null) {
                continue;
            }
            if (enchantment.canEnchantItem(item)) {
                enchants.add(enchantment);
            }
        }
        // Sorting by key path gives a fixed alphabetical order, and the page and slot layout
        // depend on that order.
        enchants.sort(Comparator.comparing(enchantment -> enchantment.getKey().getKey()));
        return enchants;
    }

    private static List<Integer> contentSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int bottomStart = size - 9;
        for (int slot = 0; slot < size; slot++) {
            if (slot < bottomStart) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static List<Integer> bottomRowSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int start = size - 9;
        for (int slot = start; slot < size; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    private static List<Integer> centeredBottomSlots(int size, int count) {
        List<Integer> row = bottomRowSlots(size);
        int take = Math.max(1, Math.min(count, row.size()));
        // This centres buttons the same way as the item screen. For example, five buttons start at
        // index (9 - 5) / 2 = 2 and six start at index 1.
        int startIndex = (row.size() - take) / 2;
        return new ArrayList<>(row.subList(startIndex, startIndex + take));
    }

    private enum Action {
        PREVIOUS,
        NEXT,
        CONFIRM,
        BACK
    }
}
