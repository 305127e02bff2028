/*
 * Holds six public settings that callers set directly or through setSourceFactory, then passes
 * them all to U0.EditedMediaItem's constructor in build.
 */
package waveform;

import androidx.media3.common.MediaItem;

public final class ConfigBuilder {
    public MediaItem sourceFactory;
    public boolean enabled;
    public boolean secondaryEnabled;
    public long time;
    public int count;
    public RenderOptions renderOptions;

    public final void setSourceFactory(MediaItem sourceFactory) {
        this.sourceFactory = sourceFactory;
    }

    /**
     * Fields are not reset, so repeated calls build new objects from the same current values.
     */
    public final U0.EditedMediaItem build() {
        return new U0.EditedMediaItem(this.sourceFactory, this.enabled, this.secondaryEnabled, this.time, this.count,
                this.renderOptions);
    }
}
