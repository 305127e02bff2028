package app.state;

import app.base.Slot;

/**
 * Adds a timestamp field, which the constructor leaves at zero.
 */
public final class TimedSlot extends Slot {
    public long timestamp;
    public TimedSlot(int value) { super(value); }
}
