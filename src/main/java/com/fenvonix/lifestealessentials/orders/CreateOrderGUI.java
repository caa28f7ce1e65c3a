/*
 * Shows a paged 54-slot chest of the materials that the orders manager allows for the given search
 * text, so the viewer can pick the base item of a new order. The constructor fetches the material
 * list once and draws page zero. Each render covers the inventory with filler, lays out up to 45
 * materials in the top five rows, and rebuilds the two slot maps that handleClick reads to turn a
 * raw slot back into a material or a button. Search, Back and item picks are passed to the
 * manager, and closing the view clears the viewer's pending create search.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class CreateOrderGUI extends BaseGUI {
    /**
     * Six rows of nine: the top five rows hold materials and the last row holds the controls.
     */
    private static final int SIZE = 54;

    private final OrdersManager manager;
    private final String searchQuery;
    private final List<Material> materials;
    /**
     * Both maps are rebuilt on every render, so they only describe what is on screen now. A slot
     * that is in neither map, such as filler or the info chest, ignores clicks.
     */
    private final Map<Integer, Material> materialSlotMap = new HashMap<>();
    private final Map<Integer, Action> actionSlotMap = new HashMap<>();
    private int page;

    public CreateOrderGUI(LifestealEssentialsPlugin plugin, OrdersManager manager, Player viewer, String searchQuery) {
        super(plugin, viewer, Bukkit.createInventory(null, SIZE, GuiTheme.title(viewer, "Select Item")));
        this.manager = manager;
        // A null query becomes an empty string, so the isBlank check in the info lore never sees
        // null.
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.materials = manager.allowedMaterials(this.searchQuery);
        render();
    }

    private void render() {
        materialSlotMap.clear();
        actionSlotMap.clear();
        GuiTheme.fill(inventory, GuiTheme.filler());
        List<Integer> contentSlots = contentSlots(inventory.getSize());
        int pageSize = contentSlots.size();
        // Example: 100 materials over 45 slots gives (100 - 1) / 45 = 2, so pages 0 to 2. An empty
        // list still has one page, page 0. The clamp below also takes back the unchecked page++
        // from a NEXT click.
        int maxPage = materials.isEmpty() ? 0 : Math.max(0, (materials.size() - 1) / pageSize);
        if (page > maxPage) {
            page = maxPage;
        }
        int start = page * pageSize;
        // end stops at the list size, so the last page may fill only some of the 45 slots and
        // leave filler in the rest.
        int end = Math.min(materials.size(), start + pageSize);
        int cursor = 0;
        for (int i = start; i < end; i++) {
            Material material = materials.get(i);
            int slot = contentSlots.get(cursor++);
            inventory.setItem(slot, new ItemBuilder(material)
                    .name("<gold>" + material.name())
                    .lore(List.of("<gray>Click to select this item."))
                    .build());
            materialSlotMap.put(slot, material);
        }
        renderActions(maxPage);
    }

    private void renderActions(int maxPage) {
        // Search, Back and the info chest are always shown, and each page arrow adds one more, so
        // 3 to 5 buttons are centred. Five buttons start at index (9 - 5) / 2 = 2 of the bottom
        // row, which is raw slots 47 to 51.
        int needed = 3;
        if (page > 0) {
            needed++;
        }
        if (page < maxPage) {
            needed++;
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
            inventory.setItem(slot, new ItemBuilder(Material.OAK_SIGN)
                    .name("<aqua>Search")
                    .lore(List.of("<gray>Search items by name."))
                    .build());
            actionSlotMap.put(slot, Action.SEARCH);
        }
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor++);
            inventory.setItem(slot, new ItemBuilder(Material.BARRIER)
                    .name("<red>Back")
                    .lore(List.of("<gray>Return to orders."))
                    .build());
            actionSlotMap.put(slot, Action.BACK);
        }
        // The info chest is drawn but not put in actionSlotMap, so clicking it does nothing.
        if (cursor < actionSlots.size()) {
            int slot = actionSlots.get(cursor);
            inventory.setItem(slot, new ItemBuilder(Material.CHEST)
                    .name("<gold>Allowed Materials")
                    .lore(List.of("<gray>Items: <white>" + materials.size(), "<gray>Page: <white>" + (page + 1), "<gray>Search: <white>" + (searchQuery.isBlank() ? "None" : searchQuery)))
                    .build());
        }
    }

    @Override
    protected void handleClick(InventoryClickEvent event) {
        // Raw slots 54 and up belong to the player's own inventory and match neither map, so this
        // method does nothing for them.
        int slot = event.getRawSlot();
        Action action = actionSlotMap.get(slot);
        if (action != null) {
            switch (action) {
                case PREVIOUS -> {
                    page = Math.max(0, page - 1);
                    render();
                }
                case NEXT -> {
                    // There is no upper bound check here because render clamps page back to the
                    // last page.
                    page++;
                    render();
                }
                case SEARCH -> manager.promptCreateSearch(viewer);
                case BACK -> manager.openOrders(viewer, false);
                default -> {
                }
            }
            return;
        }
        Material material = materialSlotMap.get(slot);
        if (material != null) {
            manager.selectBaseItem(viewer, material);
        }
    }

    @Override
    protected void onClose() {
        manager.clearCreateSearch(viewer.getUniqueId());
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
        // take is held between 1 and the row width of 9. The integer halving leans the group left
        // when the leftover is odd, so 4 buttons start at index 2.
        int take = Math.max(1, Math.min(count, row.size()));
        int startIndex = (row.size() - take) / 2;
        return new ArrayList<>(row.subList(startIndex, startIndex + take));
    }

    private enum Action {
        PREVIOUS,
        NEXT,
        SEARCH,
        BACK
    }
}
