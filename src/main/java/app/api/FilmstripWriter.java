/*
 * Builds a horizontal strip image from a media path: invoke reads frames evenly spaced over the
 * duration, centres each in an equal-width slot, draws them side by side on one bitmap and saves
 * it as JPEG to the File passed in. Each bitmap it creates is recycled in a finally block, whether
 * or not saving succeeds.
 */
package app.api;

import app.compat.MathUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.functions.ActivityCallback;

import kotlin.Unit;

import app.collections.CollectionUtils;

public final class FilmstripWriter implements ActivityCallback {

    public final String path;
    public final double duration;
    public final int frameCount;
    public final int height;

    public FilmstripWriter(String path, double duration, int frameCount, int height) {
        this.path = path;
        this.duration = duration;
        this.frameCount = frameCount;
        this.height = height;
    }

    @Override
    public Object invoke(Object p1) throws IOException {
        File dest = (File) p1;

        String path = this.path;
        // frameCount is passed through MathUtils.clamp with bounds 1 and 40 before it divides the
        // duration below.
        int frameCount = MathUtils.clamp(this.frameCount, 1, 40);
        // The duration never goes below 0.04.
        double duration = this.duration > 0.04
                ? this.duration
                : 0.04;

        // read the frames, then calculate max width and create a bitmap to hold everything
        ArrayList<Bitmap> frames = new ArrayList<>(frameCount);
        try {
            for (int f = 0; f < frameCount; ++f) {
                // The frames spread over the duration from its start: 4 frames over a duration of
                // 2.0 are taken at 0, 0.5, 1.0 and 1.5 s.
                double timeSeconds = f * duration / frameCount;
                Bitmap frame = Thumbnails.extractFrame(path, timeSeconds, height);
                // A failed read is skipped while frames is empty; a later failure reuses the
                // previous frame. With 4 frames where the second fails, the strip holds A, A, C, D
                // and keeps 4 slots.
                if ((frame == null) && !frames.isEmpty()) {
                    frame = (Bitmap) CollectionUtils.lastOrNull(frames); // may repeat last frame
                }
                if (frame != null) {
                    frames.add(frame);
                }
            }
            if (frames.isEmpty()) {
                throw new IOException("no frames could be read from " + new File(path).getName());
            }

            int maxWidth = 0;
            for (Bitmap b : frames) {
                if (maxWidth < b.getWidth()) {
                    maxWidth = b.getWidth();
                }
            }

            // stitch frames together
            Bitmap bitmap = Bitmap.createBitmap(
                    maxWidth * frames.size(),
                    height,
                    Bitmap.Config.ARGB_8888
            );
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            int i = 0;
            for (Bitmap b : frames) {
                // Each frame is centred in a slot maxWidth wide; with maxWidth 100, a second frame
                // 80 wide is drawn at x = 100 + 10 = 110.
                c.drawBitmap(
                        b,
                        (maxWidth * i++) + (maxWidth - b.getWidth()) / 2,
                        0,
                        p
                );
            }

            // write the result
            try {
                Thumbnails.saveJpeg(bitmap, dest);
            } finally {
                bitmap.recycle();
            }
        } finally {
            // free up resources
            for (Bitmap b : (List<Bitmap>) CollectionUtils.distinct(frames)) {
                // A repeated frame is the same Bitmap object appearing several times in frames,
                // which is why this loop runs over CollectionUtils.distinct(frames) rather than
                // over frames itself.
                b.recycle();
            }
        }
        return Unit.INSTANCE;
    }
}
