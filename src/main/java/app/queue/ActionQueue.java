package app.queue;

import android.os.IBinder;

import app.dispatch.ControllerInfo;
import app.dispatch.QueuedJob;
import app.tasks.ControllerRecord;

/** A media3 session queue as TaskRunnable kinds 0 and 5 use it: jobs run under its lock, and the
 *  controllers it has connected (ConnectedControllersManager). */
public abstract class ActionQueue {
    public final Object lock = new Object();

    public abstract void execute(QueuedJob job);

    public abstract boolean isConnected(ControllerInfo controller);

    public abstract void addController(IBinder binder, ControllerInfo controller, Object sessionCommands, Object playerCommands);

    public abstract ControllerRecord recordOf(ControllerInfo controller);
}
