/*
 * Saves one frame of a media source to a file: when invoke receives the destination File, it hands
 * source, seconds and height to Thumbnails.saveFrame, using fields fixed at construction.
 */
package app.api;

import java.io.File;
import java.io.IOException;

import app.functions.ActivityCallback;

import kotlin.Unit;

/**
 * Writes the frame of source at seconds, height pixels high, to the File given to invoke.
 */
public final class EncodedFileWriter implements ActivityCallback {

    public final int mode;
    public final String source;
    public final double seconds;
    public final int height;

    public EncodedFileWriter(String source, double seconds, int height, int mode) {
        this.mode = mode;
        this.source = source;
        this.seconds = seconds;
        this.height = height;
    }

    @Override
    public Object invoke(Object p1) throws IOException {
        // Both branches make the same call, so any mode value gives the same result.
        switch (mode) {
            case 0: {
                File dest = (File) p1;
                Thumbnails.saveFrame(source, dest, seconds, height);
                return Unit.INSTANCE;
            }
            default: {
                File dest = (File) p1;
                Thumbnails.saveFrame(source, dest, seconds, height);
                return Unit.INSTANCE;
            }
        }
    }
}
