/*
 * Builds the track infos for one renderer's track group from the group's support levels.
 */
package d0;

import com.google.common.collect.ImmutableList;

/** media3's DefaultTrackSelector.TrackInfo.Factory. */
public interface k_2 {
    ImmutableList g(int rendererIndex, M.q0_2 group, int[] support);
}
