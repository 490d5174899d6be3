/*
 * Stand-in for a Bukkit item stack (not the real server): a material, an amount and the meta.
 */
package org.bukkit.inventory;

import java.util.Locale;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta, or null for air, as the server gives it. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta.clone(); }

    public void setItemMeta(ItemMeta meta) { this.meta = meta.clone(); }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && meta.equals(other.meta); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return amount + "x " + type.name().toLowerCase(Locale.ROOT)
                + (meta.hasDisplayName() ? " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"" : "");
    }

    /** The stack as a menu shows it: name, lore lines, and glow. */
    public String describe() {
        StringBuilder text = new StringBuilder(toString());
        meta.getLore().forEach(line -> text.append(" | ").append(ChatColor.stripColor(line)));
        return meta.hasEnchants() ? text.append(" (glowing)").toString() : text.toString();
    }
}
