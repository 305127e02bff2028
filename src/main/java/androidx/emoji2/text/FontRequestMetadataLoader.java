package androidx.emoji2.text;

import java.util.concurrent.Executor;

/** A font request's metadata loader: loads on its executor (set under lock) when one is set. */
public final class FontRequestMetadataLoader implements EmojiCompat.MetadataRepoLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final FontRequestEmojiCompatConfig config;

    public FontRequestMetadataLoader(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    @Override
    public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
        synchronized (lock) {
            if (executor != null) {
                config.setLoadingExecutor(executor);
            }
        }
        config.getMetadataRepoLoader().load(callback);
    }
}
