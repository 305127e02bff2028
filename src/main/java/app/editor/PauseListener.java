package app.editor;

/** A library callback interface (unidentified) that ServiceAdapter implements with onPause(). */
public interface PauseListener {
    void onPause();
}
