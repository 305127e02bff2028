package M;

/** media3's AudioAttributes, as a player-listener payload. */
public final class c_2 {
}
