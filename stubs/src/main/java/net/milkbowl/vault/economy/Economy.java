/*
 * Stand-in for Vault's economy API (not the real Vault): the calls the plug-in and the console
 * host make on the economy a server registers as a service.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
