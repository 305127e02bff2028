package app.dispatch;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

/** media3's MediaNotificationManager.MediaControllerListener: tells its target when the session's
 *  player changes. */
public final class ControllerBinding implements MediaController.Listener, Player.Listener {
    public final ControllerKey key;
    public final Target target;

    public ControllerBinding(ControllerKey key, Target target) {
        this.key = key;
        this.target = target;
    }

    /** What updates the session's notification. */
    public interface Target {
        void update(ControllerKey key, boolean startInForeground);
    }
}
