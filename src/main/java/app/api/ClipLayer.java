/*
 * Renders one overlay clip as a bitmap layer whose picture and placement change with the export
 * time. Both frameAt and transformAt first turn the output time into the overlay's own time with
 * clipTime, which walks the timeline's clips. Both give an empty result outside the overlay's
 * span. frameAt decodes the image or sequence frame for that time and keeps it in cached, with its
 * index in lastFrame. transformAt reads cached for the bitmap's width, so its scale follows
 * whichever frame frameAt last decoded.
 */
package app.api;

import app.collections.CollectionUtils;

import app.compat.MathUtils;

import app.effects.BitmapLayer;
import app.effects.LayerSettings;

import app.regex.StringUtils;

import app.tasks.Checks;

import app.timeline.PictureTrack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class ClipLayer extends BitmapLayer {
    /**
     * A 2×2 fully transparent bitmap, returned by frameAt whenever the overlay is outside its span
     * or no image decodes.
     */
    public final Bitmap blank;
    /**
     * Last decoded frame; it is replaced only when a decode succeeds, so a failed decode leaves
     * the previous frame here.
     */
    public Bitmap cached;
    public final ClipSpec clip;
    /**
     * Factor that fits the clip's width and height inside the output while keeping its aspect
     * ratio.
     */
    public final double baseScale;
    /**
     * Settings used outside the overlay's span: zero alpha so nothing is drawn, no offset, unit
     * scale and no rotation.
     */
    public final LayerSettings identity;
    /**
     * Frame index of cached; Integer.MIN_VALUE matches no real index, so the first in-range call
     * always decodes.
     */
    public int lastFrame;
    public final int outHeight;
    public final int outWidth;
    /**
     * Counts the log lines written by frameAt; only the first three in-range calls are logged.
     */
    public int logCount = 0;
    public final PictureTrack timeline;

    public ClipLayer(ClipSpec clip, PictureTrack timeline, int outWidth, int outHeight) {
        super();
        this.clip = clip;
        this.timeline = timeline;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        Bitmap blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        blankBitmap.eraseColor(0);
        this.blank = blankBitmap;
        this.lastFrame = Integer.MIN_VALUE;
        // For a 1920×1080 output and a 1000×1000 clip this is min(1.92, 1.08) = 1.08, so the
        // height fills the output.
        this.baseScale = Math.min((double) outWidth / clip.width, (double) outHeight / clip.height);
        Float one = Float.valueOf(1.0f);
        Float zero = Float.valueOf(0.0f);
        Pair position = Pair.create(zero, zero);
        Pair anchor = Pair.create(zero, zero);
        Pair scale = Pair.create(one, one);
        this.identity = new LayerSettings(0.0f, position, anchor, scale, 0.0f);
    }

    // Maps an output time to the layer's own time through the clips of the timeline
    public final double clipTime(long timeUs) {
        // Microseconds to seconds, the unit of the clip durations below.
        double time = timeUs / 1000000.0d;
        ArrayList clips = this.timeline.clips;
        Iterator it = clips.iterator();
        double elapsed = 0.0d;
        while (true) {
            if (it.hasNext()) {
                TimelineClip timelineClip = (TimelineClip) it.next();
                // Each clip covers [elapsed, end); a time exactly on end falls through to the next
                // clip.
                double end = timelineClip.duration + elapsed;
                if (!(time < end)) {
                    elapsed = end;
                    continue;
                }
                // With clips of 4 s and 3 s whose in-points are 10 and 2, time 5 s passes the
                // first clip (end 4), lands in the second and becomes 5 − 4 + 2 = 3.
                time = time - elapsed + timelineClip.inPoint;
            } else {
                // Past the last clip the time runs on from that clip's out-point: with the clips
                // above, 9 s gives 9 − 7 + (2 + 3) = 7. With no clips the time is left unchanged.
                TimelineClip lastClip = (TimelineClip) CollectionUtils.lastOrNull(clips);
                if (lastClip != null) {
                    time = time - elapsed + (lastClip.inPoint + lastClip.duration);
                }
            }
            // The overlay's offset moves its start, so a negative result means the overlay has not
            // begun yet.
            return time - this.clip.offset;
        }
    }

    @Override
    public final Bitmap frameAt(long timeUs) {
        double clipTime = clipTime(timeUs);
        int count = this.logCount;
        ClipSpec clipSpec = this.clip;
        // Logs only the first three in-range mappings, showing how output time maps to overlay
        // frames without a line per frame.
        if (count < 3 && clipTime >= 0.0d && clipTime < clipSpec.clipDuration) {
            this.logCount++;
            Log.i("ExportLog", String.format("layer %s: output %.3f s → clip time %.3f s, frame %d", Arrays.copyOf(new Object[]{clipSpec.name, Double.valueOf(timeUs / 1000000.0d), Double.valueOf(clipTime), Integer.valueOf(clipSpec.frameIndex(clipTime))}, 4)));
        }
        Bitmap blank = this.blank;
        // Before the start, or at and after clipDuration, the layer shows nothing.
        if (clipTime < 0.0d || clipTime >= clipSpec.clipDuration) {
            return blank;
        }
        int frameIndex = clipSpec.frameIndex(clipTime);
        // Decodes only when the frame index changes, so a still image (index always 0) is read
        // from disk once.
        if (frameIndex != this.lastFrame || this.cached == null) {
            SequenceSource sequence = clipSpec.sequence;
            File imageFile = null;
            if (sequence != null) {
                // Clamped again so an index beyond the sequence still names an existing file
                // number: with firstNumber 1, index 41 gives 42, which is then padded to padding
                // digits when padding is positive.
                int number = MathUtils.clampInt(frameIndex, 0, sequence.frameCount - 1) + sequence.firstNumber;
                int padding = sequence.padding;
                String digits = String.valueOf(number);
                if (padding > 0) {
                    digits = StringUtils.zeroPad(padding, digits);
                }
                imageFile = new File(sequence.directory, sequence.prefix + digits + sequence.suffix);
            } else if (clipSpec.imageFile != null) {
                imageFile = clipSpec.imageFile;
            }
            Bitmap decoded;
            if (imageFile == null) {
                decoded = null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Asks for ARGB_8888 pixels with alpha not premultiplied into the colour channels.
                options.inPremultiplied = false;
                decoded = BitmapFactory.decodeFile(imageFile.getPath(), options);
            }
            // A missing file or a failed decode returns blank without touching cached or
            // lastFrame, so the next call tries the decode again.
            if (decoded == null) {
                return blank;
            }
            this.cached = decoded;
            this.lastFrame = frameIndex;
        }
        Bitmap bitmap = this.cached;
        return bitmap;
    }

    @Override
    public final LayerSettings transformAt(long timeUs) {
        double clipTime = clipTime(timeUs);
        if (clipTime < 0.0d) {
            return this.identity;
        }
        ClipSpec clipSpec = this.clip;
        if (clipTime >= clipSpec.clipDuration) {
            return this.identity;
        }
        // Each property takes its keyframed value at this time, or the clip's fixed value when it
        // has no keyframes.
        double scale = clipSpec.keyframeValue("scale", clipSpec.scale, clipTime);
        double x = clipSpec.keyframeValue("x", clipSpec.panX, clipTime);
        double y = clipSpec.keyframeValue("y", clipSpec.panY, clipTime);
        double rotate = clipSpec.keyframeValue("rotate", clipSpec.rotation, clipTime);
        // Width the clip should have on the output, in pixels.
        double targetWidth = this.baseScale * scale * clipSpec.width;
        Bitmap bitmap = this.cached;
        // Scale from the decoded bitmap to that width, used for both axes. With baseScale 1.5,
        // scale 1, clip width 1280 and a 640-wide cached bitmap it is 1920 / 640 = 3. Before any
        // decode the clip's own width is used, and max(1, …) keeps a zero width from dividing.
        float width = (float) (targetWidth / Math.max(1, bitmap != null ? bitmap.getWidth() : clipSpec.width));
        Float one = Float.valueOf(1.0f);
        Float zero = Float.valueOf(0.0f);
        Pair.create(zero, zero);
        Pair.create(zero, zero);
        Pair.create(one, one);
        // Opacity is clamped to [0, 1], then each fade multiplies it: with fadeIn 0.5, clip time
        // 0.25 gives ×0.5.
        double alpha = MathUtils.clampDouble(clipSpec.keyframeValue("opacity", clipSpec.opacity, clipTime), 0.0d, 1.0d);
        if (clipSpec.fadeIn > 0.0d && clipTime < clipSpec.fadeIn) {
            alpha *= MathUtils.clampDouble(clipTime / clipSpec.fadeIn, 0.0d, 1.0d);
        }
        // The fade-out ramps to 0 at clipDuration: with duration 10 and fadeOut 1, clip time 9.5
        // gives ×0.5.
        if (clipSpec.fadeOut > 0.0d && clipTime > clipSpec.clipDuration - clipSpec.fadeOut) {
            alpha *= MathUtils.clampDouble((clipSpec.clipDuration - clipTime) / clipSpec.fadeOut, 0.0d, 1.0d);
        }
        float alphaScale = (float) alpha;
        // The clamps above keep alpha at or above zero, so this check holds.
        Checks.checkArgument("alphaScale needs to be greater than or equal to zero.", 0.0f <= alphaScale);
        // Converts a pixel pan to output units where ±1 is the output edge: x 480 on a 1920-wide
        // output gives 0.5. y is negated relative to x.
        float panX = (float) ((2 * x) / outWidth);
        float panY = (float) (((-2) * y) / outHeight);
        // A pan of more than half the output size puts the anchor on the output's edge and moves
        // the clip's own anchor off its centre by the rest, so the clip sits partly off-screen.
        float edgeX = (float) MathUtils.clampDouble(panX, -1.0d, 1.0d);
        float edgeY = (float) MathUtils.clampDouble(panY, -1.0d, 1.0d);
        // Converts the part of the pan beyond the edge into clip widths. For example, x 1440 on a
        // 1920-wide output gives panX 1.5 and edgeX 1, and with a 1920-wide clip anchorX is (1 −
        // 1.5) × 1920 / 1920 = −0.5.
        float anchorX = (float) MathUtils.clampDouble((edgeX - panX) * outWidth / Math.max(1.0d, targetWidth), -1.0d, 1.0d);
        float anchorY = (float) MathUtils.clampDouble((edgeY - panY) * outHeight / Math.max(1.0d, this.baseScale * scale * clipSpec.height), -1.0d, 1.0d);
        // Always true after the clamps above.
        Checks.checkTrue(-1.0f <= edgeX && edgeX <= 1.0f);
        Checks.checkTrue(-1.0f <= edgeY && edgeY <= 1.0f);
        // The rotation is passed negated.
        return new LayerSettings(alphaScale, Pair.create(Float.valueOf(edgeX), Float.valueOf(edgeY)), Pair.create(Float.valueOf(anchorX), Float.valueOf(anchorY)), Pair.create(Float.valueOf(width), Float.valueOf(width)), (float) (-rotate));
    }
}
