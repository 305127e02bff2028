package app.playback;

/** media3's AudioFocusManager.AudioFocusListener: the manager it reports to. */
public final class FocusChangeListener {
    public FocusController manager;
}
