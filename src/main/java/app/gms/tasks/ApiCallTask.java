package app.gms.tasks;

import app.calls.ApiMethod;
import app.editor.EditorBridge;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

/**
 * Runs one ApiMethod call and reports its outcome through the completer.
 */
public final class ApiCallTask extends BaseTask {

    public final TaskCompletionSource completer;
    public final ApiMethod registration;
    public final LatchedStream holder;

    public ApiCallTask(int i, ApiMethod apiMethod, TaskCompletionSource resultListener, LatchedStream latchedStream) {
        super(i);
        this.completer = resultListener;
        this.registration = apiMethod;
        this.holder = latchedStream;
        // Type 2 tasks may not use an auto-resolving method; constructing such a task throws.
        if (i != 2 || !apiMethod.autoResolve) {
            return;
        }
        throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
    }

    @Override // app.gms.tasks.BaseTask
    public final boolean isAutoResolve(ApiClient apiClient) {
        return this.registration.autoResolve;
    }

    @Override // app.gms.tasks.BaseTask
    public final s1.c_2[] getFeatures(ApiClient apiClient) {
        ApiMethod apiMethod = this.registration;
        return (s1.c_2[]) apiMethod.features;
    }

    @Override // app.gms.tasks.BaseTask
    public final void setFailedResult(Status status) {
        ApiException exception;
        this.holder.getClass();
        if (status.i != null) {
            exception = new ResolvableApiException(status);
        } else {
            exception = new ApiException(status);
        }
        this.completer.trySetException(exception);
    }

    @Override // app.gms.tasks.BaseTask
    public final void setException(RuntimeException runtimeException) {
        this.completer.trySetException(runtimeException);
    }

    @Override // app.gms.tasks.BaseTask
    public final void runTask(ApiClient apiClient) throws DeadObjectException {
        TaskCompletionSource resultListener = this.completer;
        try {
            ApiMethod registrationMethod = this.registration;
            t1.c_2 featureRequest = apiClient.feature;
            Object holder = registrationMethod.holder;
            ((ApiTransport) ((ApiMethod) holder).features).transact(featureRequest, resultListener);
        } catch (DeadObjectException e) {
            // Rethrown without completing the result, unlike other remote failures.
            throw e;
        } catch (RemoteException e2) {
            // Other remote failures and runtime errors complete the result with a failure and are
            // not rethrown.
            setFailedResult(BaseTask.statusOf(e2));
        } catch (RuntimeException runtimeException) {
            resultListener.trySetException(runtimeException);
        }
    }

    @Override // app.gms.tasks.BaseTask
    public final void attachCallback(EditorBridge editorBridge, boolean z) {
        ((Map) editorBridge.secondary).put(this.completer, Boolean.valueOf(z));
        EditorBridge editorBridge2 = new EditorBridge(editorBridge, this.completer, 16);
        O1.k_2 listenerEvent = this.completer.a;
        listenerEvent.getClass();
        C1.a_2 backgroundExecutor = O1.g.a;
        O1.h_2 listenerRunnable = new O1.h_2(backgroundExecutor, editorBridge2);
        listenerEvent.b.e(listenerRunnable);
        listenerEvent.l();
    }
}
