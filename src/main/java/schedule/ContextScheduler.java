package schedule;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

/** datatransport's WorkInitializer: the event store and the scheduler of its pending contexts. */
public class ContextScheduler {
    public Object store;
    public WorkScheduler scheduler;
}
