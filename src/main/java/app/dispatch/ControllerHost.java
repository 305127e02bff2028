package app.dispatch;

import androidx.media3.session.MediaController;

import java.util.Map;
import java.util.concurrent.Executor;

/** media3's MediaNotificationManager as TaskRunnable kinds 1 and 2 use it: its service, executor and
 *  the controllers it keeps per session. */
public abstract class ControllerHost implements ControllerBinding.Target {
    public Object service;
    public Executor executor;
    public Map registry;

    public abstract MediaController controllerFor(ControllerKey key);
}
