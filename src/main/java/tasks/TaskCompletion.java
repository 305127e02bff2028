package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

/** A play-services call's completion: the task its result is set on. */
public class TaskCompletion {
    public final TaskCompletionSource task = new TaskCompletionSource();
}
