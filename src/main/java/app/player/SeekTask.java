/*
 * Moves playback to a position given in seconds and records that position in the shared Player
 * state. It does nothing before the controller exists.
 */
package app.player;

import android.os.Looper;

import androidx.media3.session.MediaController;

public final class SeekTask implements Runnable {
    public final Player player;
    public final double position;

    public SeekTask(Player player, double position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        Player player = this.player;
        double position = this.position;
        MediaController controller = player.mediaController;
        if (controller != null) {
            // Negative targets clamp to zero: -3.2 seeks to 0 ms and 4.25 seeks to 4250 ms. The
            // cast truncates any fraction of a millisecond.
            long positionMs = (long) ((!(position < 0.0d) ? position : 0.0d) * 1000);
            androidx.media3.common.util.Assertions.checkState(Looper.myLooper() == controller.getApplicationLooper());
            if (!controller.isConnected()) {
                androidx.media3.common.util.Log.w("MediaController", "The controller is not connected. Ignoring seekTo().");
            } else {
                controller.seekTo(positionMs);
            }
            player.position = Math.max(position, 0.0d);
            player.currentSession();
        }
    }
}
