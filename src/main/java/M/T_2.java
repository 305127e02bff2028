package M;

/** A media3 player-listener payload (MediaCallbackHandler kind 16). */
public final class T_2 {
}
