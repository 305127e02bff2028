package O;

/** media3's CueGroup, as a player-listener payload. */
public final class c_2 {
}
