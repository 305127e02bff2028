package L0;

/** media3's DeleteTextSpan (package-private in media3-extractor): marks text to drop from a cue. */
public final class a_2 {
}
