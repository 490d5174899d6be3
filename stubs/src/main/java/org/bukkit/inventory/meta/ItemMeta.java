/*
 * Stand-in for Bukkit item meta (not the real server): display name, lore, enchantments, hidden
 * tooltip parts and the plugin data an item carries.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {

    private String name;
    private List<String> lore = new ArrayList<>();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return name != null; }

    public String getDisplayName() { return name; }

    public void setDisplayName(String name) { this.name = name; }

    /**
     * Bukkit returns null when there is no lore; this stub gives an empty list.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }

    /**
     * Bukkit rejects an out-of-range level unless ignoreLevelLimit is set; this stub stores any
     * level and always returns true.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelLimit) {
        enchants.put(enchantment, level);
        return true;
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.name = name;
        copy.lore = new ArrayList<>(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = EnumSet.copyOf(flags);
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(name, meta.name) && lore.equals(meta.lore)
                && enchants.equals(meta.enchants) && flags.equals(meta.flags) && data.equals(meta.data);
    }

    @Override
    public int hashCode() { return Objects.hash(name, lore, enchants, flags, data); }
}
