package app.analytics;

/** An analytics ListenerSet.Event; kind is the lambda's R8 index. */
public final class AnalyticsEvent {
    public final int kind;

    public AnalyticsEvent(int kind) {
        this.kind = kind;
    }
}
