/*
 * Stand-in for the Bukkit material list (not the real server): the materials the plug-in and its
 * shipped files name, with their real stack sizes; a stack size of 0 marks a block without an item.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64), WATER(0), CHEST(64), SUNFLOWER(64), DIAMOND(64), EMERALD(64), GOLD_INGOT(64), IRON_INGOT(64),
    BREAD(64), COOKED_BEEF(64), GOLDEN_APPLE(64), ENCHANTED_GOLDEN_APPLE(64), EXPERIENCE_BOTTLE(64),
    ENDER_PEARL(16), NETHER_STAR(64), DIAMOND_SWORD(1), TOTEM_OF_UNDYING(1), CLOCK(64), BARRIER(64),
    GRAY_STAINED_GLASS_PANE(64), BLACK_STAINED_GLASS_PANE(64), LIME_STAINED_GLASS_PANE(64);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() { return maxStack; }

    public boolean isItem() { return maxStack > 0; }

    public boolean isAir() { return this == AIR; }

    /** The material of that name, with or without "minecraft:", or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
