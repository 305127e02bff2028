package app.callbacks;

import android.util.Log;

import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.FutureCallback;

/** The callback of a custom session command: the command's id and a flag; a failure is logged. */
public final class SessionCallback implements FutureCallback<SessionResult> {
    public final String id;
    public final boolean flag;

    public SessionCallback(String id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    @Override
    public void onSuccess(SessionResult result) {
        // the command's result is not used
    }

    @Override
    public void onFailure(Throwable t) {
        Log.w("MediaNtfMng", "custom command " + id + " produced an error: " + t.getMessage(), t);
    }
}
