/*
 * Records where an image track sits (its renderer, its group and its index in that group) and how
 * well it is supported; the parameters argument is not stored.
 */
package d0;

/** media3's DefaultTrackSelector.ImageTrackInfo. */
public final class ImageTrackInfo {
    public final int rendererIndex, trackIndex, support;
    public final M.q0_2 group;

    public ImageTrackInfo(int rendererIndex, M.q0_2 group, int trackIndex, h_2 parameters, int support) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.support = support;
    }
}
