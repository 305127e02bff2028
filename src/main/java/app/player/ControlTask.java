package app.player;

import S0.x_2;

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
        // Only action 0 pauses; every other value, unknown ones included, takes the resume branch.
        // Both branches do nothing while the controller is still null.
        switch (this.action) {
            case 0:
                x_2 controller = this.player.mediaController;
                if (controller != null) {
                    controller.G();
                    if (!controller.c.d()) {
                        P.b_2.W("MediaController", "The controller is not connected. Ignoring pause().");
                    } else {
                        controller.c.m();
                    }
                }
                return;
            default:
                x_2 controller2 = this.player.mediaController;
                if (controller2 != null) {
                    controller2.e();
                    return;
                }
                return;
        }
    }
}
