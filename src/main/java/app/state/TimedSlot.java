/*
 * A decoder input buffer that also carries a mutable timestamp.
 */
package app.state;

import androidx.media3.decoder.DecoderInputBuffer;

public final class TimedSlot extends DecoderInputBuffer {
    public long timestamp;
    public TimedSlot(int value) { super(value); }
}
