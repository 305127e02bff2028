/*
 * Host image helper: reads a capture time from a path and writes a JPEG.
 */
package com.lorronia.go.servermobile;

import java.io.IOException;

public interface Images {
    long captureTime(String path);
    void jpeg(String path, String outputPath, long timeAt) throws IOException;
}
