package app.dispatch;

import android.os.Binder;

/** The binder that hands a ConnectionState to a controller in this process. */
public final class StateBinder extends Binder {
    public final ConnectionState state;

    public StateBinder(ConnectionState state) {
        this.state = state;
    }
}
