package widget.holder;

/** A library callback interface (unidentified) with two int events, which SelectionObserver forwards. */
public interface WidgetCallback {
    void onSessionChanged(int state);

    void onDropped(int position);
}
