package androidx.fragment.app;

import app.editor.EditorBridge;

import kotlin.Function;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fragment manager's back-press callback: its cancellables (b) and the hook run when its
 * enabled state changes (c).
 */
public final class d_2 {

    public final EditorBridge fragmentManager;
    public final CopyOnWriteArrayList b = new CopyOnWriteArrayList();
    public Function c;

    public d_2(EditorBridge fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
