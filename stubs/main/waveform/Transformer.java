package waveform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.api.ExportContext;
import app.archive.ProjectExporter;
import app.cutout.MediaCallbackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for media3-transformer's Transformer (not served here). It does not decode, render or
 * encode: start() copies the source file of the composition's first item to the output, one step
 * at a time on the looper it was built on, and keeps the progress in p as media3's pipeline does.
 * When the copy is done its listeners get the completion event (MediaCallbackHandler kind 20); a
 * failed copy gives them an "error" result. The fields keep the names their readers use.
 */
public final class Transformer implements Runnable {
    /** the looper the transformer is used on */
    public final Looper j;
    /** media3's transformer state; 0: the whole input is processed in one pass */
    public int t;
    /** the running export; null before start() */
    public U0.TransformerInternal p;
    /** the composition being exported */
    public CompositionSpec r;
    /** the export result being built */
    public final Result o = new Result();
    public final Context context;
    public final String videoMimeType;
    public final String audioMimeType;
    public final List listeners;
    private final Handler handler;
    private InputStream in;
    private OutputStream out;
    private long total;

    public Transformer(Context context, String videoMimeType, String audioMimeType, List listeners, Looper looper) {
        this.context = context;
        this.videoMimeType = videoMimeType;
        this.audioMimeType = audioMimeType;
        this.listeners = listeners;
        this.j = looper;
        this.handler = new Handler(looper);
    }

    public void start(CompositionSpec composition, String path) throws IOException {
        U0.EditedMediaItem first = (U0.EditedMediaItem) ((ItemSequence) composition.sequences.get(0)).items.get(0);
        File source = new File(first.mediaItem.localConfiguration.uri.getPath());
        this.r = composition;
        this.total = source.length();
        this.in = new FileInputStream(source);
        this.out = new FileOutputStream(path);
        U0.TransformerInternal pipeline = new U0.TransformerInternal();
        pipeline.y = 2;
        this.p = pipeline;
        handler.post(this);
    }

    public void cancel() {
        U0.TransformerInternal pipeline = p;
        if (pipeline != null) {
            pipeline.A = true;
        }
        close();
    }

    /** One step: up to 1 MiB is copied; at the end the listeners are told. */
    @Override
    public void run() {
        U0.TransformerInternal pipeline = p;
        if (pipeline == null || pipeline.A) {
            return;
        }
        try {
            byte[] buffer = new byte[1 << 20];
            int n = in.read(buffer);
            if (n >= 0) {
                out.write(buffer, 0, n);
                o.fileSizeBytes += n;
                synchronized (pipeline.r) {
                    pipeline.z = total > 0 ? (int) Math.min(99, o.fileSizeBytes * 100 / total) : 0;
                }
                handler.post(this);
                return;
            }
            close();
            pipeline.A = true;
            for (Object listener : listeners) {
                new MediaCallbackHandler(20, this).c(listener);
            }
        } catch (IOException e) {
            close();
            pipeline.A = true;
            for (Object listener : listeners) {
                ExportContext export = (ExportContext) listener;
                export.job.result = ProjectExporter.progressJson(export.job, "error", 0.0, 0.0,
                        e.getMessage() != null ? e.getMessage() : "the export could not be written");
                export.job.transformer = null;
            }
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
    }

    /** media3's ExportResult.Builder: what has been written; b() builds the result. */
    public static final class Result {
        public long fileSizeBytes;

        public Result b() {
            return this;
        }
    }
}
