/*
 * Declares a single no-argument operation that returns a listenable future.
 */
package app.dispatch;

import com.google.common.util.concurrent.ListenableFuture;

public interface Producer {
    ListenableFuture run();
}
