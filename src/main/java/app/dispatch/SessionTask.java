package app.dispatch;

import android.os.RemoteException;

/** media3's RemoteSessionTask: one command sent to the session. */
public interface SessionTask {
    void notifyChange(RemoteSession session, int sequence) throws RemoteException;
}
