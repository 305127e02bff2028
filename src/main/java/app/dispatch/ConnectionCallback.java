package app.dispatch;

import android.os.Bundle;
import android.os.RemoteException;

/** media3's IMediaController as the session answers a connection. */
public interface ConnectionCallback {
    void onConnected(int sequence, Bundle state) throws RemoteException;

    void onDisconnected() throws RemoteException;
}
