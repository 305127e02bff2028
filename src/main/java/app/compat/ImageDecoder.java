package app.compat;

import java.nio.ByteBuffer;

import androidx.media3.common.Metadata;

import app.state.TimedSlot;
import app.tasks.Checks;

/**
 * Base decoder: subclasses decode the buffer of a slot in {@link #decodeInternal}.
 */
public abstract class ImageDecoder {
    public abstract Metadata decodeInternal(TimedSlot timedSlot, ByteBuffer byteBuffer);

    /**
     * Checks that the slot's buffer starts at position 0 and is backed by an array with
     * offset 0, then hands it to {@link #decodeInternal}.
     */
    public Metadata decode(TimedSlot timedSlot) {
        ByteBuffer buffer = timedSlot.data;
        // Throws NullPointerException at once when the slot has no buffer.
        buffer.getClass();
        // decodeInternal can then index buffer.array() from 0 without adjusting for position or
        // offset.
        Checks.checkArgument(buffer.position() == 0 && buffer.hasArray() && buffer.arrayOffset() == 0);
        return decodeInternal(timedSlot, buffer);
    }
}
