package app.events;

/** An ML Kit log event, as handed to the event sinks. */
public final class Event {
}
