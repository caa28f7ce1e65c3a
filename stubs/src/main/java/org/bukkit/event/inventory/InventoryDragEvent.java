// Stand-in for the host's InventoryDragEvent: a drag that puts items into several raw slots of a view.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.newItems = Map.copyOf(newItems);
    }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }

    public ItemStack getOldCursor() { return oldCursor; }
    public ItemStack getCursor() { return view.getCursor(); }
}
