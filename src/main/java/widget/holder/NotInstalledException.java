package widget.holder;

/** The EditText that emoji2's EmojiEditTextHelper (ServiceAdapter kind 17) is built for. */
public class NotInstalledException {
}
