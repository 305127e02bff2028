package app.compat;

import com.google.android.gms.common.api.Status;

public abstract class TaskStatusHelper {
    public static void setResultOrException(Status status, Object obj, O1.f_2 task) {
        // Codes of zero or below take the obj path; higher codes wrap status, chosen by whether i
        // is set.
        if (status.g_2 <= 0) {
            task.a.j(obj);
            return;
        }
        if (status.i != null) {
            task.a(new t1.k_2(status));
        } else {
            task.a(new t1.d_2(status));
        }
    }
}
