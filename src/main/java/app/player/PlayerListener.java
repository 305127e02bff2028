package app.player;

import M.X_2;
import M.c0_2;

import S0.x_2;

/**
 * Copies controller callbacks into Player's fields and notifies the session after each change.
 */
public final class PlayerListener implements c0_2 {
    public final Player player;

    public PlayerListener(Player player) {
        this.player = player;
    }

    @Override
    public final void I(X_2 e) {
        I2.e_2.e(e, "e");
        Player player = this.player;
        Track track = player.currentTrack;
        if (track != null) {
            x_2 controller = player.mediaController;
            // pendingPlay is cleared before the retry, so a second error in a row falls through
            // and reports its message.
            if (controller != null && player.pendingPlay) {
                // retry once from the last known position
                player.pendingPlay = false;
                // The resume point is in milliseconds, e.g. position 61.2 gives 61200.
                long j = (long) (player.position * 1000);
                player.errorMessage = "";
                player.buffering = true;
                controller.h(this.player.buildMediaItem(track), j);
                controller.b();
                controller.e();
                this.player.currentSession();
                return;
            }
        }
        Player player2 = this.player;
        String message = e.getMessage();
        boolean hasMessage = false;
        if (message != null) {
            hasMessage = true;
        }
        // A null exception message is replaced by a fixed fallback text.
        player2.errorMessage = hasMessage ? message : "Playback failed";
        this.player.currentSession();
    }

    @Override
    public final void T(boolean isPlaying) {
        this.player.playing = isPlaying;
        this.player.currentSession();
    }

    @Override
    public final void f(int i) {
        boolean buffering = false;
        // Only state 2 counts as buffering; every other state clears the flag.
        if (i == 2) {
            buffering = true;
        }
        this.player.buffering = buffering;
        x_2 controller = this.player.mediaController;
        if (controller != null) {
            long durationMs = controller.d();
            Player player = this.player;
            // Non-positive durations are skipped and the last known value is kept; e.g. 185000 ms
            // becomes 185.0 seconds.
            if (durationMs > 0) {
                player.duration = durationMs / 1000.0d;
            }
        }
        this.player.currentSession();
    }
}
