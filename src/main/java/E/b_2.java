package E;

import app.player.Player;

import androidx.media3.session.MediaController;

/**
 * The player's position poll on the main looper: while an episode plays, once a second it reads
 * the controller's position and pushes the state to the page.
 */
public final class b_2 implements Runnable {
    public final int kind;
    public final Player player;

    public b_2(int kind, Player player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        MediaController controller = player.mediaController;
        if (controller != null && controller.isConnected() && player.playing) {
            player.position = controller.getCurrentPosition() / 1000.0d;
            player.currentSession();
        }
        player.handler.postDelayed(this, 1000L);
    }
}
