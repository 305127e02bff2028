package textview;

import widget.holder.NotInstalledException;

/** emoji2's EmojiEditTextHelper: the edit text it helps and its internal helper. */
public class EmojiTextHelper {
    public final NotInstalledException editText;
    public Object helper;

    public EmojiTextHelper(NotInstalledException editText) {
        this.editText = editText;
    }
}
