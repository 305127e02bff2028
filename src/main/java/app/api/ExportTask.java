/*
 * Builds a video composition from a project's timeline clips and overlay clips, and starts
 * encoding it into the job's output file. run resolves output width, height and frame rate, turns
 * each clip into an edited media item, and adds a resize effect. When there are overlays it also
 * adds a layer effect of ClipLayer instances. It then starts a Transformer whose listener is an
 * ExportContext, storing the transformer on the job first so a later cancel can reach it; any
 * exception ends the job with an error result instead.
 */
package app.api;

import app.archive.ProjectExporter;

import app.collections.CollectionSizes;
import collections.EmptyLists;
import app.collections.CollectionUtils;

import app.compat.SingletonLists;

import app.effects.CompositorSettings;
import app.effects.LayerEffect;
import app.effects.Resize;

import com.google.common.collect.ImmutableList;

import app.mappers.ClipLabel;

import androidx.media3.common.MimeTypes;

import app.render.MediaItemList;

import app.tasks.Checks;

import app.timeline.PictureTrack;

import waveform.CompositionSpec;
import waveform.ItemSequence;
import waveform.RenderOptions;
import waveform.Transformer;
import waveform.TransformerBuilder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class ExportTask implements Runnable {
    public final ArrayList clips;
    public final ProjectExporter exporter;
    public final ExportJob job;
    public final ArrayList overlays;
    public final JSONObject options;
    public final JSONObject project;

    public ExportTask(ProjectExporter exporter, ExportJob job, JSONObject project, JSONObject options, ArrayList clips, ArrayList overlays) {
        this.exporter = exporter;
        this.job = job;
        this.project = project;
        this.options = options;
        this.clips = clips;
        this.overlays = overlays;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProjectExporter exporter = this.exporter;
        ExportJob job = this.job;
        JSONObject project = this.project;
        JSONObject options = this.options;
        ArrayList clips = this.clips;
        ArrayList overlays = this.overlays;
        // A job cancelled before this task ran starts nothing.
        if (job.cancelled) {
            return;
        }
        try {
            JSONObject projectSettings = project.optJSONObject("settings");
            if (projectSettings == null) {
                projectSettings = new JSONObject();
            }
            // Requested values win over the project's settings when they are positive
            Integer requestedWidth = Integer.valueOf(options.optInt("width"));
            if (requestedWidth.intValue() <= 0) {
                requestedWidth = null;
            }
            int width = requestedWidth != null ? requestedWidth.intValue() : projectSettings.optInt("width", 1920);
            Integer heightValue = Integer.valueOf(options.optInt("height"));
            Integer requestedHeight = heightValue.intValue() > 0 ? heightValue : null;
            int height = requestedHeight != null ? requestedHeight.intValue() : projectSettings.optInt("height", 1080);
            // optDouble gives NaN for a missing fps, and NaN > 0 is false, so that case also falls
            // back to the project's fps or 30.
            Double fpsValue = Double.valueOf(options.optDouble("fps"));
            Double requestedFps = fpsValue.doubleValue() > 0.0d ? fpsValue : null;
            double fps = requestedFps != null ? requestedFps.doubleValue() : projectSettings.optDouble("fps", 30.0d);
            ArrayList mediaItems = new ArrayList(CollectionSizes.sizeOf(clips));
            Iterator it = clips.iterator();
            while (it.hasNext()) {
                // Every clip is built with the same frame rate.
                mediaItems.add(ProjectExporter.buildEditedItem((TimelineClip) it.next(), fps));
            }
            MediaItemList itemList = new MediaItemList(mediaItems);
            ItemSequence sequence = new ItemSequence(itemList);
            ArrayList videoEffects = new ArrayList();
            // The resize comes first in the effect list and uses the same width and height that
            // each ClipLayer takes as its output size.
            videoEffects.add(Resize.toSize(width, height));
            if (!overlays.isEmpty()) {
                // All layers share one PictureTrack over the same clips, so each maps output time
                // through the timeline the same way.
                PictureTrack pictureTrack = new PictureTrack(clips);
                ArrayList layers = new ArrayList(CollectionSizes.sizeOf(overlays));
                Iterator it2 = overlays.iterator();
                while (it2.hasNext()) {
                    layers.add(new ClipLayer((ClipSpec) it2.next(), pictureTrack, width, height));
                }
                videoEffects.add(new LayerEffect(layers));
                Log.i("ExportLog", overlays.size() + " layer(s) over the picture: " + CollectionUtils.join(overlays, null, null, null, new ClipLabel(12), 31));
            }
            List sequences = SingletonLists.asList(sequence);
            Checks.checkArgument("The composition must contain at least one EditedMediaItemSequence.", !sequences.isEmpty());
            ImmutableList frozenSequences = ImmutableList.copyOf(sequences);
            CompositorSettings compositorSettings = CompositorSettings.DEFAULT;
            RenderOptions renderOptions = new RenderOptions(EmptyLists.EMPTY, videoEffects);
            List list = clips;
            // Audio is included if any clip has it; with no clips it stays false.
            boolean needsAudio = false;
            if (!list.isEmpty()) {
                Iterator it3 = list.iterator();
                while (true) {
                    if (it3.hasNext()) {
                        if (((TimelineClip) it3.next()).hasAudio) {
                            needsAudio = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            CompositionSpec composition = new CompositionSpec(frozenSequences, compositorSettings, renderOptions, needsAudio, false, false);
            // Creates the output's directory first so the transformer can write to the path.
            File parentFile = job.output.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            TransformerBuilder builder = new TransformerBuilder((Context) exporter.timestamps);
            // Output is H.264 video (video/avc) with AAC audio (audio/mp4a-latm), each checked to
            // be the right media type after normalising.
            String videoMimeType = MimeTypes.normalizeMimeType("video/avc");
            boolean isVideo = MimeTypes.isVideo(videoMimeType);
            Checks.checkArgument("Not a video MIME type: " + videoMimeType, isVideo);
            builder.videoMimeType = videoMimeType;
            String audioMimeType = MimeTypes.normalizeMimeType("audio/mp4a-latm");
            boolean isAudio = MimeTypes.isAudio(audioMimeType);
            Checks.checkArgument("Not an audio MIME type: " + audioMimeType, isAudio);
            builder.audioMimeType = audioMimeType;
            ExportContext exportContext = new ExportContext(exporter, job);
            // Registers the exporter and job together as the listener.
            builder.listeners.add(exportContext);
            Transformer transformer = builder.build();
            // Stored before start so an ExportAction cancel run during encoding finds it.
            job.transformer = transformer;
            // Reset to the moment encoding starts, replacing the time the job was created.
            job.startTime = System.currentTimeMillis();
            transformer.start(composition, job.output.getAbsolutePath());
            // Reports progress once, right after the start.
            exporter.exportProgress(job);
        } catch (Exception e) {
            String message = e.getMessage();
            // An exception with no message still gets a readable error text.
            job.result = ProjectExporter.progressJson(job, "error", 0.0d, 0.0d, message == null ? "the device's encoder would not start" : message);
        }
    }
}
