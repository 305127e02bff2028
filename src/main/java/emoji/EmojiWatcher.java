package emoji;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/** emoji2's EmojiTextWatcher: whether emoji processing is on, and its pending init callback. */
public class EmojiWatcher {
    public boolean enabled;
    public WatcherInitCallback initCallback;
    public EditText editText;

    /** Turns the text's emoji into spans once EmojiCompat has loaded. */
    public static void processOnEnable(EditText editText, int loadState) {
        if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED && editText != null && editText.isAttachedToWindow()) {
            EmojiCompat.get().process(editText.getEditableText());
        }
    }
}
