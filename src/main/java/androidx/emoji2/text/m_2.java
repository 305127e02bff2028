package androidx.emoji2.text;

import java.util.concurrent.Executor;

/** A font request's metadata loader: loads on executor f (set under lock d) when one is set. */
public final class m_2 implements EmojiCompat.MetadataRepoLoader {
    public final Object d = new Object();
    public Executor f;
    private final FontRequestEmojiCompatConfig config;

    public m_2(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    @Override
    public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
        synchronized (d) {
            if (f != null) {
                config.setLoadingExecutor(f);
            }
        }
        config.getMetadataRepoLoader().load(callback);
    }
}
