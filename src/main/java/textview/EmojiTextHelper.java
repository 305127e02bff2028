package textview;

import android.widget.EditText;

/** emoji2's EmojiEditTextHelper: the edit text it helps and its internal helper. */
public class EmojiTextHelper {
    public final EditText editText;
    public Object helper;

    public EmojiTextHelper(EditText editText) {
        this.editText = editText;
    }
}
