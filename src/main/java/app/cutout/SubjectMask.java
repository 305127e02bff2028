package app.cutout;

/** One subject's confidence mask: a width×height plane placed at
 *  (left, top) in the frame. */
public final class SubjectMask {
    public final int left, top, width, height;
    public final float[] alpha;

    public SubjectMask(int left, int top, int width, int height, float[] alpha) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
    }

    /** Subject alpha at frame coordinates (x, y) — 0 outside the region. */
    public float alphaAt(int x, int y) {
        int mx = x - left, my = y - top;
        if (mx < 0 || my < 0 || mx >= width || my >= height) return 0;
        return alpha[my * width + mx];
    }
}
