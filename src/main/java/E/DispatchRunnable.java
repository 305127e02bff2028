package E;

import androidx.core.content.res.ResourcesCompat;

import app.editor.EditorBridge;
import app.upload.core.ServiceAdapter;

/**
 * Tells a font request's listener (the adapter's target) that the request failed with reason.
 * The (kind, owner) form is the one EditorBridge builds while setting up; it has no listener.
 */
public final class DispatchRunnable implements Runnable {
    public final ServiceAdapter adapter;
    public final int reason;
    public final EditorBridge owner;

    public DispatchRunnable(ServiceAdapter adapter, int reason) {
        this.adapter = adapter;
        this.reason = reason;
        this.owner = null;
    }

    public DispatchRunnable(int kind, EditorBridge owner) {
        this.adapter = null;
        this.reason = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (adapter != null) {
            ((ResourcesCompat.FontCallback) adapter.target).onFontRetrievalFailed(reason);
        }
    }
}
