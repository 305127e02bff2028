package app.compat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskStatusHelper {
    public static void setResultOrException(Status status, Object obj, TaskCompletionSource task) {
        // Codes of zero or below take the obj path; higher codes wrap status, chosen by whether a
        // resolution is set.
        if (status.getStatusCode() <= 0) {
            task.trySetResult(obj);
            return;
        }
        if (status.getResolution() != null) {
            task.trySetException(new ResolvableApiException(status));
        } else {
            task.trySetException(new ApiException(status));
        }
    }
}
