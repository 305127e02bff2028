/*
 * Receives single events; CompositeEventSink implements it to fan events out.
 */
package app.compat;

import app.events.Event;

public interface EventSink {
    void onEvent(Event event);
}
