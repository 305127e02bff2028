package app.player;

import S0.x_2;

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
        x_2 controller = player.mediaController;
        if (controller != null) {
            // Negative positions clamp to zero, and seconds become milliseconds, e.g. 12.5 becomes
            // 12500.
            long delay = (long) ((!(position < 0.0d) ? position : 0.0d) * 1000);
            controller.G();
            if (!controller.c.d()) {
                P.b_2.W("MediaController", "The controller is not connected. Ignoring seekTo().");
            } else {
                controller.c.s(delay);
            }
            // The stored position updates even when the controller is disconnected and the seek
            // was ignored.
            player.position = position;
            player.currentSession();
        }
    }
}
