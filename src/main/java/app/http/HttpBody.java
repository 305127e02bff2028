package app.http;

import java.io.InputStream;
import java.util.Map;

/** A streamed reply to an intercepted request: status line, MIME type, body stream and headers. */
public final class HttpBody {
    public final int status;
    public final String reason;
    public final String mimeType;
    public final InputStream stream;
    public final Map headers;

    public HttpBody(int status, String reason, String mimeType, InputStream stream, Map headers) {
        this.status = status;
        this.reason = reason;
        this.mimeType = mimeType;
        this.stream = stream;
        this.headers = headers;
    }
}
