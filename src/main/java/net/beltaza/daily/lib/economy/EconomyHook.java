/*
 * Finds Vault's economy through the server's services and pays money into it. Every payout comes
 * back as a Booking that says whether it was done, refused by the economy (with its reason), or
 * not attempted because there is no economy or the amount is not an amount.
 */
package net.beltaza.daily.lib.economy;

import java.util.Locale;

import net.beltaza.daily.lib.SKLookup;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Money through Vault - optional: without Vault or an economy nothing is paid.
 */
public final class EconomyHook {

    /** How a payout ended. */
    public enum Outcome { DONE, REFUSED, NO_ECONOMY, NOT_AN_AMOUNT }

    /** The result of one payout; {@code reason} is the economy's message when it refused. */
    public record Booking(Outcome outcome, String reason) {

        public boolean done() {
            return outcome == Outcome.DONE;
        }

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }
    }

    private final Plugin plugin;
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks the economy up and logs what was found. */
    public void hook() {
        economy = SKLookup.find("Vault") == null ? null
                : plugin.getServer().getServicesManager().load(Economy.class);
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy found - money rewards are not paid.");
        } else {
            plugin.getLogger().info("Economy hooked: " + economy.getName() + " (through Vault).");
        }
    }

    /** Pays {@code amount} to {@code player}. */
    public Booking credit(OfflinePlayer player, double amount) {
        Economy economy = this.economy;
        if (economy == null) {
            return new Booking(Outcome.NO_ECONOMY, "");
        }
        if (!(amount > 0) || !Double.isFinite(amount)) {
            return new Booking(Outcome.NOT_AN_AMOUNT, "");
        }
        EconomyResponse response = economy.depositPlayer(player, amount);
        return response.transactionSuccess() ? new Booking(Outcome.DONE, "")
                : new Booking(Outcome.REFUSED, response.errorMessage == null ? "" : response.errorMessage);
    }

    /** Money as text with two decimals: 2.5 gives "2.50". */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
