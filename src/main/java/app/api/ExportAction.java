/*
 * Runs one of two actions on an export job: kind 0 cancels the job, and any other kind asks the
 * exporter to refresh the job's progress.
 */
package app.api;

import app.archive.ProjectExporter;

import waveform.Transformer;

public final class ExportAction implements Runnable {
    public final int kind;
    public final ProjectExporter exporter;
    public final ExportJob job;

    public ExportAction(ProjectExporter exporter, ExportJob job, int kind) {
        this.kind = kind;
        this.exporter = exporter;
        this.job = job;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Cancel: stop the transformer, drop the partial output and report the state
                ExportJob job = this.job;
                // Any failure from cancel is ignored, so the output is still deleted and the
                // cancelled state still reported.
                try {
                    Transformer transformer = job.transformer;
                    if (transformer != null) {
                        transformer.cancel();
                    }
                } catch (Throwable e) {
                }
                // Cleared so the job no longer refers to the cancelled transformer.
                job.transformer = null;
                job.output.delete();
                job.result = ProjectExporter.progressJson(job, "cancelled", 0.0d, 0.0d, "export cancelled");
                return;
            }
            default:
                this.exporter.exportProgress(this.job);
                return;
        }
    }
}
