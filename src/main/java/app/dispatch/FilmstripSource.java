package app.dispatch;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.api.Thumbnails;
import app.functions.ActivityCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;

/** Writes a filmstrip JPEG to the File given to invoke: one tile of height per time, side by side. */
public final class FilmstripSource implements ActivityCallback {
    public final String path;
    public final double[] times;
    public final int height;

    public FilmstripSource(String path, double[] times, int height) {
        this.path = path;
        this.times = times;
        this.height = height;
    }

    @Override
    public Object invoke(Object dest) throws IOException {
        ArrayList<Bitmap> frames = new ArrayList<>(times.length);
        // one retriever reads every tile; a file it cannot open (a picture) goes through extractFrame
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean open = true;
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            open = false;
        }
        try {
            for (double t : times) {
                Bitmap frame = open ? Thumbnails.retrieveFrame(retriever, t, height) : Thumbnails.extractFrame(path, t, height);
                // a time past the end repeats the last frame, so each tile keeps its place
                if (frame == null && !frames.isEmpty()) frame = frames.get(frames.size() - 1);
                if (frame != null) frames.add(frame);
            }
        } finally {
            retriever.release();
        }
        if (frames.isEmpty()) {
            throw new IOException("no frames could be read from " + new File(path).getName());
        }
        Thumbnails.stitchFrames(frames, (File) dest, height);
        return Unit.INSTANCE;
    }
}
