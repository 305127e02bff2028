/*
 * Receives Media3 player events and mirrors them into the shared Player state. It calls
 * currentSession after every update so the session callback sees the change.
 */
package app.player;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player.Listener;
import androidx.media3.session.MediaController;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerListener implements Listener {
    public final Player player;

    public PlayerListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onPlayerError(PlaybackException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Player player = this.player;
        Track track = player.currentTrack;
        if (track != null) {
            MediaController controller = player.mediaController;
            // pendingPlay is cleared first, so a second error on the retried item skips this
            // branch and is reported instead. Example: a position of 12.5 s resumes playback at
            // 12500 ms.
            if (controller != null && player.pendingPlay) {
                // retry once from the last known position
                player.pendingPlay = false;
                long positionMs = (long) (player.position * 1000);
                player.errorMessage = "";
                player.buffering = true;
                controller.setMediaItem(this.player.buildMediaItem(track), positionMs);
                controller.prepare();
                controller.play();
                this.player.currentSession();
                return;
            }
        }
        String message = e.getMessage();
        // The exception message is shown as is; a null message falls back to a fixed text.
        this.player.errorMessage = message != null ? message : "Playback failed";
        this.player.currentSession();
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        this.player.playing = isPlaying;
        this.player.currentSession();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        boolean buffering = false;
        if (state == androidx.media3.common.Player.STATE_BUFFERING) {
            buffering = true;
        }
        this.player.buffering = buffering;
        MediaController controller = this.player.mediaController;
        if (controller != null) {
            long durationMs = controller.getDuration();
            Player player = this.player;
            // A duration that is unknown is reported as non-positive and is ignored, so the last
            // known value is kept. A duration of 90500 ms is stored as 90.5 s.
            if (durationMs > 0) {
                player.duration = durationMs / 1000.0d;
            }
        }
        this.player.currentSession();
    }
}
