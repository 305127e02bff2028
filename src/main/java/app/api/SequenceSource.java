/*
 * Describes a numbered image sequence: where the frames are, how their file names are formed, the
 * first frame number, the frame count, the rate and the frame size. Every field is final and set
 * once in the constructor, so an instance never changes.
 */
package app.api;

import java.io.File;

/** A numbered image sequence: directory/prefix + number (zero-padded to padding digits) + suffix. */
public final class SequenceSource {
    public final File directory;
    public final String prefix;
    public final int padding;
    public final String suffix;
    public final int firstNumber;
    public final int frameCount;
    public final double fps;
    public final int width;
    public final int height;

    /**
     * Arguments are stored exactly as given; nothing is checked or derived here, so callers must
     * pass consistent values.
     */
    public SequenceSource(File directory, String prefix, int padding, String suffix, int firstNumber, int frameCount, double fps, int width, int height) {
        this.directory = directory;
        this.prefix = prefix;
        this.padding = padding;
        this.suffix = suffix;
        this.firstNumber = firstNumber;
        this.frameCount = frameCount;
        this.fps = fps;
        this.width = width;
        this.height = height;
    }
}
