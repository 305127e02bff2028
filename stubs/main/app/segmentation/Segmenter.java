package app.segmentation;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.io.Closeable;

/** ML Kit's SubjectSegmenter client (ML Kit is not served here): a Play-services optional module
 *  that is closed when done. */
public interface Segmenter extends OptionalModuleApi, Closeable {
    @Override
    void close();
}
