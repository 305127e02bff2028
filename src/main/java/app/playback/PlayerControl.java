package app.playback;

/** media3's ExoPlayerImpl.ComponentListener: the player audio focus changes act on. */
public final class PlayerControl {
    public PlayerInternal player;
}
