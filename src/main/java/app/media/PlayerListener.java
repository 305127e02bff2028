package app.media;

import androidx.media3.common.Player;

/** media3's Player.Listener as the controller's listener lambdas call it. */
public interface PlayerListener {
    void onEvents(Player.Events events);

    void onStateChanged(Object state);
}
