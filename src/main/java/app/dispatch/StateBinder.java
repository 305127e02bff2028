package app.dispatch;

import android.os.Binder;

/** The binder that hands a ConnectionState to a controller in this process. */
public final class StateBinder extends Binder {
    public final MemBudget state;

    public StateBinder(MemBudget state) {
        this.state = state;
    }
}
