package app.cutout;

/** A written cut-out: its PNG path and size, the share of the picture the subject covers and the
 *  alpha at the crop's edge. */
public final class CutoutResult {
    public final String path;
    public final int w, h;
    public final double coverage, edgeAlpha;

    public CutoutResult(String path, int w, int h, double coverage, double edgeAlpha) {
        this.path = path;
        this.w = w;
        this.h = h;
        this.coverage = coverage;
        this.edgeAlpha = edgeAlpha;
    }
}
