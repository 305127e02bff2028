package waveform;

import source.MediaSourceFactory;

public final class ConfigBuilder {
    public MediaSourceFactory sourceFactory;
    public boolean enabled;
    public boolean secondaryEnabled;
    public long time;
    public int count;
    public RenderOptions renderOptions;

    public final void setSourceFactory(MediaSourceFactory sourceFactory) {
        this.sourceFactory = sourceFactory;
    }

    /**
     * Fields are passed as they stand, nulls included. Each call builds a new MediaRequest from
     * the current values.
     */
    public final MediaRequest build() {
        return new MediaRequest(this.sourceFactory, this.enabled, this.secondaryEnabled, this.time, this.count,
                this.renderOptions);
    }
}
