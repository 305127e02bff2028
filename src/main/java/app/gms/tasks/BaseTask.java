package app.gms.tasks;

import app.editor.EditorBridge;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * One queued call against an ApiClient; type is the kind of call given by the subclass.
 */
public abstract class BaseTask {

    public final int type;

    public BaseTask(int type) {
        this.type = type;
    }

    /** A remote failure becomes status 19 whose message names the exception. */
    public static Status statusOf(RemoteException e) {
        return new Status(CommonStatusCodes.REMOTE_EXCEPTION, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }

    public abstract boolean isAutoResolve(ApiClient apiClient);

    public abstract Feature[] getFeatures(ApiClient apiClient);

    public abstract void setFailedResult(Status status);

    public abstract void setException(RuntimeException runtimeException);

    public abstract void runTask(ApiClient apiClient) throws DeadObjectException;

    public abstract void attachCallback(EditorBridge editorBridge, boolean z);
}
