/*
 * Holds one auction listing: its id, seller, item, price, and listing and unlisting timestamps,
 * all final and set only by the constructors.
 */
package com.fenvonix.lifestealessentials.auction;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class AuctionEntry {

    private final UUID id;
    private final UUID seller;
    private final ItemStack item;
    private final double price;
    private final long listedAt;
    private final long unlistedAt;

    /**
     * Delegates with 0L for unlistedAt; note that in both constructors the id is the last
     * argument.
     */
    public AuctionEntry(UUID seller, ItemStack item, double price, long listedAt, UUID id) {
        this(seller, item, price, listedAt, 0L, id);
    }

    public AuctionEntry(UUID seller, ItemStack item, double price, long listedAt, long unlistedAt, UUID id) {
        this.id = id;
        this.seller = seller;
        this.item = item;
        this.price = price;
        this.listedAt = listedAt;
        this.unlistedAt = unlistedAt;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSeller() {
        return seller;
    }

    /**
     * Returns the stored ItemStack itself rather than a copy, so changes made through it alter the
     * entry.
     */
    public ItemStack getItem() {
        return item;
    }

    public double getPrice() {
        return price;
    }

    public long getListedAt() {
        return listedAt;
    }

    public long getUnlistedAt() {
        return unlistedAt;
    }
}
