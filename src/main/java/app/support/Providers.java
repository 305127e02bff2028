package app.support;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;

/** emoji2's DefaultEmojiCompatConfig as TaskDispatcher kind 13 uses it: the config's metadata loader. */
public final class Providers {
    public final EmojiCompat.MetadataRepoLoader metadataLoader;

    private Providers(EmojiCompat.MetadataRepoLoader metadataLoader) {
        this.metadataLoader = metadataLoader;
    }

    /** Null when the device has no emoji font provider. */
    public static Providers create(Context context) {
        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
        return config == null ? null : new Providers(new FontRequestMetadataLoader(config));
    }
}
