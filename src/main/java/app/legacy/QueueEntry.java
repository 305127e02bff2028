/*
 * Pairs a queue entry's description with its numeric id, both fixed at construction.
 */
package app.legacy;

/** The compat MediaSession.QueueItem. */
public final class QueueEntry {
    public final ItemDescription description;
    public final long id;

    public QueueEntry(Object queueItem, ItemDescription description, long id) {
        this.description = description;
        this.id = id;
    }
}
