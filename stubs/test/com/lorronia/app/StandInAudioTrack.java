// Stand-in for the device's audio output (a shadow of AudioTrack, listed in robolectric.properties): Robolectric's
// takes PCM as fast as it is written, so an episode would play hundreds of times faster than real time. Here the
// playback head moves at the track's sample rate by Robolectric's clock (which the page stand-in keeps in step with
// real time) while the track plays, no further than what was written, and a write takes no more than the track's
// buffer holds ahead of the head. Everything else is Robolectric's own ShadowAudioTrack.
package com.lorronia.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class StandInAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    /** frames written; the head's frame at the clock's time {@code since} (ns); whether the head moves */
    long written, base, since;
    boolean playing;

    /** Where the head is now. */
    synchronized long head() {
        long now = SystemClock.elapsedRealtimeNanos();
        if (!playing) return base;
        long head = base + (now - since) * track.getSampleRate() / 1_000_000_000L;
        if (head < written) return head;
        base = written;
        since = now;
        return written;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected synchronized void native_start() {
        base = head();
        since = SystemClock.elapsedRealtimeNanos();
        playing = true;
    }

    @Implementation
    protected synchronized void native_pause() {
        base = head();
        playing = false;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return wrote(super.native_write_native_bytes(data, position, Math.min(size, room()), format, blocking));
    }

    /** The bytes the buffer has room for ahead of the head. */
    synchronized int room() {
        return (int) Math.max(0, native_get_buffer_size_frames() - (written - head())) * track.getFormat().getFrameSizeInBytes();
    }

    synchronized int wrote(int bytes) {
        if (bytes > 0) written += bytes / track.getFormat().getFrameSizeInBytes();
        return bytes;
    }
}
