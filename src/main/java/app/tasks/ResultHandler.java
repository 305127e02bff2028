package app.tasks;

import com.google.common.util.concurrent.ListenableFuture;

/** Handles a finished media3 session result future. */
public interface ResultHandler {
    void handle(ListenableFuture future) throws Exception;
}
