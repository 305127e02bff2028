package app.compat;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.datasource.Attempt;
import app.datasource.Connection;
import app.datasource.RedirectException;
import app.datasource.Request;
import app.datasource.Source;
import app.drm.MediaException;
import app.request.RequestBuilder;
import app.stream.Transport;
import app.tasks.AndroidVersion;
import app.tasks.Checks;

public abstract class MediaDrmUtil {

    /**
     * Only true on API 34, for a NoSuchMethodError whose message names the ResourceBusyException
     * constructor. A null message or any other error type gives false.
     */
    public static boolean isResourceBusyError(Throwable th) {
        return AndroidVersion.sdkInt == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/ResourceBusyException;.<init>(");
    }

    /**
     * Only true on API 34, and only for a NoSuchMethodError naming the NotProvisionedException
     * constructor.
     */
    public static boolean isNotProvisionedError(Throwable th) {
        return AndroidVersion.sdkInt == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/NotProvisionedException;.<init>(");
    }

    // Sends the request and follows at most five 307/308 redirects.
    public static byte[] fetchFollowingRedirects(Source source, String str, byte[] bArr, Map map) throws MediaException {
        Connection connection = new Connection(source);
        Collections.emptyMap();
        Uri uri = Uri.parse(str);
        Checks.checkNotNull(uri, "The uri must be set.");
        Request request = new Request(uri, 2, bArr, map, 0L, -1L, null, 1);
        // i counts redirects already followed. Once it reaches 5, the next 307/308 is rethrown.
        int i = 0;
        try {
            while (true) {
                Attempt attemptD = new Attempt(connection, request);
                try {
                    return Transport.readFully(attemptD);
                } catch (RedirectException e) {
                    String location = null;
                    // Only 307 and 308 are followed, using the first Location value. Other codes,
                    // missing headers, or an empty Location list rethrow the exception.
                    if ((e.code == 307 || e.code == 308) && i < 5) {
                        Map headers = e.headers;
                        if (headers != null) {
                            List list = (List) headers.get("Location");
                            if (list != null && !list.isEmpty()) {
                                location = (String) list.get(0);
                            }
                        }
                    }
                    if (location == null) {
                        throw e;
                    }
                    i++;
                    // Only the uri changes on the builder; every other field is passed through
                    // from it as it stands.
                    RequestBuilder builder = request.buildUpon();
                    Checks.checkNotNull(builder.uri = Uri.parse(location), "The uri must be set.");
                    request = new Request((Uri) builder.uri, builder.method, (byte[]) builder.body, (Map) builder.headers, builder.position, builder.length, (String) builder.key, builder.flags);
                } finally {
                    int sdk = AndroidVersion.sdkInt;
                    try {
                        // This runs after every attempt, whether it read fully or redirected. A
                        // failing close is swallowed so it cannot replace the result or the
                        // redirect.
                        attemptD.close();
                    } catch (IOException unused) {
                    }
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(connection.lastOpened);
            connection.upstream.responseHeaders();
            // Failures, including a redirect that is not followed, leave as a MediaException that
            // wraps the cause.
            throw new MediaException(e);
        }
    }
}
