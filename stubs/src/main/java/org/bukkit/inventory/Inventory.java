// Stand-in for the host's Inventory: a fixed row of item slots with a holder, a title and its viewers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    protected final ItemStack[] contents;
    private final List<Player> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public Component title() { return title; }
    public int getSize() { return contents.length; }

    /** The players who have this inventory open (the host adds and removes them as views open and close). */
    public List<Player> getViewers() { return viewers; }

    public ItemStack getItem(int slot) {
        ItemStack item = contents[slot];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) copy[i] = getItem(i);
        return copy;
    }

    public void setContents(ItemStack[] items) {
        // An array longer than the inventory has its extra items ignored here, whereas Bukkit
        // throws IllegalArgumentException for it.
        for (int i = 0; i < contents.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Slots that hold ordinary items (for a player: the 36 main slots). */
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    protected int storageSize() { return contents.length; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack existing = getItem(s);
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int move = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (getItem(s) == null) {
                    int move = Math.min(max, remaining);
                    setItem(s, item);
                    contents[s].setAmount(move);
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
