package y;

import androidx.core.util.Consumer;

import java.util.ArrayList;

import app.editor.EditorBridge;

/**
 * Receives a fetch's TypefaceResult. Kind 0 passes it to the EditorBridge in target; kind 1 (target
 * is the cache id) hands it to every consumer waiting on that id and clears the wait list.
 */
public final class PendingMessage implements Consumer {
    public final int kind;
    public final Object target;

    public PendingMessage(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object result) {
        if (kind == 0) {
            ((EditorBridge) target).dispatchResult((TypefaceResult) result);
            return;
        }
        ArrayList waiting;
        synchronized (FontLoader.lock) {
            waiting = (ArrayList) FontLoader.pending.remove(target);
        }
        if (waiting != null) {
            for (Object consumer : waiting) {
                ((Consumer) consumer).accept(result);
            }
        }
    }
}
