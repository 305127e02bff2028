package app.analytics;

/** media3's DefaultAnalyticsCollector: sends an event with its time to the listeners. */
public abstract class AnalyticsDispatcher {
    public abstract Object readingEventTime();

    public abstract void sendEvent(Object eventTime, int eventFlag, AnalyticsEvent event);
}
