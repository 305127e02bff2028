/*
 * Wraps a metadata-load callback so that the loading executor is shut down once the outcome is
 * delivered, whether the load succeeded or failed.
 */
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

/** Passes the load's outcome on to callback, then shuts the loading executor down. */
public final class ShutdownOnLoadCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    private final EmojiCompat.MetadataRepoLoaderCallback callback;
    private final ThreadPoolExecutor executor;

    public ShutdownOnLoadCallback(EmojiCompat.MetadataRepoLoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo repo) {
        // The finally block shuts the executor down even if the wrapped callback throws, and the
        // exception still propagates afterwards.
        try {
            callback.onLoaded(repo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            callback.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
