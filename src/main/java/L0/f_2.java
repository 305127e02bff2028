package L0;

/** media3's TtmlRegion (package-private in media3-extractor): where and how large a region's cues are drawn. */
public final class f_2 {
    public float b;
    public float c;
    public int d;
    public int e;
    public float f;
    public float g;
    public int h;
    public float i;
    public int j;
}
