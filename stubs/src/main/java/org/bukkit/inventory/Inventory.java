/*
 * Stand-in for a Bukkit inventory (not the real server): numbered slots with a holder and a
 * title; addItem fills similar stacks first, then empty slots, and hands back what did not fit.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public String getTitle() { return title; }

    public int getSize() { return slots.length; }

    public synchronized ItemStack getItem(int slot) { return slots[slot]; }

    public synchronized void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** Copies of the stacks, empty slots as null. */
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = slots[i] == null ? null : slots[i].clone();
        }
        return copy;
    }

    /** Adds the items; the result maps each item's index to what of it did not fit. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < slots.length && remaining > 0; i++) {
                    if (pass == 0 ? slots[i] == null || !slots[i].isSimilar(item) : slots[i] != null) {
                        continue;
                    }
                    if (slots[i] == null) {
                        slots[i] = item.clone();
                        slots[i].setAmount(0);
                    }
                    int chunk = Math.min(remaining, item.getMaxStackSize() - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + Math.max(0, chunk));
                    remaining -= Math.max(0, chunk);
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(index, rest);
            }
        }
        return left;
    }

    /** Shows the viewer every filled slot. */
    public synchronized void print(Player viewer) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                viewer.show("  slot " + i + ": " + slots[i].describe());
            }
        }
    }
}
