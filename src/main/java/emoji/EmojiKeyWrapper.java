/*
 * Passes each key listener call straight to the wrapped listener and returns its result unchanged.
 * An EditText therefore keeps its original key handling while this wrapper stands in the
 * listener's place.
 */
package emoji;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

/** emoji2's EmojiKeyListener: wraps an EditText's key listener. */
public class EmojiKeyWrapper implements KeyListener {
    /**
     * None of the methods checks this for null, so it must not be null.
     */
    public final KeyListener delegate;

    public EmojiKeyWrapper(KeyListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getInputType() {
        return delegate.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        return delegate.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return delegate.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return delegate.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        delegate.clearMetaKeyState(view, content, states);
    }
}
