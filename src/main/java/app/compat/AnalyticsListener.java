package app.compat;

import android.content.Context;
import android.util.Log;

import app.events.Event;

/** The event sink CompositeEventSink starts with: it writes each event to the log under its options. */
public final class AnalyticsListener implements EventSink {
    public final Context context;

    public final LoggingOptions options;

    public AnalyticsListener(Context context, LoggingOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public final void onEvent(Event event) {
        Log.d("AnalyticsListener", options + ": " + event);
    }
}
