package edithelper;

/** emoji2 EmojiEditTextHelper's HelperInternal19: holds the text watcher it adds to the EditText. */
public class EmojiEditHelper {
    public Object textWatcher;
}
