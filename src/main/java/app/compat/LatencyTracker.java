/*
 * Measures spans in microseconds: start() stamps startTime, and close() passes the time since then
 * through recordElapsed into record, so a span can be wrapped in try-with-resources.
 */
package app.compat;

import android.os.SystemClock;

import java.io.Closeable;
import java.util.HashMap;

/**
 * Tracks the minimum and maximum of recorded latencies in microseconds. The counters
 * reset every 500 samples and after a gap of at least one second between samples.
 */
public class LatencyTracker implements Closeable {

    public static final HashMap registry = new HashMap();

    public int count;
    public long startTime;
    public long lastTime;
    public long minValue = Integer.MAX_VALUE;
    public long maxValue = Integer.MIN_VALUE;

    public LatencyTracker(String name) { }

    public void start() {
        startTime = SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    public void record(long duration) {
        long now = SystemClock.elapsedRealtimeNanos() / 1000L;
        long prevTime = lastTime;

        // A lastTime of 0 marks the first sample, which never triggers the gap reset; 1,000,000
        // microseconds is one second.
        if (prevTime != 0L && now - prevTime >= 1000000L) {
            count = 0;
            startTime = 0L;
            minValue = Integer.MAX_VALUE;
            maxValue = Integer.MIN_VALUE;
        }
        lastTime = now;

        count++;
        minValue = Math.min(minValue, duration);
        maxValue = Math.max(maxValue, duration);

        // Every 50th sample since the last reset also calls EncodingConfig.initInstance().
        if (count % 50 == 0) {
            EncodingConfig.initInstance();
        }

        if (count % 500 == 0) {
            count = 0;
            startTime = 0L;
            minValue = Integer.MAX_VALUE;
            maxValue = Integer.MIN_VALUE;
        }
    }

    public void recordElapsed(long elapsedRealtimeNanos) {
        // The argument is subtracted from the current microsecond clock, so it must be a
        // microsecond stamp like startTime: started at 2,000,000 and closed at 2,003,500 gives
        // 3,500.
        long duration = (SystemClock.elapsedRealtimeNanos() / 1000L) - elapsedRealtimeNanos;
        record(duration);
    }

    @Override
    public void close() {
        // Resets inside record also zero startTime, so close after such a reset throws here too.
        if (startTime == 0L) {
            throw new IllegalStateException("Did you forget to call start()?");
        }
        recordElapsed(startTime);
    }
}
