/*
 * Wraps one playback command as a Runnable so it can be posted to a thread. run reads the player's
 * controller when it runs, not when the task is built, and does nothing while that controller is
 * still null.
 */
package app.player;

import android.os.Looper;

import androidx.media3.session.MediaController;

public final class ControlTask implements Runnable {
    public final int action;
    public final Player player;

    public ControlTask(Player player, int action) {
        this.action = action;
        this.player = player;
    }

    // action 0 pauses, any other value resumes playback
    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MediaController controller = this.player.mediaController;
                if (controller != null) {
                    // The pause path must run on the controller's application looper. On any other
                    // thread this check throws IllegalStateException.
                    androidx.media3.common.util.Assertions.checkState(Looper.myLooper() == controller.getApplicationLooper());
                    if (!controller.isConnected()) {
                        androidx.media3.common.util.Log.w("MediaController", "The controller is not connected. Ignoring pause().");
                    } else {
                        controller.pause();
                    }
                }
                return;
            default:
                MediaController controller2 = this.player.mediaController;
                if (controller2 != null) {
                    controller2.play();
                    return;
                }
                return;
        }
    }
}
