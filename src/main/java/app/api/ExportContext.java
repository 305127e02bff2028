/*
 * Pairs an exporter with its job; ExportTask registers it as the transformer's listener.
 */
package app.api;

import app.archive.ProjectExporter;

public final class ExportContext {
    public final ProjectExporter exporter;
    public final ExportJob job;

    public ExportContext(ProjectExporter exporter, ExportJob job) {
        this.exporter = exporter;
        this.job = job;
    }
}
