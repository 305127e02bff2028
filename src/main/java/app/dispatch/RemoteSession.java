package app.dispatch;

import android.os.RemoteException;

/** media3's IMediaSession as the controller's play/pause/prepare/stop commands call it. */
public interface RemoteSession {
    void play(Object caller, int sequence) throws RemoteException;

    void pause(Object caller, int sequence) throws RemoteException;

    void prepare(Object caller, int sequence) throws RemoteException;

    void stop(Object caller, int sequence) throws RemoteException;
}
