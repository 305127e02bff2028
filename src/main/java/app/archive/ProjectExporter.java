/*
 * Builds and tracks video exports from an editor project held as JSON. startExport validates the
 * project, takes the base clips from one main track and overlay clips from later video tracks
 * through buildClip, registers an ExportJob and posts an ExportTask on the handler. exportProgress
 * reads the job's transformer and writes progressJson reports into the job, reposting itself after
 * 250 ms while the job is preparing or encoding. buildEditedItem turns one base clip into a
 * trimmed, rotated, volume-scaled edited media item. The same five fields also serve a timed-text
 * Subtitle, a get that assembles a DefaultScheduler from providers, and p, which sends a parcel to
 * a bound service; each role casts the fields to its own types, so only the role matching the
 * constructor used works.
 */
package app.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;

import app.editor.EditorBridge;
import app.api.TimelineClip;
import app.api.ExportJob;
import app.api.SortComparator;
import app.api.ExportAction;
import app.api.SequenceSource;
import app.api.ClipSpec;
import app.api.MediaProbe;
import app.api.ExportTask;
import storage.AppPaths;
import app.compat.MediaUtils;
import app.compat.DateFormatUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.collect.ImmutableList;

import javax.inject.Provider;

import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Turns an editor project into export jobs run through the device's encoder, and reports
 *  their progress. The same class also backs a timed-text subtitle, a scheduler provider
 *  and a remote service call; the fields mean different things in each role. */
public final class ProjectExporter implements Subtitle, Factory, u1.RemoteCall {

    /**
     * In the export role source is the AppPaths, timestamps the Context, handler the Handler, and
     * jobs the id-to-job map. In the subtitle role they hold the root node, the sorted event
     * times, the styles, the regions and the base64 images. In the scheduler role each field is a
     * Provider, and in p they hold the call, an AtomicReference, a handle, the request and the
     * options.
     */
    public Object source;
    public Object jobs;
    public Object images;
    public Object handler;
    public Object timestamps;

    /**
     * Parameters arrive as source, timestamps, handler, jobs, images, which is the same order in
     * which get reads its five providers.
     */
    public ProjectExporter(Object source, Object timestamps, Object handler, Object jobs, Object images) {
        this.source = source;
        this.timestamps = timestamps;
        this.handler = handler;
        this.jobs = jobs;
        this.images = images;
    }

    public ProjectExporter(L0.c_2 root, HashMap styles, HashMap regions, HashMap imageData) {
        super();
        this.source = root;
        this.jobs = regions;
        this.images = imageData;
        // The styles are exposed only through an unmodifiable view, so getCues cannot change them
        // through this field.
        this.handler = Collections.unmodifiableMap(styles);
        // The TreeSet keeps whatever times d adds sorted and free of duplicates, which the binary
        // search in getNextEventTimeIndex relies on.
        TreeSet<Long> ref = new TreeSet<>();
        root.d(ref, false);
        long[] times = new long[ref.size()];
        int i2 = 0;
        for (Long l : ref) {
            times[i2++] = l;
        }
        this.timestamps = times;
    }

    public ProjectExporter() {}

    /** The edited media item for one base clip: trimmed to its in and out points, rotated,
     *  its volume applied, and a still given its duration and frame rate. */
    public static U0.EditedMediaItem buildEditedItem(TimelineClip clip, double frameRate) {
        // Images keep this default, unclipped configuration; only other kinds get a start and end
        // below.
        MediaItem.ClippingConfiguration.Builder clipping = new MediaItem.ClippingConfiguration.Builder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitleConfigs = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveConfig = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        Uri uri = Uri.fromFile(new File(clip.path));
        String kind = clip.kind;
        if (!kind.equals("image")) {
            MediaItem.ClippingConfiguration.Builder range = new MediaItem.ClippingConfiguration.Builder();
            // Integer division truncates, so a start of 2,500,400 us becomes 2500 ms.
            long startMs = clip.startUs / 1000;
            range.setStartPositionMs(startMs);
            // At least one millisecond long.
            range.setEndPositionUs(Util.msToUs(Math.max(startMs + 1L, clip.endUs / 1000)));
            clipping = range.build().buildUpon();
        }
        ArrayList videoEffects = new ArrayList<>();
        float rotation = clip.rotation;
        if (rotation != 0.0F) {
            // The angle is negated and wrapped into 0 to 360. A rotation of 90 gives -90, which
            // becomes 270, and a rotation of -450 gives 90.
            float degrees = -rotation % 360.0F;
            videoEffects.add(new T.d0_2(degrees < 0.0F ? degrees + 360.0F : degrees));
        }
        ArrayList audioProcessors = new ArrayList<>();
        boolean hasAudio = clip.hasAudio;
        if (hasAudio) {
            float volume = clip.volume;
            if (volume != 1.0F) {
                // The mixer is added only when the volume differs from 1, so clips at full volume
                // pass through untouched.
                ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
                // One and two channel input, each scaled by the clip's volume.
                for (int channels = 1; channels < 3; channels++) {
                    ChannelMixingMatrix identity = ChannelMixingMatrix.create(channels, channels);
                    float[] coefficients = new float[channels * channels];
                    for (int k = 0; k < coefficients.length; k++) {
                        // The identity coefficients are read row by row (row k / channels, column
                        // k % channels). For two channels this gives [1, 0, 0, 1], and a volume of
                        // 0.5 turns it into [0.5, 0, 0, 0.5].
                        coefficients[k] = identity.getMixingCoefficient(k / channels, k % channels);
                    }
                    float[] scaled = new float[coefficients.length];
                    for (int k = 0; k < coefficients.length; k++) {
                        scaled[k] = coefficients[k] * volume;
                    }
                    ChannelMixingMatrix matrix = new ChannelMixingMatrix(channels, channels, scaled);
                    mixer.putChannelMixingMatrix(matrix);
                }
                audioProcessors.add(mixer);
            }
        }
        // The media id is empty, and metadata, stream keys, subtitles and live settings are all
        // left at their empty defaults.
        MediaItem mediaItem = new MediaItem.Builder().setMediaId("").setClippingConfiguration(clipping.build()).setUri(uri)
                .setStreamKeys(streamKeys).setSubtitleConfigurations(subtitleConfigs).setLiveConfiguration(liveConfig.build())
                .setMediaMetadata(MediaMetadata.EMPTY).setRequestMetadata(requestMetadata).build();
        MediaItem.LocalConfiguration localConfig = mediaItem.localConfiguration;
        // Non-image clips pass on the duration converted from the media item's image duration,
        // while images overwrite it just below.
        long durationUs = localConfig == null ? -9223372036854775807L : Util.msToUs(localConfig.imageDurationMs);
        // Audio is removed whenever the clip carries none, which includes clips from a muted or
        // non-solo main track, because startExport sets their hasAudio to false.
        boolean removeAudio = !hasAudio;
        waveform.RenderOptions effects = new waveform.RenderOptions(audioProcessors, videoEffects);
        int stillFrameRate;
        if (kind.equals("image")) {
            // A still lasting 2.5 s gets 2,500,000 us. A zero or negative duration fails the
            // argument check.
            durationUs = MathKt.roundToLong(clip.duration * 1000000);
            androidx.media3.common.util.Assertions.checkArgument(durationUs > 0L);
            // The frame rate is rounded and kept between 1 and 120: 29.97 becomes 30, 240 becomes
            // 120, and 0.2 rounds to 0, which is raised to 1.
            stillFrameRate = RangesKt.coerceIn(MathKt.roundToInt(frameRate), 1, 120);
            androidx.media3.common.util.Assertions.checkArgument(stillFrameRate > 0);
        } else {
            stillFrameRate = -2147483647;
        }
        return new U0.EditedMediaItem(mediaItem, removeAudio, false, durationUs, stillFrameRate, effects);
    }

    /** Validates the project, queues an export job for it and returns the job's id and output path. */
    public JSONObject startExport(JSONObject args) throws IOException, JSONException {
        // A null request or a request without a project object fails with IllegalArgumentException
        // before anything else runs.
        JSONObject proj = args == null ? null : args.optJSONObject("project");
        if (proj == null) throw new IllegalArgumentException("no project in the request");
        EditorBridge.normalizeProject(proj);
        // Refuse a broken project before anything runs.
        String wrong = validate(proj);
        if (wrong != null) throw new IllegalArgumentException(wrong);
        JSONObject options = args.optJSONObject("options");
        if (options == null) options = new JSONObject();
        JSONObject settings = proj.optJSONObject("settings");
        if (settings == null) settings = new JSONObject();
        // A size given in the options wins over the project's own.
        int requestedWidth = options.optInt("width");
        // A missing or non-positive option falls back to the project settings and then to 1920 by
        // 1080. For example, width 0 in the options with settings width 1280 gives 1280.
        int width = requestedWidth > 0 ? requestedWidth : settings.optInt("width", 1920);
        int requestedHeight = options.optInt("height");
        int height = requestedHeight > 0 ? requestedHeight : settings.optInt("height", 1080);

        ArrayList<TimelineClip> clips = new ArrayList<>();
        ArrayList<ClipSpec> overlays = new ArrayList<>();
        JSONArray tracks = proj.optJSONArray("tracks");
        if (tracks != null) {
            // The search stops at the first solo track, because only the existence of one matters.
            boolean anySolo = false;
            for (int ti = 0; ti < tracks.length() && !anySolo; ti++) {
                JSONObject tr = tracks.optJSONObject(ti);
                if (tr != null && tr.optBoolean("solo")) anySolo = true;
            }
            // The base clips come from the first visible video track with clips, or else from
            // the first visible track with clips.
            JSONObject mainTrack = null;
            JSONObject fallback = null;
            int mainIndex = -1;
            for (int ti = 0; ti < tracks.length(); ti++) {
                // Hidden tracks and tracks without clips are never chosen, and a hidden video
                // track is passed over even if it comes first.
                JSONObject tr = tracks.optJSONObject(ti); if (tr == null || tr.optBoolean("hidden")) continue;
                JSONArray cl = tr.optJSONArray("clips"); if (cl == null || cl.length() == 0) continue;
                if ("video".equals(tr.optString("kind"))) { mainTrack = tr; mainIndex = ti; break; }
                else if (fallback == null) fallback = tr;
            }
            if (mainTrack == null) mainTrack = fallback;
            if (mainTrack != null) {
                // A muted track still gives its video; only its audio is dropped.
                boolean takeAudio = !mainTrack.optBoolean("muted") && (!anySolo || mainTrack.optBoolean("solo"));
                JSONArray cl = mainTrack.optJSONArray("clips");
                if (cl != null) {
                    for (int i = 0; i < cl.length(); i++) {
                        JSONObject c = cl.optJSONObject(i);
                        // Only clips of type media can form the base, so text and shape clips are
                        // skipped here.
                        if (c == null || !"media".equals(c.optString("type"))) continue;
                        JSONObject media = EditorBridge.findMediaItem(proj, c.optString("mediaId"));
                        if (media == null) continue;
                        String mediaPath = media.optString("path"); double len = c.optDouble("duration", 0.0);
                        // Clips with zero or negative length are dropped rather than failing the
                        // export.
                        if (len <= 0.0) continue;
                        if (MediaProbe.isFramePattern(mediaPath)) {
                            // An image sequence is drawn as an overlay over a black still of the output size.
                            ClipSpec spec = buildClip(c, media, width, height);
                            if (spec == null) continue;
                            // The black still is cached per output size in the cache folder and
                            // rewritten only when it is missing or empty.
                            File black = new File(((Context) this.timestamps).getCacheDir(),
                                "export-black-" + width + "x" + height + ".png");
                            if (!black.isFile() || black.length() == 0L) {
                                // Each side is at least 2 pixels, so a zero or tiny size still
                                // gives a valid bitmap.
                                Bitmap bmp = Bitmap.createBitmap(Math.max(2, width), Math.max(2, height), Bitmap.Config.ARGB_8888);
                                bmp.eraseColor(Color.BLACK);
                                try (FileOutputStream o = new FileOutputStream(black)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
                                bmp.recycle();
                            }
                            // The still has no audio and takes the clip's length and timeline
                            // start; the sequence itself is drawn as the overlay added next.
                            clips.add(new TimelineClip(black.getPath(), "image", false, 0L, 0L, len,
                                0f, 1f, c.optDouble("start", 0.0)));
                            overlays.add(spec);
                            continue;
                        }
                        // A clip whose file has vanished since validation is skipped silently
                        // instead of failing the export.
                        if (!new File(mediaPath).isFile()) continue;
                        String kind = media.optString("kind"); double speed = c.optDouble("speed", 1.0);
                        // Writing the check as not greater than zero also catches NaN, so any
                        // missing or bad speed becomes 1.
                        if (!(speed > 0.0)) speed = 1.0; double inPoint = c.optDouble("in", 0.0);
                        // The out point covers speed times length of source. For example, in 1 s,
                        // speed 2 and length 3 s give 1,000,000 to 7,000,000 us.
                        if (inPoint < 0.0) inPoint = 0.0; double srcDur = speed * len;
                        JSONObject eff = c.optJSONObject("effects"); if (eff == null) eff = new JSONObject();
                        clips.add(new TimelineClip(mediaPath, kind, media.optBoolean("hasAudio") && takeAudio,
                            MathKt.roundToLong(inPoint * 1000000.0),
                            MathKt.roundToLong((inPoint + srcDur) * 1000000.0), len,
                            (float) eff.optDouble("rotate", 0.0), (float) eff.optDouble("volume", 1.0),
                            c.optDouble("start", 0.0)));
                    }
                    // Video tracks after the main one are drawn over it.
                    if (mainIndex >= 0) {
                        // mainIndex stays -1 when the base came from a non-video fallback track,
                        // so no overlays are gathered then. Hidden tracks are skipped here, but
                        // muted and solo settings play no part in what is drawn.
                        for (int ti = mainIndex + 1; ti < tracks.length(); ti++) {
                            JSONObject t = tracks.optJSONObject(ti); if (t == null) continue;
                            if (!"video".equals(t.optString("kind")) || t.optBoolean("hidden")) continue;
                            JSONArray tc = t.optJSONArray("clips"); if (tc == null) continue;
                            ArrayList<JSONObject> leading = new ArrayList<>();
                            for (int j = 0; j < tc.length(); j++) {
                                JSONObject c = tc.optJSONObject(j); if (c != null) leading.add(c);
                            }
                            // In order of their start time.
                            for (JSONObject c : (List<JSONObject>) CollectionsKt.sortedWith(leading, new SortComparator(1))) {
                                if (!"media".equals(c.optString("type"))) continue;
                                JSONObject media = EditorBridge.findMediaItem(proj, c.optString("mediaId"));
                                if (media == null) continue;
                                ClipSpec spec = buildClip(c, media, width, height);
                                if (spec != null) overlays.add(spec);
                            }
                        }
                    }
                }
            }
        }
        // The message covers the case where every clip was filtered out above, even though the
        // project passed validation.
        if (clips.isEmpty()) throw new IllegalArgumentException("there is nothing this device can export - the timeline holds only text, shapes or media whose files have moved");

        String path = options.optString("path"); String name = proj.optString("name");
        if (name.length() == 0) name = "Untitled";
        File dest;
        // An explicit path is used as given unless the request asks for a path, in which case a
        // name in the movies folder is built.
        if (path.length() > 0 && !args.optBoolean("askPath")) dest = new File(path);
        else dest = new File(((AppPaths) this.source).moviesDir(), MediaUtils.sanitizeFileName(StringsKt.substringBeforeLast(name, '.', name))
            + "-" + DateFormatUtil.format(new Date()).replace(":", "").replace("-", "") + ".mp4");
        // A destination without an extension gets .mp4.
        if (FilesKt.getExtension(dest).length() == 0) dest = new File(dest.getAbsolutePath() + ".mp4");

        // Total length in seconds, for progress.
        double seconds = 0;
        for (TimelineClip c : clips) seconds += c.duration;

        // The id is the nanosecond clock written in base 36 after the prefix job.
        String id = "job" + Long.toString(System.nanoTime(), 36);
        ExportJob job = new ExportJob(id, dest, seconds);
        job.toPhotos = options.optBoolean("toPhotos");
        ((ConcurrentHashMap) this.jobs).put(id, job);
        job.result = progressJson(job, "preparing", 0.0, 0.0, "encoding with the device's H.264 encoder");
        ((Handler) this.handler).post(new ExportTask(this, job, proj, options, clips, overlays));

        JSONObject ack = new JSONObject();
        ack.put("jobId", id); ack.put("path", dest.getAbsolutePath());
        return ack;
    }

    /** An image or image-sequence clip to be drawn over the export, or null when there is
     *  nothing to draw. */
    public static ClipSpec buildClip(JSONObject c, JSONObject media, int outW, int outH) {
        String path = media.optString("path"); double len = c.optDouble("duration", 0.0);
        // A zero or negative length means there is nothing to draw. Clips locked to a scene or set
        // to bounce are also not drawn by this path.
        if (len <= 0.0) return null;
        if (c.optJSONObject("sceneLock") != null || c.optJSONObject("bounce") != null) return null;
        JSONObject ef = c.optJSONObject("effects");
        if (ef == null) ef = new JSONObject();
        int width = media.optInt("width");
        int height = media.optInt("height");
        SequenceSource sequence = null; File photo = null;
        if (MediaProbe.isFramePattern(path)) {
            JSONObject named = media.optJSONObject("sequence"); double fps = media.optDouble("fps", 0.0);
            JSONObject seq = named;
            if (seq == null) {
                try {
                    // When the media item has no stored sequence, the file is probed. Any failure
                    // leaves seq null, and the method then returns null.
                    seq = MediaProbe.probeFile(path).optJSONObject("sequence");
                } catch (Throwable e) {
                    seq = null;
                }
            }
            if (seq != null) {
                String dirName = seq.optString("dir");
                // Missing folder and pattern values fall back to the parent folder and the file
                // name of the path.
                if (dirName.length() == 0) dirName = new File(path).getParent();
                if (dirName != null) {
                    File dir = new File(dirName);
                    String pattern = seq.optString("pattern");
                    if (pattern.length() == 0) pattern = new File(path).getName();
                    // The pattern must hold a %d placeholder, optionally zero-padded as in %04d.
                    Matcher m = Pattern.compile("%(0(\\d+))?d").matcher(pattern);
                    int count;
                    // A sequence needs both a placeholder and a positive frame count; otherwise it
                    // stays null and no spec is built.
                    if (m.find() && (count = seq.optInt("count")) > 0) {
                        // Frame rate: the media item's own, then the folder's matte.json, then 30.
                        double f;
                        if (fps > 0.0) {
                            f = fps;
                        } else {
                            double fromMatte;
                            try {
                                // A missing or unreadable matte.json, or one without a positive
                                // fps, falls through to 30.
                                fromMatte = new JSONObject(FilesKt.readText(new File(dir, "matte.json"), StandardCharsets.UTF_8)).optDouble("fps", 0.0);
                            } catch (Throwable e) {
                                fromMatte = 0.0;
                            }
                            f = fromMatte > 0.0 ? fromMatte : 30.0;
                        }
                        // For frame_%04d.png this gives the prefix frame_, padding 4 and the
                        // suffix .png. A plain %d gives no digit group, so the padding becomes 0.
                        String pre = pattern.substring(0, m.start());
                        String digits = m.group(2);
                        Integer padding = StringsKt.toIntOrNull(digits != null ? digits : "");
                        String suf = pattern.substring(m.end());
                        // Escaped %% in the prefix and suffix become a literal %.
                        sequence = new SequenceSource(dir, pre.replace("%%", "%"),
                            padding != null ? padding : 0, suf.replace("%%", "%"),
                            seq.optInt("start"), count, f, seq.optInt("width"), seq.optInt("height"));
                    }
                }
            }
            if (sequence == null) return null;
            // Sizes come from the media item first and otherwise from the sequence.
            if (width <= 0 || height <= 0) { width = sequence.width; height = sequence.height; }
        } else if ("image".equals(media.optString("kind")) && new File(path).isFile()) {
            photo = new File(path);
            if (width <= 0 || height <= 0) {
                // Only the bounds are decoded, so the image's pixels are not loaded. An unreadable
                // file leaves a non-positive size, and the spec is then rejected.
                BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o); width = o.outWidth; height = o.outHeight;
            }
        } else return null;
        if (width <= 0 || height <= 0) return null;
        HashMap<String, List<double[]>> anim = new HashMap<>();
        JSONObject kf = c.optJSONObject("keyframes");
        if (kf != null) {
            // Only these five properties are animated; any other keyframe names are ignored.
            for (String name : new String[]{"x", "y", "scale", "rotate", "opacity"}) {
                JSONArray arr = kf.optJSONArray(name);
                if (arr == null) {
                    continue;
                }
                List<double[]> keys = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject key = arr.optJSONObject(i);
                    if (key == null) {
                        continue;
                    }
                    keys.add(new double[]{key.optDouble("t", 0.0), key.optDouble("v", 0.0)});
                }

                List<double[]> filtered = new ArrayList<>();
                for (double[] k : keys) {
                    // Keys with a non-finite time or value are dropped before sorting.
                    if (!Double.isInfinite(k[0]) && !Double.isNaN(k[0]) && !Double.isInfinite(k[1]) && !Double.isNaN(k[1])) {
                        filtered.add(k);
                    }
                }
                keys = (List<double[]>) CollectionsKt.sortedWith(filtered, new SortComparator(0));

                // A property whose keys were all dropped gets no entry, so an empty list never
                // reaches the spec.
                if (!keys.isEmpty()) {
                    anim.put(name, keys);
                }
            }
        }
        // A sequence is named after its folder, anything else after its file.
        File parentDir = new File(path).getParentFile();
        String sourceKey = sequence == null ? null : (parentDir != null ? parentDir.getName() : null);
        if (sourceKey == null) {
            sourceKey = new File(path).getName();
        }
        double start = c.optDouble("start", 0.0);
        double inPoint = c.optDouble("in", 0.0);
        if (inPoint < 0.0) inPoint = 0.0;
        double speed = c.optDouble("speed", 1.0);
        if (!(speed > 0.0)) speed = 1.0;
        double x = ef.optDouble("x", 0.0);
        double y = ef.optDouble("y", 0.0);
        double scale = ef.optDouble("scale", 1.0);
        // A non-positive or NaN scale becomes 1, just as speed does above.
        if (!(scale > 0.0)) scale = 1.0;
        double rotate = ef.optDouble("rotate", 0.0);
        // Opacity is kept between 0 and 1, and the fades between 0 and the length. A fade-in of 5
        // s on a 3 s clip becomes 3 s; len is positive here, so the range is valid.
        return new ClipSpec(sourceKey, start, len, inPoint, speed,
            sequence, photo, width, height,
            x, y, scale, rotate,
            RangesKt.coerceIn(ef.optDouble("opacity", 1.0), 0.0, 1.0),
            RangesKt.coerceIn(ef.optDouble("fadeIn", 0.0), 0.0, len),
            RangesKt.coerceIn(ef.optDouble("fadeOut", 0.0), 0.0, len),
            anim);
    }

    /** Why the project cannot be exported, or null when it can. */
    private static String validate(JSONObject proj) {
        // Checks run in order, and the first failure found is the one reported.
        if (EditorBridge.projectDuration(proj) <= 0.0) return "the timeline is empty - add at least one clip before exporting";
        JSONArray tracks = proj.optJSONArray("tracks");
        if (tracks == null) return null;
        for (int ti = 0; ti < tracks.length(); ti++) {
            JSONObject tr = tracks.optJSONObject(ti); if (tr == null) continue;
            JSONArray cl = tr.optJSONArray("clips"); if (cl == null) continue;
            for (int i = 0; i < cl.length(); i++) {
                JSONObject c = cl.optJSONObject(i); if (c == null) continue;
                String type = c.optString("type");
                if ("media".equals(type)) {
                    JSONObject media = EditorBridge.findMediaItem(proj, c.optString("mediaId"));
                    // Clips with a null entry or no type are not checked at all.
                    if (media == null) return "clip \"" + c.optString("name") + "\" refers to a media item that is no longer in the project";
                    String path = media.optString("path");
                    boolean here;
                    // A frame pattern counts as present when probing it does not throw; any other
                    // path must be an existing file.
                    if (MediaProbe.isFramePattern(path)) {
                        try {
                            MediaProbe.probeFile(path);
                            here = true;
                        } catch (Throwable e) {
                            here = false;
                        }
                    } else {
                        here = new File(path).isFile();
                    }
                    if (!here) return media.optString("name") + " is no longer at " + media.optString("path");
                } else if ("text".equals(type)) {
                    JSONObject t = c.optJSONObject("text");
                    String body = t != null ? t.optString("content") : null;
                    // Only text clips need content; other non-media clips pass without checks.
                    if (body == null || body.length() == 0) return "a text clip has no text in it";
                }
            }
        }
        return null;
    }

    /** Refreshes a job's progress from its transformer and checks again while the job is
     *  preparing or encoding. */
    public void exportProgress(ExportJob job) {
        waveform.Transformer transformer = job.transformer;
        // Returning early also stops the polling, because no repost is made.
        if (transformer == null) return;
        if (job.cancelled) return;
        Q.k_2 holder = new Q.k_2();
        // The transformer's progress may only be read on its own looper.
        if (Looper.myLooper() != transformer.j) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        // States 1 to 4 map to 3, and states 5 and 6 map to 1. Otherwise, a missing or flagged
        // pipeline gives 0, and the pipeline's own value is used in all remaining cases.
        int state = transformer.t;
        int progressState = 3;
        if (!(state == 1 || state == 2 || state == 3 || state == 4)) {
            if (state == 5 || state == 6) {
                progressState = 1;
            } else {
                U0.TransformerInternal pipeline = transformer.p;
                if (pipeline == null || pipeline.A) {
                    progressState = 0;
                } else {
                    // The state and its percent are read together under the pipeline's lock, so
                    // the percent matches the state.
                    synchronized (pipeline.r) {
                        progressState = pipeline.y;
                        if (progressState == 2) {
                            holder.a = pipeline.z;
                        }
                    }
                }
            }
        }
        // Only state 2 updates the report; all other states keep the last result.
        if (progressState == 2) {
            double percent = RangesKt.coerceIn(holder.a, 0.0, 100.0);
            // Seconds are a share of the total: 25 percent of a 60 s job gives 15 s.
            job.result = progressJson(job, "encoding", percent, job.duration * percent / 100.0, "");
        }
        String st = job.result.optString("stage");
        // Polling continues only while the stage is preparing or encoding; any other stage written
        // into job.result ends it.
        if ("preparing".equals(st) || "encoding".equals(st)) {
            ((Handler) this.handler).postDelayed(new ExportAction(this, job, 1), 250L);
        }
    }

    /** A job's progress report; eta is in seconds, -1 until an encoding rate is known. */
    public static JSONObject progressJson(ExportJob job, String stage, double percent, double seconds, String message) {
        try {
            long now = System.currentTimeMillis();
            // Elapsed time is counted from the job's start time in milliseconds and converted to
            // seconds.
            double elapsed = (now - job.startTime) / 1000.0; double eta = -1.0; String speed = "";
            double tps;
            // A rate is estimated only after 1.5 s of encoding and 0.25 s of output. For example,
            // 20 s done in 10 s gives a rate of 2, an eta of (60 - 20) / 2 = 20 s for a 60 s job,
            // and a speed of 2.00x.
            if (stage.equals("encoding") && elapsed > 1.5 && seconds > 0.25 && (tps = seconds / elapsed) > 1e-06) {
                eta = Math.max(0.0, (job.duration - seconds) / tps);
                speed = String.format("%.2fx", tps);
            }
            return new JSONObject().put("jobId", job.id).put("stage", stage)
                .put("percent", percent).put("seconds", seconds).put("total", job.duration)
                .put("fps", 0).put("speed", speed).put("eta", eta).put("message", message);
        } catch (JSONException e) {
            // The JSONException is rethrown unchanged even though this method does not declare it.
            throw rethrow(e);
        }
    }

    @Override public int getNextEventTimeIndex(long presentationTimeUs) {
        long[] times = (long[]) this.timestamps;
        // Times equal to the query are skipped. For times [0, 1000, 5000], a query at 1000 gives
        // 2, and a query at 5000 finds nothing and gives -1.
        int i = Util.binarySearchCeil(times, presentationTimeUs, false, false);
        return i >= times.length ? -1 : i;
    }

    /** The cues shown at the given time: image cues first, then text cues laid out by their region. */
    @Override public List getCues(long presentationTimeUs) {
        L0.c_2 root = (L0.c_2) this.source;
        ArrayList<Pair> imageKeys = new ArrayList<>();
        // Image keys and text cues for this time are gathered from the root first; h then works on
        // the same text cue map using the styles and regions.
        root.g(presentationTimeUs, root.h, imageKeys);
        TreeMap textCues = new TreeMap<>();
        root.i(presentationTimeUs, false, root.h, textCues);
        HashMap regions = (HashMap) this.jobs;
        root.h(presentationTimeUs, (Map) this.handler, regions, root.h, textCues);
        ArrayList out = new ArrayList<>();
        for (Pair pair : imageKeys) {
            // Each call decodes the base64 PNG again, and images with no stored data are left out.
            String png = (String) ((HashMap) this.images).get(pair.second);
            if (png == null) continue;
            byte[] data = Base64.decode(png, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            L0.f_2 region = (L0.f_2) regions.get(pair.first);
            out.add(new O.b_2(null, null, null, bitmap, region.c, 0, region.e, region.b, 0, Integer.MIN_VALUE,
                -3.4028235E38F, region.f, region.g, false, -16777216, region.j, 0.0F));
        }
        // The TreeMap hands out the text cues in key order.
        for (Object item : textCues.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            L0.f_2 region = (L0.f_2) regions.get(entry.getKey());
            // A text cue whose region is missing fails with NullPointerException.
            Objects.requireNonNull(region);
            O.a_2 cue = (O.a_2) entry.getValue();
            SpannableStringBuilder text = (SpannableStringBuilder) cue.a;
            // Text under spans of the L0.a_2 class is removed before spaces are cleaned up.
            for (L0.a_2 m : text.getSpans(0, text.length(), L0.a_2.class)) text.replace(text.getSpanStart(m), text.getSpanEnd(m), "");
            // Collapse runs of spaces and drop spaces at the ends and around line breaks.
            for (int i = 0; i < text.length(); i++) if (text.charAt(i) == ' ') { int j = i + 1; while (j < text.length() && text.charAt(j) == ' ') j++; int extra = j - (i + 1); if (extra > 0) text.delete(i, i + extra); }
            if (text.length() > 0 && text.charAt(0) == ' ') text.delete(0, 1);
            for (int i = 0; i < text.length() - 1; i++) if (text.charAt(i) == '\n' && text.charAt(i + 1) == ' ') text.delete(i + 1, i + 2);
            if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') text.delete(text.length() - 1, text.length());
            for (int i = 0; i < text.length() - 1; i++) if (text.charAt(i) == ' ' && text.charAt(i + 1) == '\n') text.delete(i, i + 1);
            // For example, a text of two spaces, a, two spaces, b, space, newline, space, c, space
            // ends up as a, space, b, newline, c.
            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') text.delete(text.length() - 1, text.length());
            // The cue's position, line, anchors and size are copied from its region before the cue
            // is built.
            cue.e = region.c; cue.f = region.d; cue.g = region.e; cue.h = region.b;
            cue.l = region.f; cue.k = region.i; cue.j = region.h;
            cue.p = region.j;
            out.add(cue.a());
        }
        return out;
    }

    @Override public Object get() {
        // Each call asks all five providers again and builds a new DefaultScheduler.
        Executor executor = (Executor) ((Provider) this.source).get();
        BackendRegistry backends = (BackendRegistry) ((Provider) this.timestamps).get();
        WorkScheduler workScheduler = (WorkScheduler) ((Provider) this.handler).get();
        EventStore store = (EventStore) ((Provider) this.jobs).get();
        SynchronizationGuard guard = (SynchronizationGuard) ((Provider) this.images).get();
        return new DefaultScheduler(executor, backends, workScheduler, store, guard);
    }

    /**
     * i indexes the sorted event times built in the subtitle constructor.
     */
    @Override public long getEventTime(int i) { return ((long[]) this.timestamps)[i]; }

    @Override public void p(Object a, Object b) {
        com.google.android.gms.common.internal.BoundServiceClient client = (z1.m_2) a;
        TaskCompletionSource completion = (TaskCompletionSource) b;
        AtomicReference ref = (AtomicReference) this.timestamps;
        o2.n_2 handle = (o2.n_2) this.handler;
        z1.l_2 call = (z1.l_2) this.source;
        z1.k_2 wrapper = new z1.k_2(call, ref, completion, handle);
        G1.a_2 service = (z1.h_2) client.getService();
        z1.a_2 request = (z1.a_2) this.jobs;
        z1.d_2 options = (z1.d_2) this.images;
        // The parcel is filled in a fixed order (interface token, callback wrapper, request,
        // options) and is then passed to the service's i along with 2.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(service.e);
        G1.c_2.d(data, wrapper);
        G1.c_2.c(data, request);
        G1.c_2.d(data, options);
        service.i(data, 2);
    }

    /**
     * This count is the number of distinct times collected by the subtitle constructor.
     */
    @Override public int getEventTimeCount() { return ((long[]) this.timestamps).length; }

    // Lets a checked exception through a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers infer T as RuntimeException, so the cast is unchecked and the original exception
        // propagates unchanged. The return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
