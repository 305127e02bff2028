/*
 * Lets one SessionController act in three callback roles. Two of them push a flag set or the
 * owner's current state to a PlayerListener. The third sends a single session command, chosen by
 * kind, to a RemoteSession along with the caller's sequence number.
 */
package app.dispatch;

import android.os.RemoteException;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;

import app.media.PlayerListener;
import app.tasks.ListenerEvent;
import app.tasks.ListenerIterationCallback;

// Forwards listener events and session commands on behalf of a SessionController;
// the kind selects which session command is sent.
public final class CallbackBridge implements ListenerIterationCallback, SessionTask, ListenerEvent {
    public final int kind;
    public final SessionController owner;

    public CallbackBridge(SessionController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void writeReply(Object out, FlagSet value) {
        // The listener arrives as Object, so anything other than a PlayerListener throws
        // ClassCastException here.
        PlayerListener out0 = (PlayerListener) out;
        out0.onEvents(new Player.Events(value));
    }

    @Override
    public void writeState(Object out) {
        PlayerListener out0 = (PlayerListener) out;
        // Reads owner.currentState when the call is made, so each listener gets whatever state the
        // owner holds at that moment.
        out0.onStateChanged(owner.currentState);
    }

    @Override
    public void notifyChange(RemoteSession svc, int sequence) throws RemoteException {
        // Kind 2 sends play, 4 sends pause and 5 sends prepare; every other value, such as 0 or 3,
        // falls through to stop.
        switch (kind) {
            case 2:
                svc.play(owner.controllerStub, sequence);
                return;
            case 4:
                svc.pause(owner.controllerStub, sequence);
                return;
            case 5:
                svc.prepare(owner.controllerStub, sequence);
                return;
            default:
                svc.stop(owner.controllerStub, sequence);
                return;
        }
    }
}
