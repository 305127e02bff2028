/*
 * Wraps one remote API call so it can run against an ApiClient and report back through a
 * TaskCompletionSource. The constructor checks the call type. runTask gives the client's feature
 * request and the completion source to the remote call. Each failure path ends as an exception on
 * that same source, so whoever holds its Task sees a single outcome: trySet calls made after
 * completion have no effect.
 */
package app.gms.tasks;

import app.calls.ApiMethod;
import app.editor.EditorBridge;
import app.feature.FeatureRequest;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Map;

public final class ApiCallTask extends BaseTask {

    public final TaskCompletionSource completer;
    public final ApiMethod method;
    public final StatusExceptionMapper exceptionMapper;

    public ApiCallTask(int type, ApiMethod apiMethod, TaskCompletionSource completer, StatusExceptionMapper exceptionMapper) {
        super(type);
        this.completer = completer;
        this.method = apiMethod;
        this.exceptionMapper = exceptionMapper;
        // Type 2 with an auto-resolving method is rejected here, so a type-2 task always has
        // autoResolve false; other types are not checked.
        if (type != 2 || !apiMethod.autoResolve) {
            return;
        }
        throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
    }

    @Override // app.gms.tasks.BaseTask
    public final boolean isAutoResolve(ApiClient apiClient) {
        return this.method.autoResolve;
    }

    @Override // app.gms.tasks.BaseTask
    public final Feature[] getFeatures(ApiClient apiClient) {
        return (Feature[]) this.method.features;
    }

    @Override // app.gms.tasks.BaseTask
    public final void setFailedResult(Status status) {
        ApiException exception;
        this.exceptionMapper.getClass();
        // A status with a resolution becomes a ResolvableApiException and any other status a plain
        // ApiException. Either way it is set only if the task is not yet complete.
        if (status.getResolution() != null) {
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
            ApiMethod method = this.method;
            FeatureRequest featureRequest = apiClient.feature;
            // The RemoteCall comes from the features field of the method's holder cast to
            // ApiMethod. That call receives the completion source it is expected to complete.
            Object holder = method.holder;
            ((RemoteCall) ((ApiMethod) holder).features).accept(featureRequest, resultListener);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e2) {
            setFailedResult(BaseTask.statusOf(e2));
        } catch (RuntimeException runtimeException) {
            resultListener.trySetException(runtimeException);
        }
    }

    @Override // app.gms.tasks.BaseTask
    public final void attachCallback(EditorBridge editorBridge, boolean z) {
        ((Map) editorBridge.secondary).put(this.completer, Boolean.valueOf(z));
        // The completion source is first recorded in the bridge's secondary map with flag z. Then
        // a listener built on the same bridge runs on the main thread once the task completes.
        EditorBridge editorBridge2 = new EditorBridge(editorBridge, this.completer, 16);
        this.completer.getTask().addOnCompleteListener(TaskExecutors.MAIN_THREAD, editorBridge2);
    }
}
