/*
 * Called on a listener with a media3 FlagSet of event flags.
 */
package app.tasks;

import androidx.media3.common.FlagSet;

/** media3's ListenerSet.IterationFinishedEvent. */
public interface ListenerIterationCallback {
    void writeReply(Object listener, FlagSet flags);
}
