/*
 * Checks, on a cloned copy of the inventory contents, whether a list of reward stacks would fit,
 * placing each stack the way an inventory fills: first topping up similar stacks, then using empty
 * slots. slotsNeeded gives the number of slots the rewards need on their own, ignoring what is
 * already in the inventory.
 */
package net.beltaza.daily;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/** Whether a reward fits the inventory BEFORE anything is taken or granted. */
final class Fit {

    /**
     * Only static helpers; no instances.
     */
    private Fit() {
    }

    /**
     * Would {@code wanted} fit into a copy of {@code contents}?
     *
     * <p>The check runs on a copy, so the real inventory is never touched.
     */
    static boolean fits(ItemStack[] contents, List<ItemStack> wanted) {
        ItemStack[] sim = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            // Air becomes null so it counts as an empty slot, and each stack is cloned so
            // setAmount below never changes the caller's items.
            sim[i] = contents[i] == null || contents[i].getType().isAir() ? null : contents[i].clone();
        }
        for (ItemStack item : wanted) {
            int remaining = item.getAmount();
            // Clamped to at least 1 so the slot arithmetic below never divides or steps by 0.
            int limit = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < sim.length && remaining > 0; i++) {
                ItemStack slot = sim[i];
                if (slot == null || !slot.isSimilar(item)) {
                    continue;
                }
                // Uses the smaller of the two stack limits, so a partly filled stack is never
                // topped up past either item's maximum.
                int room = Math.max(0, Math.min(limit, slot.getMaxStackSize()) - slot.getAmount());
                int chunk = Math.min(room, remaining);
                slot.setAmount(slot.getAmount() + chunk);
                remaining -= chunk;
            }
            // Leftovers go into empty slots a full stack at a time: 100 items with a limit of 64
            // take one slot of 64 and one of 36.
            for (int i = 0; i < sim.length && remaining > 0; i++) {
                if (sim[i] == null) {
                    ItemStack placed = item.clone();
                    int chunk = Math.min(limit, remaining);
                    placed.setAmount(chunk);
                    sim[i] = placed;
                    remaining -= chunk;
                }
            }
            // Fails as soon as one reward does not fit; later rewards are not checked.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /** The number of inventory slots the rewards would need at all. */
    static int slotsNeeded(List<ItemStack> wanted) {
        int slots = 0;
        for (ItemStack item : wanted) {
            int limit = Math.max(1, item.getMaxStackSize());
            // Rounds up: 100 items with a limit of 64 give (100 + 63) / 64 = 2 slots.
            slots += (item.getAmount() + limit - 1) / limit;
        }
        return slots;
    }
}
