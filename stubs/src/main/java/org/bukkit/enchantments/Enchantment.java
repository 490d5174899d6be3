/*
 * Stand-in for the Bukkit API (not the real server): an enchantment by its key.
 */
package org.bukkit.enchantments;

public record Enchantment(String key) {

    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
}
