package M;

/** A media3 player setting ExoPlayerImpl applies (MediaCallbackHandler kind 7). */
public final class Y_2 {
}
