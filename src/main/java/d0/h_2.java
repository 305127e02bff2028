package d0;

/** media3's DefaultTrackSelector.Parameters. */
public final class h_2 {
}
