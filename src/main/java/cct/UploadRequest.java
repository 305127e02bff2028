package cct;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;

import java.net.URL;

/** datatransport's CctTransportBackend.HttpRequest: where a batch goes, with which key. */
public class UploadRequest {
    public URL url;
    public String apiKey;
    public BatchedLogRequest payload;
}
