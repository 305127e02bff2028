package app.api;

import java.io.File;
import java.io.IOException;

import app.functions.ActivityCallback;

import kotlin.Unit;

/**
 * Writes one frame of label to the File given to invoke, using scale and quality.
 */
public final class EncodedFileWriter implements ActivityCallback {

    public final int mode;
    public final String label;
    public final double scale;
    public final int quality;

    public EncodedFileWriter(String label, double scale, int quality, int mode) {
        this.mode = mode;
        this.label = label;
        this.scale = scale;
        this.quality = quality;
    }

    @Override
    public Object invoke(Object p1) throws IOException {
        // Both branches are identical, so any mode value gives the same result.
        switch (mode) {
            case 0: {
                File dest = (File) p1;
                Thumbnails.saveFrame(label, dest, scale, quality);
                return Unit.INSTANCE;
            }
            default: {
                File dest = (File) p1;
                Thumbnails.saveFrame(label, dest, scale, quality);
                return Unit.INSTANCE;
            }
        }
    }
}
