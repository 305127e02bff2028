/*
 * State of one export: the target file, the running transformer and the latest progress JSON,
 * which the export, cancel and progress actions update.
 */
package app.api;

import waveform.Transformer;

import java.io.File;

import org.json.JSONObject;

public final class ExportJob {
    public volatile boolean cancelled;
    public final double duration;
    public final String id;
    public final File output;
    public volatile JSONObject result;
    /**
     * Set at construction and set again when the transformer starts.
     */
    public volatile long startTime;
    // options.toPhotos: the finished file is also copied to the shared Movies collection.
    public boolean toPhotos;
    public volatile Transformer transformer;

    public ExportJob(String id, File output, double duration) {
        this.id = id;
        this.output = output;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.result = new JSONObject();
    }
}
