/*
 * One action run on a listener passed as a plain Object.
 */
package app.tasks;

/** media3's ListenerSet.Event. */
public interface ListenerEvent {
    void writeState(Object listener);
}
