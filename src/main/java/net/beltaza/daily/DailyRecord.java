/*
 * Holds a player's last claim time, streak, total claims and stored name as one immutable value.
 */
package net.beltaza.daily;

/** One player's daily streak, exactly as stored. */
record DailyRecord(long last, int streak, int total, String name) {

    /** The record of a player who never claimed. */
    static final DailyRecord EMPTY = new DailyRecord(0, 0, 0, "");

    boolean everClaimed() {
        // A last value of 0, as in EMPTY or a missing or garbled stored value, counts as never
        // claimed.
        return last > 0;
    }
}
