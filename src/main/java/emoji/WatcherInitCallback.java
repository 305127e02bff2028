package emoji;

import androidx.emoji2.text.EmojiCompat;

/** emoji2 EmojiTextWatcher's InitCallbackImpl. */
public class WatcherInitCallback extends EmojiCompat.InitCallback {
}
