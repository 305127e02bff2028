package M;

/** media3's Tracks, as a player-listener payload. */
public final class v0_2 {
}
