/*
 * Holds one buy order: its id, creator, wanted item, total and still-owed amounts, price per item
 * and creation time. Only the remaining amount can change after construction. The item is cloned
 * when stored and again on every read, so callers cannot alter the stored stack.
 */
package com.fenvonix.lifestealessentials.orders;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class OrderEntry {

    private final UUID id;
    private final UUID creator;
    private final ItemStack item;

    private final int totalAmount;
    private int remainingAmount;

    private final double pricePerItem;
    private final long createdAt;

    public OrderEntry(
            UUID id,
            UUID creator,
            ItemStack item,
            int totalAmount,
            int remainingAmount,
            double pricePerItem,
            long createdAt
    ) {
        this.id = id;
        this.creator = creator;
        this.item = item.clone();
        this.totalAmount = totalAmount;
        this.remainingAmount = remainingAmount;
        this.pricePerItem = pricePerItem;
        this.createdAt = createdAt;
    }

    public UUID getId() {
        return id;
    }

    public UUID getCreator() {
        return creator;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public int getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(int remainingAmount) {
        this.remainingAmount = remainingAmount;
    }

    public double getPricePerItem() {
        return pricePerItem;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Value still owed to sellers: for example, 2.5 per item with 12 remaining gives 30.0.
     */
    public double remainingValue() {
        return pricePerItem * remainingAmount;
    }
}
