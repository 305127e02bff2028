/*
 * Forwards each event to the sinks in listeners in list order; the list starts with one
 * AnalyticsListener built from the given context and options.
 */
package app.compat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import app.events.Event;

public final class CompositeEventSink implements EventSink {
    public final ArrayList listeners;

    public CompositeEventSink(Context context, LoggingOptions loggingOptions) {
        ArrayList arrayList = new ArrayList();
        this.listeners = arrayList;
        arrayList.add(new AnalyticsListener(context, loggingOptions));
    }

    @Override
    public final void onEvent(Event event) {
        Iterator it = this.listeners.iterator();
        // A sink that throws stops delivery to the sinks after it.
        while (it.hasNext()) {
            ((EventSink) it.next()).onEvent(event);
        }
    }
}
