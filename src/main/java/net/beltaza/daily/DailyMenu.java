/*
 * Draws the calendar page for one viewer and handles clicks on it. Every draw renders the chrome
 * from the menu file, works out which page holds the viewer's focus day, and fills each content
 * slot with that day's icon or with filler past the last reward. Slot-to-day and slot-to-state
 * maps are rebuilt on each draw and are what clicks act on. A click on a ready or next day, or on
 * a claim action, goes through the plugin's claim path, which refreshes this menu afterwards if it
 * is still open.
 */
package net.beltaza.daily;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.daily.lib.gui.ItemSpec;
import net.beltaza.daily.lib.gui.Menu;
import net.beltaza.daily.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The calendar itself. The chrome comes from the layout in
 * {@code menu-daily.yml}, the days are drawn into the content slots of
 * {@link MenuFile}.
 *
 * <p>One page holds as many days as there are content slots; the page
 * containing the viewer's focus day is the one shown.
 */
final class DailyMenu extends Menu {

    private final DailyPlugin plugin;
    private final MenuFile file;

    /** Reward slot to 1-based day - recomputed on every {@link #draw()}. */
    private final Map<Integer, Integer> dayAt = new HashMap<>();
    /** Reward slot to its day's state at draw time - the click acts on this. */
    private final Map<Integer, MenuFile.State> stateAt = new HashMap<>();

    DailyMenu(Player viewer, DailyPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.menuFile();
    }

    @Override
    protected String title() {
        return Text.apply(file.title(),
                plugin.values(viewer, plugin.viewOf(viewer)));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        DailyPlugin.View view = plugin.viewOf(viewer);
        Map<String, String> values = plugin.values(viewer, view);

        // Chrome first, straight from menu-daily.yml.
        file.config().render(getInventory(), values, file.contentSymbol());

        // Cleared before refilling so a cell that now shows filler keeps no day from the previous
        // draw.
        dayAt.clear();
        stateAt.clear();

        List<Integer> slots = file.contentSlots();
        if (slots.isEmpty()) {
            // No content symbol in the layout: nothing to place the days on.
            // The constructor already warned about it.
            return;
        }

        int total = plugin.rewards().length();
        // Rounds the focus day down to the start of its page: with 7 content slots and focus day
        // 10, (10 - 1) / 7 * 7 + 1 = 8, so days 8 to 14 are shown. A focus day of 0 or less is
        // treated as day 1.
        int first = (Math.max(1, view.focusDay()) - 1) / slots.size() * slots.size() + 1;

        // Cells past the last day are filled with the filler item, or cleared.
        ItemSpec filler = file.config().item("filler");
        for (int index = 0; index < slots.size(); index++) {
            int slot = slots.get(index);
            // Skips layout slots that fall outside the inventory size instead of failing on
            // setItem.
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            int day = first + index;
            if (day > total) {
                ItemStack icon = filler == null ? null : filler.build(values);
                // A missing filler, or one that builds to air, clears the cell instead.
                getInventory().setItem(slot, icon == null || icon.getType().isAir() ? null : icon);
                continue;
            }
            MenuFile.State state = plugin.state(view, day);
            getInventory().setItem(slot, plugin.dayIcon(viewer, file, day, state, view));
            dayAt.put(slot, day);
            stateAt.put(slot, state);
        }
    }

    // -- clicks --------------------------------------------------------------

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }

        // A day cell claims when its day is ready or next; any other day denies.
        if (dayAt.get(event.getSlot()) != null) {
            MenuFile.State state = stateAt.get(event.getSlot());
            if (state == MenuFile.State.READY || state == MenuFile.State.NEXT) {
                claim();
            } else {
                plugin.sound(viewer, "deny");
            }
            return;
        }

        // Cells that are not days fall back to the layout's action for that slot, if any.
        String action = file.config().actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "claim" -> claim();
            case "close" -> spaeter(viewer::closeInventory);
            default -> {
            }                               // unknown actions do nothing
        }
    }

    /**
     * Claim through the plugin's own claim path; the calendar redraws itself
     * afterwards if it is still open.
     */
    private void claim() {
        plugin.claim(viewer, () -> {
            // Refreshes only when the top inventory still belongs to this menu, so a viewer who
            // closed it or opened another menu is not redrawn over.
            if (viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                refresh();
            }
        });
    }
}
