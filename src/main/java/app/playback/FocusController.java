package app.playback;

import androidx.media3.common.AudioAttributes;

/** media3's AudioFocusManager as its focus-change handler uses it. */
public abstract class FocusController {
    public AudioAttributes audioSettings;
    public PlayerControl playerControl;

    public abstract void setFocusState(int state);

    public abstract void abandonFocus();
}
