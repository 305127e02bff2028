package app.dispatch;

import java.util.List;

/** A media3 session task run on the player for a controller. */
public interface PlayerTask {
    void runOn(PlayerWrapper player, ControllerInfo controller, List items);
}
