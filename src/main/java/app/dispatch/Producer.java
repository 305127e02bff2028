package app.dispatch;

import app.futures.ResultFuture;

/**
 * Supplies a result future each time run() is called.
 */
public interface Producer {
    ResultFuture run();
}
