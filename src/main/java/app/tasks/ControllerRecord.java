package app.tasks;

/** media3's connected-controller record: hands out the next sequence number (SequencedFutureManager). */
public interface ControllerRecord {
    int nextSequence();
}
