/*
 * Callback told when an export job ends, with its output path and error message.
 */
package com.lorronia.go.servermobile;

public interface ExportFinished {
    void finished(String jobId, String outputPath, String errMessage);
}
