package P;

import app.player.Player;

import androidx.media3.session.MediaController;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Run when the player's controller future completes: hands the connected controller to the player
 * and registers its listener, or reports why the controller could not connect.
 */
public final class t_2 implements Runnable {
    public final int kind;
    public final Player player;
    public final ListenableFuture<MediaController> future;

    public t_2(Player player, ListenableFuture<MediaController> future, int kind) {
        this.kind = kind;
        this.player = player;
        this.future = future;
    }

    @Override
    public final void run() {
        try {
            MediaController controller = this.future.get();
            controller.addListener(this.player.listener);
            this.player.mediaController = controller;
        } catch (ExecutionException | InterruptedException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            this.player.errorMessage = cause.getMessage() != null ? cause.getMessage() : "the player could not connect";
            this.player.currentSession();
        }
    }
}
